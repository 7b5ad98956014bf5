/*
 * Holds one com.landicorp CommParameter, set once in the constructor and returned as it is; the
 * constructor does not check it, so it may be null.
 */
package com.valnetia.roamreaderunifiedapi.data;

import com.landicorp.emv.comm.api.CommParameter;

/**
 * Link parameters for opening a reader: the audio jack settings a calibration found, or preset
 * Bluetooth settings.
 */
public class CalibrationParameters {
    private final CommParameter commParameter;

    public CalibrationParameters(CommParameter commParameter) {
        this.commParameter = commParameter;
    }

    public CommParameter getCommParameter() {
        return commParameter;
    }
}
