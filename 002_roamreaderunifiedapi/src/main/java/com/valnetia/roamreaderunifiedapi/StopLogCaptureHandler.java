/*
 * Handles the reader's answer to a stop-log request. A non-success response code ends the sequence
 * with done(false). Success chains a retrieveLog request, whose RetrieveLogHandler writes the logs
 * and completes the same callback.
 */
package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.LogCaptureCallback;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;

import java.util.Map;

class StopLogCaptureHandler implements DeviceResponseHandler {

    final RoamReaderUnifiedAPI api;
    final LogCaptureCallback callback;

    StopLogCaptureHandler(RoamReaderUnifiedAPI api, LogCaptureCallback callback) {
        this.api = api;
        this.callback = callback;
    }

    @Override
    public void onResponse(Map info) {

        if ((ResponseCode)info.get(Parameter.ResponseCode) != ResponseCode.Success) {
            callback.done(false);
            return;
        }

        // The callback is left for RetrieveLogHandler to complete. The device manager is read from
        // the API when this response arrives, not when the handler was made.
        api.deviceManager.getConfigurationManager().retrieveLog(new RetrieveLogHandler(this));
    }

    @Override
    public void onProgress(ProgressMessage messageCode, String additionalMessage) {
        // do nothing
    }
}
