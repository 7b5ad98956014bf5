/*
 * ZeroPadding is ordinal 0 and RandomPadding ordinal 1; any other reply number throws in
 * E2EEParameter.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Padding of the data before encryption.
 * The ordinal is sent to the reader (LandiCommandHelper.getSetE2EECustomConfigCommand) and read back
 * (E2EEParameter), so the order of the constants is data.
 */
public enum PaddingType {
    ZeroPadding,
    RandomPadding
}
