/*
 * Each constant holds a three-letter code that getISO689CodeInHex turns into hex one character at
 * a time. getSupportedLanguagesHexString joins those hex codes into one string with the default
 * language moved to the front, so a reply of n languages is always 6n hex digits long.
 */
package com.valnetia.roamreaderunifiedapi.constants;

import java.util.Set;

/**
 * Language of the reader's prompts, sent as its 3-letter ISO 639-2 code (3 bytes). UNKNOWN sends
 * three zero bytes.
 */
public enum LanguageCode {
    UNKNOWN(""),
    ENGLISH("eng"),
    FRENCH("fra"),
    GERMAN("deu"),
    ITALIAN("ita"),
    SPANISH("spa"),
    PORTUGUESE("por"),
    DUTCH("nld");

    private final String isoCode;

    LanguageCode(String isoCode) {
        this.isoCode = isoCode;
    }

    /**
     * @return the 3-byte code as 6 upper-case hex digits
     */
    public String getISO689CodeInHex() {
        // The empty code of UNKNOWN goes straight to six zero digits, keeping every result six
        // digits long.
        if (isoCode.isEmpty()) return "000000";
        StringBuilder sb = new StringBuilder();
        for (char c : isoCode.toCharArray()) {
            // Each ASCII letter becomes two hex digits, so "eng" gives 656E67.
            sb.append(String.format("%02X", (int) c));
        }
        return sb.toString();
    }

    /**
     * The codes of the supported languages, one each: the default language first when it is
     * supported, then the others in declaration order.
     */
    public static String getSupportedLanguagesHexString(Set<LanguageCode> supported, LanguageCode defaultLanguage) {
        StringBuilder sb = new StringBuilder();
        // A null default, or one not in the set, adds nothing here, and the loop below then lists
        // only the supported languages in declaration order.
        if (defaultLanguage != null && supported.contains(defaultLanguage)) {
            sb.append(defaultLanguage.getISO689CodeInHex());
        }
        for (LanguageCode code : values()) {
            // Skipping the default keeps it from appearing twice; an empty set gives an empty
            // string, and a null set throws NullPointerException.
            if (code != defaultLanguage && supported.contains(code)) {
                sb.append(code.getISO689CodeInHex());
            }
        }
        return sb.toString();
    }
}
