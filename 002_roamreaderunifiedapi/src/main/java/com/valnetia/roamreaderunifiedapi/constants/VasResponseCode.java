/*
 * getEnum masks the argument with 0xFF before comparing, so a signed byte works: (byte) 0x00 gives
 * Success. Any other byte, even 0xFF, gives Unknown, because 0xFF masks to 255 and never equals
 * -1.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Result byte of a VAS exchange. The callers pass a signed byte; a value with no constant gives
 * Unknown.
 */
public enum VasResponseCode {
    Success(0x00),
    Unknown(-1);

    private final int value;

    VasResponseCode(int value) {
        this.value = value;
    }

    public static VasResponseCode getEnum(int value) {
        for (VasResponseCode code : values()) {
            if (code.value == (value & 0xFF)) return code;
        }
        return Unknown;
    }
}
