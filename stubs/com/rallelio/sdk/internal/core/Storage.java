// Missing part of the bundled attribution SDK com.rallelio.sdk, written from its callers
// (InstallReferrerReceiver, the commands): the SDK's persisted state, kept in its own
// SharedPreferences file.
package com.rallelio.sdk.internal.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.rallelio.sdk.internal.commands.ProbeForApplicationsCommand;

import java.util.HashSet;
import java.util.Set;

public class Storage {

    static final String PREFERENCES_NAME = "com.rallelio.sdk.storage";
    private static final String KEY_INSTALL_REFERRER = "install_referrer";
    private static final String KEY_DETECTABLE_APPLICATIONS = "detectable_applications";
    private static final String KEY_LAST_APPLICATION_PROBE = "last_application_probe";

    private final SharedPreferences mPreferences;

    public Storage(@NonNull final Context context) {
        mPreferences = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Milliseconds since the epoch of the last application probe, 0 when none was stored.
     */
    public long getTimeOfLastApplicationProbe() {
        return mPreferences.getLong(KEY_LAST_APPLICATION_PROBE, 0L);
    }

    /**
     * The packages to probe for: the list the server last returned, or the SDK's default list
     * before the first one. The returned set is a copy the caller may change.
     */
    @NonNull
    public Set<String> getDetectableApplications() {
        final Set<String> stored = mPreferences.getStringSet(KEY_DETECTABLE_APPLICATIONS, null);
        return new HashSet<>(stored != null ? stored
                : ProbeForApplicationsCommand.DEFAULT_DETECTABLE);
    }

    public void setDetectableApplications(@NonNull final Set<String> applications) {
        mPreferences.edit()
                .putStringSet(KEY_DETECTABLE_APPLICATIONS, new HashSet<>(applications))
                .apply();
    }

    /**
     * The referrer reported with orders and probes: the install referrer the Play store gave,
     * null when the install was not referred.
     */
    @Nullable
    public String getReferrer() {
        return getInstallReferrer();
    }

    @Nullable
    public String getInstallReferrer() {
        return mPreferences.getString(KEY_INSTALL_REFERRER, null);
    }

    public void setInstallReferrer(@Nullable final String referrer) {
        // commit, not apply: the receiver's process may end right after onReceive returns.
        mPreferences.edit().putString(KEY_INSTALL_REFERRER, referrer).commit();
    }
}
