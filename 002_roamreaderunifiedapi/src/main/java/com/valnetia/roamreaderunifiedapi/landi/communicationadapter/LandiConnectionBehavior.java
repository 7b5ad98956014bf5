package com.valnetia.roamreaderunifiedapi.landi.communicationadapter;

import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;

/**
 * A ConnectionBehavior of the Landi readers: it picks the link manager of its connection type and
 * opens the device with it.
 */
public interface LandiConnectionBehavior extends ConnectionBehavior {

    /**
     * Opens the device, blocking until the link is up or has failed. The link manager is handed to
     * the adapter, which receives its events.
     *
     * @return OPEN_DEVICE_SUCCESS or the failure
     */
    DeviceStatus open(LandiCommunicationAdapter adapter, DeviceConnectionInfo info);
}
