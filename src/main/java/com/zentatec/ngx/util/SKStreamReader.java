package com.zentatec.ngx.util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Class containing utility methods to read different data types from a {@link java.io.DataInputStream}
 */
public class SKStreamReader {

    /**
     * Method used to read a double from the given buffer
     *
     * @param dataBuffer
     * @return
     * @throws IOException
     */
    public static double readDouble(DataInputStream dataBuffer) throws IOException {
        // All readers here decode little-endian data, unlike the big-endian methods of
        // DataInputStream. readFully throws EOFException on short input.
        byte[] doubleByteArray = new byte[8];
        dataBuffer.readFully(doubleByteArray, 0, doubleByteArray.length);
        return ByteBuffer.wrap(doubleByteArray).order(ByteOrder.LITTLE_ENDIAN).getDouble();
    }

    /**
     * Method used to read a float from the given buffer
     *
     * @param dataBuffer
     * @return
     * @throws IOException
     */
    public static float readFloat(DataInputStream dataBuffer) throws IOException {
        byte[] floatByteArray = new byte[4];
        dataBuffer.readFully(floatByteArray, 0, floatByteArray.length);
        return ByteBuffer.wrap(floatByteArray).order(ByteOrder.LITTLE_ENDIAN).getFloat();
    }

    /**
     * Method used to read a int from the given buffer
     *
     * @param dataBuffer
     * @return
     * @throws IOException
     */
    public static int readInt(DataInputStream dataBuffer) throws IOException {
        byte[] intByteArray = new byte[4];
        dataBuffer.readFully(intByteArray, 0, intByteArray.length);
        return ByteBuffer.wrap(intByteArray).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /**
     * Method used to read a long from the given buffer
     *
     * @param dataBuffer
     * @return
     * @throws IOException
     */
    public static long readInt64(DataInputStream dataBuffer) throws IOException {
        byte[] longByteArray = new byte[8];
        dataBuffer.readFully(longByteArray, 0, longByteArray.length);
        return ByteBuffer.wrap(longByteArray).order(ByteOrder.LITTLE_ENDIAN).getLong();
    }

    /**
     * Method used to read a String from the given buffer
     *
     * @param dataBuffer
     * @param length
     * @return
     * @throws IOException
     */
    public static String readString(DataInputStream dataBuffer, int length) throws IOException {
        String builtString;
        ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
        byte currentByte = 0;
        // Reads up to a fixed-width field; at the first zero byte, the rest of the field is
        // skipped so the next read stays aligned.
        for (int i = 0; i < length; i++) {
            currentByte = dataBuffer.readByte();
            if (currentByte != 0) {
                outputBuffer.write(currentByte);
            } else {
                dataBuffer.skipBytes(length - i - 1);
                break;
            }
        }
        builtString = new String(outputBuffer.toByteArray(), "UTF-8");
        outputBuffer.close();
        // Letters with comma below are mapped to their cedilla forms (t, T, S, s), and the result
        // is interned.
        return builtString.replace("\u021b", "\u0163").replace("\u021a", "\u0162").replace("\u0218", "\u015e")
                .replace("\u0219", "\u015f").intern();
    }
}
