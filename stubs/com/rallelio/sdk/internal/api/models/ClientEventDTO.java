// Missing part of the bundled attribution SDK com.rallelio.sdk, written from its callers
// (EventFileConverter, EventQueue, EventTracker): one tracked client event, kept as JSON
// {"name": ..., "uuid": ..., "time": <ms since epoch>, "properties": {...}}.
package com.rallelio.sdk.internal.api.models;

import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientEventDTO {

    public final String mName;
    public final String mUuid;
    public final long mTime;
    public final JSONObject mProperties;

    /**
     * Reads an event back; "name" and "uuid" are required, a missing "properties" is empty.
     */
    public ClientEventDTO(@NonNull final JSONObject json) throws JSONException {
        mName = json.getString("name");
        mUuid = json.getString("uuid");
        mTime = json.optLong("time");
        final JSONObject properties = json.optJSONObject("properties");
        mProperties = properties != null ? new JSONObject(properties.toString()) : new JSONObject();
    }

    @NonNull
    public JSONObject toJsonObject() {
        final JSONObject json = new JSONObject();
        try {
            json.put("name", mName);
            json.put("uuid", mUuid);
            json.put("time", mTime);
            json.put("properties", new JSONObject(mProperties.toString()));
        } catch (JSONException e) {
            // Only non-finite numbers make put fail; none of these fields can be one.
            throw new IllegalStateException(e);
        }
        return json;
    }

    @Override
    public String toString() {
        return "ClientEventDTO" + toJsonObject();
    }
}
