/*
 * Combined is ordinal 0 and Split 1; MSRFormat uses the same pair of names.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * How EMV data is split in the reply.
 * The ordinal is sent to the reader (LandiCommandHelper.getSetE2EECustomConfigCommand) and read back
 * (E2EEParameter), so the order of the constants is data.
 */
public enum EMVFormat {
    Combined,
    Split
}
