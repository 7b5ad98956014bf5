/*
 * Callback for one parameter calibration: progress as a fraction and text while it runs, then a
 * result code with the parameters.
 */
package com.landicorp.emv.comm.api;

/**
 * Progress and result of calibrateCommParameter.
 */
public interface CalibrateParamCallback {
    // 0.0 .. 1.0
    void onProgress(double percent);

    void onInformation(String info);

    // result 0 is success; param may be null on failure.
    void onComplete(int result, CommParameter param);
}
