// Missing part of the bundled attribution SDK com.rallelio.sdk, written from its caller
// (PreviewDTO): a text of a preview card, read from {"text": ..., "color": ...}.
package com.rallelio.sdk.internal.api.models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class TextDTO extends BaseDTO {

    public final String mText;

    @Nullable
    public final String mColor;

    public TextDTO(@NonNull final String text, @Nullable final String color) {
        mText = text;
        mColor = color;
    }

    /**
     * A null object gives null (PreviewDTO passes optJSONObject for the optional title); an
     * object without "text" throws JSONException.
     */
    @Nullable
    public static TextDTO fromJson(@Nullable final JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }
        final String color = json.isNull("color") ? null : json.optString("color", null);
        return new TextDTO(json.getString("text"), color);
    }
}
