/*
 * Adapts the app-wide account options object to the SyncAdapter contract under the type "users".
 * Every lookup or creation ignores the sync id and returns the one instance from
 * AccountOptionsData.getInstance, and the needing-sync collection always holds exactly that
 * instance, so it is offered on every sync pass.
 */
package com.valvovio.droidguide.world.sync;

import android.content.Context;

import com.valvovio.droidguide.world.account.AccountOptionsData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AccountOptionsSyncAdapter implements SyncAdapter<AccountOptionsData> {
    private Context context;

    public AccountOptionsSyncAdapter(Context context) {
        this.context = context;
    }

    @Override
    public Synchronizable createSyncableWithSyncId(String syncId) {
        return AccountOptionsData.getInstance(getContext());
    }

    @Override
    public AccountOptionsData getSyncableFromSyncId(String syncId) {
        return AccountOptionsData.getInstance(getContext());
    }

    @Override
    public String getType() {
        return "users";
    }

    @Override
    public Collection<AccountOptionsData> getSyncablesNeedingSync() {
        List<AccountOptionsData> list = new ArrayList<AccountOptionsData>();
        list.add(AccountOptionsData.getInstance(getContext()));
        return list;
    }

    @Override
    public void saveAndMarkSynced(AccountOptionsData accountOptionsData) {
        // No separate synced flag is kept for account options; persisting all of their data is the
        // whole save step.
        accountOptionsData.saveAllData();
    }

    public Context getContext() {
        return context;
    }

}
