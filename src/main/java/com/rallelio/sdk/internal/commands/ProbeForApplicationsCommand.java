/*
 * Checks which Android packages in a stored list are installed, at most once per day unless
 * forced. It reports the installed and not-installed sets to the API and takes the server's
 * returned "probe" array as the next list to detect. If that list differs from the one just
 * probed, it is saved to storage and a second probe-and-report round runs on it; the result of
 * that second round is neither compared nor stored. Both the last-probe time and the detectable
 * list are read from the shared Storage.
 */
package com.rallelio.sdk.internal.commands;

import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

import com.rallelio.sdk.internal.api.ButtonApi;
import com.rallelio.sdk.internal.core.Storage;
import com.rallelio.sdk.internal.util.ButtonLog;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

public class ProbeForApplicationsCommand extends AuthenticatedCommand<Void> {
    private static final String TAG = "ProbeForApplications";
    /**
     * One day is 86,400,000 ms, the minimum gap between unforced probes.
     */
    private static final long TIME_BETWEEN_CHECKS = TimeUnit.DAYS.toMillis(1);
    public static final Set<String> DEFAULT_DETECTABLE = new HashSet<>();
    private final PackageManager mPackageManager;
    /**
     * When true, execute skips the one-day wait.
     */
    private final boolean mForceProbe;

    public ProbeForApplicationsCommand(@NonNull final ButtonApi api,
                                       @NonNull final Storage storage,
                                       @NonNull final PackageManager packageManager,
                                       final boolean forceProbe) {
        super(api, storage);
        mPackageManager = packageManager;
        mForceProbe = forceProbe;
    }

    /**
     * Compares by content rather than by reference. The same reference returns true at once;
     * otherwise the sizes must match and each set must contain the other. For example, {a,b} and
     * {b,a} give true, while {a} and {a,b} stop at the size check.
     */
    public static boolean areSetValuesIdentical(@NonNull final Set<String> set1,
                                                @NonNull final Set<String> set2) {
        //noinspection SimplifiableIfStatement
        if (set1 == set2) {
            return true;
        }
        return (safeSize(set1) == safeSize(set2)) &&
                set1.containsAll(set2) && set2.containsAll(set1);
    }

    @Override
    public Void execute() throws Exception {
        // If the last probe was 3,600,000 ms ago and the call is not forced, this is below one
        // day, so execute logs "Only 3600s" and returns without probing.
        final long diffBetweenLastCheck = System.currentTimeMillis() - mStorage.getTimeOfLastApplicationProbe();

        if (mForceProbe) {
            ButtonLog.info(TAG, "Forced to probe, will ignore time since last check.");
        } else if (diffBetweenLastCheck >= TIME_BETWEEN_CHECKS) { // If probe time reached, continue.
        } else {
            ButtonLog.infoFormat(TAG, "Only %ds since last check, return.", diffBetweenLastCheck / 1000);
            return null;
        }

        final Set<String> applicationsToProbeFor = mStorage.getDetectableApplications();
        // First round: probe the stored list, then receive the server's list of packages to
        // detect.
        final Set<String> detectableAfterProbe = probeAndReport(applicationsToProbeFor);

        // Saves and probes again only when the server's list differs, so the server also learns
        // the status of any newly requested packages.
        if (!areSetValuesIdentical(applicationsToProbeFor, detectableAfterProbe)) {
            mStorage.setDetectableApplications(detectableAfterProbe);
            probeAndReport(detectableAfterProbe);
        }
        return null;
    }

    /**
     * Puts each name into exactly one of the two sets the caller supplies.
     */
    private void findInstalledApplications(final Set<String> whatToLookFor, final Set<String> installedApplications, final Set<String> notInstalledApplications) {
        ButtonLog.infoFormat(TAG, "Looking for: %s", whatToLookFor);
        for (final String interestingApplication : whatToLookFor) {
            if (isApplicationInstalled(interestingApplication)) {
                installedApplications.add(interestingApplication);
            } else {
                notInstalledApplications.add(interestingApplication);
            }
        }
    }

    private boolean isApplicationInstalled(String interestingApplication) {
        try {
            ButtonLog.info(TAG, "Probing for: " + interestingApplication);
            // Flags of 0 request no extra package details. A NameNotFoundException means the
            // package is not installed, and the method falls through to return false.
            return mPackageManager.getPackageInfo(interestingApplication, 0) != null;
        } catch (final PackageManager.NameNotFoundException e) {
            // Package is not installed.
        }
        return false;
    }

    @NonNull
    private Set<String> probeAndReport(Set<String> applicationsToProbeFor) throws Exception {
        // Fresh sets for each round keep the results of the two rounds apart.
        final Set<String> installedApplications = new HashSet<>();
        final Set<String> notInstalledApplications = new HashSet<>();
        findInstalledApplications(applicationsToProbeFor, installedApplications, notInstalledApplications);
        return reportApplications(installedApplications, notInstalledApplications);
    }

    @NonNull
    private Set<String> reportApplications(final Set<String> installedApplications, final Set<String> notInstalledApplications) throws Exception {
        // Runs the parent command's execute before each report, so it runs once per round.
        super.execute();

        ButtonLog.infoFormat(TAG, "Reporting installed:%n%s%nnot installed:%s", installedApplications, notInstalledApplications);
        // The array at object.probe in the response becomes the next detectable list.
        final JSONArray applicationsToProbeFor = mApi.reportProbedApplications(installedApplications, notInstalledApplications, mStorage.getReferrer())
                .optJSONObject("object")
                .optJSONArray("probe");
        return toSet(applicationsToProbeFor);
    }

    private static int safeSize(final Set<String> set1) {
        // A null set counts as size 0.
        return set1 != null ? set1.size() : 0;
    }

    private Set<String> toSet(JSONArray applicationsToProbeFor) {
        final HashSet<String> detectableApplications = new HashSet<>();
        // optString turns each entry into a string, and duplicate entries collapse into one.
        for (int i = 0; i < applicationsToProbeFor.length(); i++) {
            detectableApplications.add(applicationsToProbeFor.optString(i));
        }
        return detectableApplications;
    }

    @Override
    public String key() {
        // Every instance shares this key, whatever its forceProbe value.
        return ProbeForApplicationsCommand.class.getSimpleName();
    }
}
