/*
 * Opens a reader over the audio jack. The adapter's audio jack manager becomes the link manager,
 * and openDevice blocks with the CommParameter of the calibration parameters, or null when the
 * connection info has none. The adapter is passed as the manager's callback, and its openStatus
 * turns the integer result into a DeviceStatus.
 */
package com.valnetia.roamreaderunifiedapi.landi.communicationadapter.behaviors;

import com.landicorp.emv.comm.api.AudioJackManager;
import com.landicorp.emv.comm.api.CommParameter;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiCommunicationAdapter;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiConnectionBehavior;

/**
 * Opens the reader over the audio jack, with the calibration parameters when there are any.
 */
public class AJConnectionBehavior implements LandiConnectionBehavior {

    @Override
    public DeviceStatus open(LandiCommunicationAdapter adapter, DeviceConnectionInfo info) {
        AudioJackManager manager = adapter.getAudioJackManager();
        // Set before the blocking open, so cancelOpen can reach this manager meanwhile.
        adapter.setLinkManager(manager);
        CommParameter parameter = info.getCalibrationParameters() == null ? null
                : info.getCalibrationParameters().getCommParameter();
        // The audio link has no identifier.
        int result = manager.openDevice("", parameter, adapter, CommunicationManagerBase.CommunicationMode.MODE_DUPLEX);
        return adapter.openStatus(result);
    }
}
