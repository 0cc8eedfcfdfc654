package com.obnevo.eruditeng.util;

/**
 * Base64 in the standard alphabet with no line breaks, since the values go into URL parameters and
 * preferences.
 */
public class Base64 {

    public static String encode(byte[] data) {
        // NO_WRAP leaves out the newline Android otherwise inserts after every 76 output
        // characters.
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    public static byte[] decode(String data) {
        return android.util.Base64.decode(data, android.util.Base64.NO_WRAP);
    }
}
