/*
 * Three outcomes, and only failed carries a message saying what went wrong.
 */
package com.valnetia.roamreaderunifiedapi.callback;

/**
 * Outcome of turning the reader on.
 */
public interface TurnOnDeviceCallback {
    void notSupported();

    void success();

    void failed(String message);
}
