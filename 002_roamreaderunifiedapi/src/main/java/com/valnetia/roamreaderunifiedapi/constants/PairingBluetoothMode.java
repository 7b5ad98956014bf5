/*
 * Each constant pairs its mode byte with whether a PIN is managed, both public final fields, so
 * PinCode gives 0x01 with a PIN and JustWorks gives 0x00 without one.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Bluetooth pairing mode; value is the mode byte after FF8806, and codePinManagement says whether
 * a PIN follows (LandiCommandHelper.getBluetoothPairingCommand).
 */
public enum PairingBluetoothMode {
    JustWorks(0x00, false),
    PinCode(0x01, true);

    public final int value;
    public final boolean codePinManagement;

    PairingBluetoothMode(int value, boolean codePinManagement) {
        this.value = value;
        this.codePinManagement = codePinManagement;
    }
}
