/*
 * One callback reports success or failure as a single boolean.
 */
package com.valnetia.roamreaderunifiedapi.callback;

/**
 * Outcome of starting or stopping a reader log capture.
 */
public interface LogCaptureCallback {
    void done(boolean success);
}
