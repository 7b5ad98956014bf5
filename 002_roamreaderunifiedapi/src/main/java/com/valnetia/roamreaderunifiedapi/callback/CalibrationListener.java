/*
 * One callback ends a calibration run; BaseCommunicationManager.startCalibration calls it at once
 * with Ignored and null parameters when calibration is unavailable.
 */
package com.valnetia.roamreaderunifiedapi.callback;

import com.valnetia.roamreaderunifiedapi.constants.CalibrationResult;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;

/**
 * Outcome of an audio jack calibration, with the parameters it found (null when there are none).
 */
public interface CalibrationListener {
    void onComplete(CalibrationResult result, CalibrationParameters parameters);
}
