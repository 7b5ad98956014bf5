/*
 * ConnectionCallback.onOpenError and getDeviceStatus report link state with these values.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * State of the link to a reader. OPEN_DEVICE_SUCCESS: the reader is open and ready.
 */
public enum DeviceStatus {
    OPEN_DEVICE_SUCCESS,
    STATE_IDLE
}
