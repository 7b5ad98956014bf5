/*
 * Holds one static helper that cleans text received from the reader.
 */
package com.valnetia.roamreaderunifiedapi.utils;

/**
 * Text helpers for the fields the reader sends.
 */
public class StringUtils {

    private StringUtils() {
    }

    /**
     * Drops every character outside printable ASCII (such as NUL padding); null stays null.
     */
    public static String replaceNonASCIICharacters(String text) {
        if (text == null) return null;
        return text.replaceAll("[^\\x20-\\x7E]", "");
    }
}
