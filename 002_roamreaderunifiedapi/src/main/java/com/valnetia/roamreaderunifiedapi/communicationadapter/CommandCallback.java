/*
 * Every method receives the Command it reports on, so one callback object can serve several
 * commands and tell them apart.
 */
package com.valnetia.roamreaderunifiedapi.communicationadapter;

import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;

/**
 * Told what becomes of one command sent through a communication manager. After onCommandSent and
 * any onProgress calls, exactly one of onSuccess, onError, onCommandTimeout or onSuspended ends it.
 */
public interface CommandCallback {

    void onCommandSent(Command command, String message);

    void onCommandTimeout(Command command, String message);

    void onProgress(Command command, ProgressMessage progressMessage, String additionalMessage);

    /**
     * The reply without its status word; it may be empty.
     */
    void onSuccess(Command command, byte[] responseData);

    /**
     * Unlike onSuccess, the response data here may be null: the defaults in
     * BaseCommunicationManager pass null when an operation is unavailable.
     */
    void onError(Command command, ErrorCode errorCode, String message, byte[] responseData);

    void onSuspended(Command command);
}
