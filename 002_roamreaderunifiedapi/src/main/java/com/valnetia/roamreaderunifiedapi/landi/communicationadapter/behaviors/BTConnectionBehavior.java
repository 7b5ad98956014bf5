/*
 * Opens a reader over Bluetooth through the adapter's Bluetooth manager. That manager becomes the
 * link manager before the blocking openDevice call, so cancelOpen can reach it. The timeout from
 * the connection info is set on the manager before the open. The integer result goes through the
 * adapter's openStatus to become a DeviceStatus.
 */
package com.valnetia.roamreaderunifiedapi.landi.communicationadapter.behaviors;

import com.landicorp.emv.comm.api.BluetoothManager;
import com.landicorp.emv.comm.api.CommParameter;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiCommunicationAdapter;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiConnectionBehavior;

/**
 * Opens the reader over Bluetooth by its MAC address, giving up after the connection timeout in
 * seconds. Parameters given at initialize (preconfigureForBluetooth) go with the open.
 */
public class BTConnectionBehavior implements LandiConnectionBehavior {

    @Override
    public DeviceStatus open(LandiCommunicationAdapter adapter, DeviceConnectionInfo info) {
        BluetoothManager manager = adapter.getBluetoothManager();
        adapter.setLinkManager(manager);
        manager.setOpeningBreakTimeout(info.getBluetoothConnectionTimeout());
        String address = info.getDevice().getIdentifier();
        CommParameter parameter = info.getCalibrationParameters() == null ? null
                : info.getCalibrationParameters().getCommParameter();
        int result;
        // Missing parameters select the overload without them instead of passing null.
        if (parameter != null) {
            result = manager.openDevice(address, parameter, adapter, CommunicationManagerBase.CommunicationMode.MODE_DUPLEX);
        } else {
            result = manager.openDevice(address, adapter, CommunicationManagerBase.CommunicationMode.MODE_DUPLEX);
        }
        return adapter.openStatus(result);
    }
}
