/*
 * Converts client events to and from the byte form a file-backed queue stores: from decodes UTF-8
 * bytes into a JSON object and builds the event from it, while toStream writes the event's JSON
 * text to the queue's output stream.
 */
package com.rallelio.sdk.internal.events;

import com.rallelio.sdk.internal.api.models.ClientEventDTO;
import com.rallelio.sdk.internal.util.ButtonLog;
import com.rallelio.sdk.internal.util.ButtonUtil;
import com.rallelio.thirdparty.a.a.FileQueue;

import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The event file converter knows how to convert from a {@link ClientEventDTO} to/from a file.
 */
public class EventFileConverter implements FileQueue.Converter<ClientEventDTO> {

    // Private Constants

    private static final String TAG = "EventFileConverter";
    private static final String CHARSET_NAME = "utf-8";

    // Public API

    @Override
    public ClientEventDTO from(byte[] bytes) throws IOException {
        // Stays null when the bytes are null or the JSON cannot be parsed, so a bad entry reads
        // back as null instead of throwing.
        ClientEventDTO eventDTO = null;

        if (bytes != null) {
            try {
                final String jsonString = new String(bytes, CHARSET_NAME);

                // Convert the JSON string to an object
                final JSONObject object = new JSONObject(jsonString);
                eventDTO = new ClientEventDTO(object);

            } catch (JSONException err) {
                ButtonLog.warn(TAG, "Could not deserialize event object ", err);
            }
        }

        return eventDTO;
    }

    @Override
    public void toStream(ClientEventDTO in, OutputStream bytes) throws IOException {
        // A null event writes nothing to the stream.
        if (in != null) {
            ButtonUtil.writeStringToStream(bytes, in.toJsonObject().toString());
        }
    }

}
