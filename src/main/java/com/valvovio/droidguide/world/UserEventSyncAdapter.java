/*
 * Connects user events to the generic sync machinery. getSyncablesNeedingSync hands over the
 * pending events, and onSyncEnd then deletes that same batch locally; each incoming record is
 * merged into a stored or new event and then deleted as well.
 */
package com.valvovio.droidguide.world;

import com.valvovio.droidguide.world.location.UserEvent;
import com.valvovio.droidguide.world.sync.SyncAdapter;

import java.text.ParseException;
import java.util.Collection;
import java.util.Map;

public class UserEventSyncAdapter extends SyncAdapter<UserEvent> {

    private UserDatabase userDatabase;
    /**
     * Holds the batch from the last getSyncablesNeedingSync call; onSyncEnd depends on that call
     * having run first.
     */
    private Collection<UserEvent> userEventsToRemove;

    public UserEventSyncAdapter() {
        userDatabase = UserDatabase.get();
    }

    @Override
    public Collection<UserEvent> getSyncablesNeedingSync() {
        userEventsToRemove = userDatabase.getUserEventsNeedingSync();
        return userEventsToRemove;
    }

    @Override
    public String getType() {
        return "userevents";
    }

    @Override
    public void onSyncEnd() {
        for (UserEvent userEvent : userEventsToRemove) {
            saveAndMarkSynced(userEvent);
        }
    }

    public void saveAndMarkSynced(UserEvent userEvent) {
        userDatabase.removeUserEvent(userEvent);
    }

    @Override
    public int update(Map thingMap) throws ParseException {
        String id = getId(thingMap);
        UserEvent userEvent = userDatabase.getUserEvent(id);
        if (userEvent == null) {
            userEvent = new UserEvent();
        }
        userEvent.updateFromJsonSyncData(thingMap);
        saveAndMarkSynced(userEvent);
        // Every record counts as one update, whether the event was found or newly created.
        return 1;
    }

}
