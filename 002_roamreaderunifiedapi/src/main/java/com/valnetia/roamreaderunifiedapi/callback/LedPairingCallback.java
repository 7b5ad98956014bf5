/*
 * Its single method, notSupported, is the only outcome it can report.
 */
package com.valnetia.roamreaderunifiedapi.callback;

/**
 * Outcome of an LED pairing request; the readers here do not support it.
 */
public interface LedPairingCallback {
    void notSupported();
}
