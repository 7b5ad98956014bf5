/*
 * onResponse takes a raw Map, so its values come out as Object and each caller casts them
 * according to the Parameter key it reads.
 */
package com.valnetia.roamreaderunifiedapi.callback;

import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;

import java.util.Map;

/**
 * Receives the reply to a command (a map keyed by Parameter) and the progress reported while it
 * runs.
 */
public interface DeviceResponseHandler {
    void onResponse(Map responseData);

    void onProgress(ProgressMessage message, String additionalMessage);
}
