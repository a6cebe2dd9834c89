// Missing part of the bundled attribution SDK com.rallelio.sdk, written from its subclasses
// (ProbeForApplicationsCommand, RecordAttributionCommand, ReportOrderCommand): a command that
// talks to the attribution API on behalf of this installation. Subclasses call
// super.execute() before each request; it logs the request against the command's key.
package com.rallelio.sdk.internal.commands;

import android.support.annotation.NonNull;

import com.rallelio.sdk.internal.api.ButtonApi;
import com.rallelio.sdk.internal.core.Storage;
import com.rallelio.sdk.internal.util.ButtonLog;

public abstract class AuthenticatedCommand<T> {

    private static final String TAG = "AuthenticatedCommand";

    protected final ButtonApi mApi;
    protected final Storage mStorage;

    protected AuthenticatedCommand(@NonNull final ButtonApi api, @NonNull final Storage storage) {
        mApi = api;
        mStorage = storage;
    }

    /**
     * Runs the command. The base logs the request; subclasses do the call and return its result.
     */
    public T execute() throws Exception {
        ButtonLog.infoFormat(TAG, "Executing %s (referrer: %s)", key(), mStorage.getReferrer());
        return null;
    }

    /**
     * Identifies the command, so equal commands can be told apart from new ones.
     */
    public abstract String key();
}
