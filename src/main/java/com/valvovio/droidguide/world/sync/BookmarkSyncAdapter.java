/*
 * Bridges bookmarks stored in UserDatabase to the SyncAdapter contract under the type "bookmarks".
 * Incoming remote records become new Bookmark objects keyed by their sync id, existing ones are
 * looked up as favorites by that id, and both the pending set and the save-and-mark step go
 * through the database.
 */
package com.valvovio.droidguide.world.sync;

import com.valvovio.droidguide.world.UserDatabase;
import com.valvovio.droidguide.world.location.Bookmark;

import java.util.Collection;

public class BookmarkSyncAdapter implements SyncAdapter<Bookmark> {
    UserDatabase userDatabase;

    public BookmarkSyncAdapter(UserDatabase userDatabase) {
        this.userDatabase = userDatabase;
    }

    @Override
    public Synchronizable createSyncableWithSyncId(String syncId) {
        return new Bookmark(syncId);
    }

    @Override
    public Bookmark getSyncableFromSyncId(String syncId) {
        return userDatabase.getFavorite(syncId);
    }

    @Override
    public String getType() {
        return "bookmarks";
    }

    @Override
    public Collection<Bookmark> getSyncablesNeedingSync() {
        return userDatabase.getFavoritesNeedingSync();
    }

    @Override
    public void saveAndMarkSynced(Bookmark bookmark) {
        userDatabase.updateFavoriteAndMarkSynced(bookmark);
    }
}
