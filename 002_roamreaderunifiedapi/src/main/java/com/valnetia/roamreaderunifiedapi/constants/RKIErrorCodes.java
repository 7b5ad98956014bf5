/*
 * getEnumValue scans values() in order and returns the first constant whose value equals the
 * argument. Since only NoError has a real code, 0 gives NoError and every other value gives
 * Unknown.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Error of the last remote key injection, from the 16-bit value of the GetRKIErrorCode reply.
 * A value with no constant gives Unknown.
 */
public enum RKIErrorCodes {
    NoError(0x0000),
    Unknown(-1);

    private final int value;

    RKIErrorCodes(int value) {
        this.value = value;
    }

    public static RKIErrorCodes getEnumValue(int value) {
        for (RKIErrorCodes code : values()) {
            if (code.value == value) return code;
        }
        return Unknown;
    }
}
