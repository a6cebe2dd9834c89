package com.rallelio.sdk.internal.commands;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.support.annotation.NonNull;

import com.rallelio.sdk.internal.api.ButtonApi;
import com.rallelio.sdk.internal.core.Storage;

/**
 * Sends the host app's label and package name for attribution.
 */
public class RecordAttributionCommand extends AuthenticatedCommand<Void> {

    private final String mAppName;
    private final String mPackageName;

    public RecordAttributionCommand(@NonNull final ButtonApi api, @NonNull final Storage storage,
                                    @NonNull final Context context) {
        super(api, storage);
        // Cache some basic properties of the context during initialization.
        final ApplicationInfo applicationInfo = context.getApplicationInfo();
        // The label is resolved once, at construction, from the application's label.
        mAppName = applicationInfo.loadLabel(context.getPackageManager()).toString();
        mPackageName = context.getPackageName();
    }

    @Override
    public Void execute() throws Exception {
        super.execute();
        mApi.recordAttribution(mAppName, mPackageName);
        return null;
    }

    @NonNull
    @Override
    public String key() {
        // The key is bound to app name and package name.
        return mAppName + "," + mPackageName;
    }
}
