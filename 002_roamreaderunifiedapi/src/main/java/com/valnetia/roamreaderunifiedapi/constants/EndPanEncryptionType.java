/*
 * The value field, not the position, is what is matched on the way back in, so 4 maps to
 * KeepLast4Clear whatever the declaration order.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * How the end of the PAN is encrypted; value is the decimal field sent in the E2EE configuration
 * (LandiCommandHelper.getSetE2EECustomConfigCommand) and read back (E2EEParameter).
 */
public enum EndPanEncryptionType {
    EncryptAll(0),
    KeepLast4Clear(4);

    public final int value;

    EndPanEncryptionType(int value) {
        this.value = value;
    }
}
