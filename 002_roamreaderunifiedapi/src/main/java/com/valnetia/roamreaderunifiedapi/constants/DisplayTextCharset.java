/*
 * Holds no fields, so the byte sent for each constant depends only on which constant it is.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Character set of text sent to the display. LandiCommandHelper.getDisplayTextCharsetCommand
 * gives each its byte: EMVL9 09, EMVL2 01, UTF8 08, and any other (Default) 00.
 */
public enum DisplayTextCharset {
    EMVL9,
    EMVL2,
    UTF8,
    Default
}
