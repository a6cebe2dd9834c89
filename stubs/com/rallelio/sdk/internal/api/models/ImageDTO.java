// Missing part of the bundled attribution SDK com.rallelio.sdk, written from its caller
// (PreviewDTO): an image of a preview card, read from {"url": ...}.
package com.rallelio.sdk.internal.api.models;

import android.net.Uri;
import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageDTO extends BaseDTO {

    public final Uri mUrl;

    public ImageDTO(@NonNull final Uri url) {
        mUrl = url;
    }

    /**
     * The url is required: a missing or empty "url" throws JSONException.
     */
    @NonNull
    public static ImageDTO fromJson(@NonNull final JSONObject json) throws JSONException {
        final Uri url = uriOrNull(json, "url");
        if (url == null) {
            throw new JSONException("Image without url: " + json);
        }
        return new ImageDTO(url);
    }
}
