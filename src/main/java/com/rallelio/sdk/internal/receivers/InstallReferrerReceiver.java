package com.rallelio.sdk.internal.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.rallelio.sdk.Button;
import com.rallelio.sdk.internal.core.Storage;
import com.rallelio.sdk.internal.util.ButtonLog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Receives install referrer intents from the Play store.
 */
@SuppressWarnings("unused")
public class InstallReferrerReceiver extends BroadcastReceiver {

    private static final String TAG = "InstallReferrer";
    private static final String ACTION_REFERRER = "com.android.vending.INSTALL_REFERRER";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        // Any other action is logged and dropped so only Play install broadcasts set attribution.
        if (!ACTION_REFERRER.equals(intent.getAction())) {
            ButtonLog.warnFormat(TAG, "Expected action '%s', but got action: '%s'", ACTION_REFERRER, intent.getAction());
            return;
        }

        String referrer = intent.getStringExtra("referrer");
        Log.d(TAG, "Received install referrer: " + referrer);

        // If there is no attribution reported, ignore and exit
        if (TextUtils.isEmpty(referrer)) {
            ButtonLog.visible("Recorded installation without referrer, ignore.");
            return;
        }

        // Get Button for this context and make sure the SDK is started
        Button button = Button.getButton(context);
        // The SDK must be started before its storage and event tracker are used below.
        button.start();

        final Storage storage = button.getStorage();

        // Check if attribution was already persisted, in which case ignore.
        final String existingReferrer = storage.getInstallReferrer();
        // The first stored referrer wins; later broadcasts never overwrite it.
        if (!TextUtils.isEmpty(existingReferrer)) {
            ButtonLog.visibleFormat("Installation already attributed, ignoring new value. (Existing: %s, Ignored: %s)",
                    existingReferrer, referrer);
            return;
        }

        // URL decode the referrer
        String decodedReferrer;
        try {
            // Decoding a value containing a malformed percent escape throws
            // IllegalArgumentException, which is caught below.
            decodedReferrer = URLDecoder.decode(referrer, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException ex) {
            Log.e(TAG, "Failed to decode referrer '" + referrer + "'", ex);
            // Falls back to the raw string so attribution is still recorded.
            decodedReferrer = referrer;
        }

        ButtonLog.visibleFormat("Recorded installation with referrer. (Referrer: %s, Raw: %s).", decodedReferrer, referrer);

        // Store decoded referrer
        storage.setInstallReferrer(decodedReferrer);

        // Track this as an event
        button.getEventTracker().trackEventWithProperties("btn:app-install-referrer-received",
                "referrer", decodedReferrer);

    }

}
