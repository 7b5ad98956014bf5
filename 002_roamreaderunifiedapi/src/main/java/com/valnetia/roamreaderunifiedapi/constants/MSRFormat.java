/*
 * Combined is ordinal 0 and Split ordinal 1, the same order as EMVFormat.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * How magnetic stripe data is split in the reply.
 * The ordinal is sent to the reader (LandiCommandHelper.getSetE2EECustomConfigCommand) and read back
 * (E2EEParameter), so the order of the constants is data.
 */
public enum MSRFormat {
    Combined,
    Split
}
