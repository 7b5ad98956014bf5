/*
 * Bundles what an open needs. Device and link parameters are fixed at construction, and the
 * Bluetooth timeout is the one mutable field, so it has to be set before the info is used to open.
 */
package com.valnetia.roamreaderunifiedapi.data;

/**
 * What the communication manager needs to open a reader: the device, its link parameters (may be
 * null) and the Bluetooth connection timeout (30 unless set).
 */
public class DeviceConnectionInfo {
    private final Device device;
    private final CalibrationParameters calibrationParameters;
    /**
     * Starts at 30; the setter does not check its value, so zero or a negative number passes
     * through unchanged.
     */
    private int bluetoothConnectionTimeout = 30;

    public DeviceConnectionInfo(Device device, CalibrationParameters calibrationParameters) {
        this.device = device;
        this.calibrationParameters = calibrationParameters;
    }

    public Device getDevice() {
        return device;
    }

    public CalibrationParameters getCalibrationParameters() {
        return calibrationParameters;
    }

    public int getBluetoothConnectionTimeout() {
        return bluetoothConnectionTimeout;
    }

    public void setBluetoothConnectionTimeout(int bluetoothConnectionTimeout) {
        this.bluetoothConnectionTimeout = bluetoothConnectionTimeout;
    }
}
