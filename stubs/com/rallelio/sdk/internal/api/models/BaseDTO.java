// Missing part of the bundled attribution SDK com.rallelio.sdk, written from its callers
// (PreviewDTO, ImageDTO, TextDTO): the base of the SDK's JSON models and their shared helpers.
package com.rallelio.sdk.internal.api.models;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import org.json.JSONObject;

public abstract class BaseDTO {

    /**
     * Parses the string under {@code key} as a Uri; a missing, null or empty value gives null.
     */
    @Nullable
    public static Uri uriOrNull(@NonNull final JSONObject json, @NonNull final String key) {
        if (json.isNull(key)) {
            return null;
        }
        final String value = json.optString(key, null);
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        return Uri.parse(value);
    }
}
