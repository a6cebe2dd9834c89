// Missing part of the bundled attribution SDK com.rallelio.sdk, written from its callers (the
// commands). Plain stand-in for the vendor's attribution API: it builds each request body the
// commands ask for, sends nothing anywhere, and answers as if the device were offline (every
// call throws an IOException after logging what would have been sent).
package com.rallelio.sdk.internal.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.rallelio.sdk.LineItem;
import com.rallelio.sdk.internal.util.ButtonLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.Set;

public class ButtonApi {

    private static final String TAG = "ButtonApi";

    /**
     * Would post the probe result; the real server answers {"object": {"probe": [...]}}.
     */
    @NonNull
    public JSONObject reportProbedApplications(@NonNull final Set<String> installed,
                                               @NonNull final Set<String> notInstalled,
                                               @Nullable final String referrer)
            throws IOException, JSONException {
        final JSONObject body = new JSONObject();
        body.put("installed", new JSONArray(installed));
        body.put("not_installed", new JSONArray(notInstalled));
        body.putOpt("referrer", referrer);
        throw offline("v1/app/probe", body);
    }

    public void recordAttribution(@NonNull final String appName, @NonNull final String packageName)
            throws IOException, JSONException {
        final JSONObject body = new JSONObject();
        body.put("application_name", appName);
        body.put("package_name", packageName);
        throw offline("v1/app/attribution", body);
    }

    public void reportOrder(final int amount, @Nullable final String referrer,
                            @NonNull final String currency, @NonNull final String orderId,
                            @Nullable final List<LineItem> lineItems)
            throws IOException, JSONException {
        final JSONObject body = new JSONObject();
        body.put("amount", amount);
        body.putOpt("referrer", referrer);
        body.put("currency", currency);
        body.put("order_id", orderId);
        if (lineItems != null) {
            final JSONArray items = new JSONArray();
            for (final LineItem lineItem : lineItems) {
                items.put(lineItem.getData());
            }
            body.put("line_items", items);
        }
        throw offline("v1/app/order", body);
    }

    private IOException offline(final String path, final JSONObject body) {
        ButtonLog.infoFormat(TAG, "Offline stand-in, not sent: %s %s", path, body);
        return new IOException("Attribution server not reachable (offline stand-in): " + path);
    }
}
