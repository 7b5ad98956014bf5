/*
 * onOpenSuccess or onOpenError answers an open, and onOpenError reports a DeviceStatus rather than
 * an ErrorCode; onClose can follow later for the same link.
 */
package com.valnetia.roamreaderunifiedapi.communicationadapter;

import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;

/**
 * Told how an open of the link ends, and when an open link closes.
 */
public interface ConnectionCallback {

    void onOpenSuccess();

    void onOpenError(DeviceStatus status);

    /**
     * Called when the link closes; the message is null for a close the app asked for.
     */
    void onClose(String message);
}
