/*
 * Disabled is ordinal 0 and Enabled ordinal 1, so adding a constant before them changes what is
 * sent.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * End-to-end encryption mode.
 * The ordinal is sent to the reader (LandiCommandHelper.getSetE2EECustomConfigCommand) and read back
 * (E2EEParameter), so the order of the constants is data.
 */
public enum E2EEMode {
    Disabled,
    Enabled
}
