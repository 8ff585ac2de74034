/*
 * Turns a Serializable object into a single Base64 string using Java object serialization, and
 * reads such a string back into an object.
 */
package org.valrivik.platform.android.utils;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public final class SerializationUtils {

    private SerializationUtils() {
    }

    public static String serializeToBase64(Serializable object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream is closed before the bytes are taken because closing flushes the data
        // ObjectOutputStream still buffers. Taking the bytes inside the block could give a cut-off
        // stream.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        // NO_WRAP keeps the text on one line, with no line breaks.
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    public static Object deserializeFromBase64(String base64) throws IOException {
        // The string is decoded with the same NO_WRAP flag the encoder used. Bad Base64 makes
        // Base64.decode throw IllegalArgumentException, which is caught below.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(base64, Base64.NO_WRAP)))) {
            return in.readObject();
        } catch (ClassNotFoundException | IllegalArgumentException e) {
            // A class that can't be loaded and bad Base64 both become IOException, so callers
            // catch only one type.
            throw new IOException(e);
        }
    }
}
