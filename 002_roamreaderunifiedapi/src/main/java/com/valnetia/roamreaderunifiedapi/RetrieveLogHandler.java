/*
 * Finishes the log capture shutdown once the reader returns its logs. On response, any non-empty
 * DeviceLogs string is appended to the reader log file, and completion is then reported through
 * the callback of the StopLogCaptureHandler that created this handler. Progress messages are
 * ignored.
 */
package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.Map;

class RetrieveLogHandler implements DeviceResponseHandler {

    final StopLogCaptureHandler stopLogCaptureHandler;

    RetrieveLogHandler(StopLogCaptureHandler stopLogCaptureHandler) {
        this.stopLogCaptureHandler = stopLogCaptureHandler;
    }

    @Override
    public void onResponse(Map info) {

        String deviceLogs = (String)info.get(Parameter.DeviceLogs);

        if (deviceLogs != null && deviceLogs.length() > 0) {
            LogUtils.logToReaderLogFile(deviceLogs);
        }

        // Success is reported whatever the response code is and whether or not any logs came back.
        stopLogCaptureHandler.callback.done(true);
    }

    @Override
    public void onProgress(ProgressMessage messageCode, String additionalMessage) {
        // do nothing
    }
}
