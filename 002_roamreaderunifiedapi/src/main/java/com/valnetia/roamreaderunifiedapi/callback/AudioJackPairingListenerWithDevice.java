/*
 * Mirrors AudioJackPairingListener method for method, except that success and passkey confirmation
 * also carry the Device, so the listener need not track it.
 */
package com.valnetia.roamreaderunifiedapi.callback;

import com.valnetia.roamreaderunifiedapi.data.Device;

/**
 * Like AudioJackPairingListener, but also hands over the Bluetooth device being paired.
 */
public interface AudioJackPairingListenerWithDevice {
    void onPairNotSupported();

    void onPairSucceeded(Device device);

    void onPairFailed();

    void onPairConfirmation(String readerPasskey, String phonePasskey, Device device);
}
