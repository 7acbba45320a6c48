/*
 * Converts text to and from Base64 over its UTF-8 bytes; encoding uses NO_WRAP, so the result has
 * no line breaks.
 */
package com.meltafen.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class SDKEncrypt1 {

    public static String Base64Decoding(String text) {
        return new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    public static String Base64EnCoding(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
