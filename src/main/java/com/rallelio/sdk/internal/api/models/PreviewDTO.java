/*
 * Holds the display data for one preview (a background color, an icon, a label, an optional title
 * and an optional deep link) and builds it from a JSON object. Each field is final and is set
 * once, by the constructor.
 */
package com.rallelio.sdk.internal.api.models;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class PreviewDTO {

    public final String mBackgroundColor;
    public final ImageDTO mIcon;
    public final TextDTO mLabel;
    public final Uri mDeepLink;
    public final TextDTO mTitle;

    public PreviewDTO(@NonNull final String backgroundColor,
               @NonNull final ImageDTO icon,
               @NonNull final TextDTO label,
               @Nullable final TextDTO title,
               @Nullable final Uri deepLink) {
        mBackgroundColor = backgroundColor;
        mIcon = icon;
        mLabel = label;
        mDeepLink = deepLink;
        mTitle = title;
    }

    @NonNull
    public static PreviewDTO fromJson(@NonNull final JSONObject json) throws JSONException {
        // The color, icon_image and label_text keys are read with get calls, which throw
        // JSONException when the key is missing. The title comes from optJSONObject, which yields
        // null when title_text is absent, and the link comes through BaseDTO.uriOrNull; the
        // constructor accepts null for both title and link.
        return new PreviewDTO(
                json.getJSONObject("background").getString("color"),
                ImageDTO.fromJson(json.getJSONObject("icon_image")),
                TextDTO.fromJson(json.getJSONObject("label_text")),
                TextDTO.fromJson(json.optJSONObject("title_text")),
                BaseDTO.uriOrNull(json, "direct_link"));
    }
}
