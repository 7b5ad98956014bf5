/*
 * Ordinals 0 to 2 are PanOnly, Track2 and AllTracks, and E2EEParameter rejects any reply number
 * outside them.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Clear data to encrypt.
 * The ordinal is sent to the reader (LandiCommandHelper.getSetE2EECustomConfigCommand) and read back
 * (E2EEParameter), so the order of the constants is data.
 */
public enum EncryptionType {
    PanOnly,
    Track2,
    AllTracks
}
