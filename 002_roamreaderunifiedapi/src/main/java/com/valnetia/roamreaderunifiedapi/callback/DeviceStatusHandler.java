/*
 * Three connection events; onError carries a text message rather than an ErrorCode.
 */
package com.valnetia.roamreaderunifiedapi.callback;

/**
 * Told when the reader connects, disconnects or fails to connect.
 */
public interface DeviceStatusHandler {
    void onConnected();

    void onDisconnected();

    void onError(String message);
}
