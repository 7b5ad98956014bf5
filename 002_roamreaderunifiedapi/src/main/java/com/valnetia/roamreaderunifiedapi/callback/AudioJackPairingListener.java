/*
 * Callbacks for one pairing attempt: not supported, succeeded, failed, or a request to confirm the
 * two passkeys shown.
 */
package com.valnetia.roamreaderunifiedapi.callback;

/**
 * Steps of pairing a reader found over the audio jack with the phone over Bluetooth.
 */
public interface AudioJackPairingListener {
    void onPairNotSupported();

    void onPairSucceeded();

    void onPairFailed();

    void onPairConfirmation(String readerPasskey, String phonePasskey);
}
