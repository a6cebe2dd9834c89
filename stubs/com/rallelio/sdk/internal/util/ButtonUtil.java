// Missing part of the bundled attribution SDK com.rallelio.sdk, written from its caller
// (EventFileConverter): small stream helpers.
package com.rallelio.sdk.internal.util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public final class ButtonUtil {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private ButtonUtil() {
    }

    /**
     * Writes the string's UTF-8 bytes to the stream; the stream is left open.
     */
    public static void writeStringToStream(final OutputStream out, final String value)
            throws IOException {
        out.write(value.getBytes(UTF_8));
        out.flush();
    }
}
