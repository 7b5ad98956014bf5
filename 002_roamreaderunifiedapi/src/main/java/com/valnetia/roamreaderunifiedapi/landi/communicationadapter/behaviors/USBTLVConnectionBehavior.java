/*
 * Opens a reader over USB with TLV framing. The UsbManager_TLV got for the adapter's context
 * becomes the link manager, then openDevice blocks, with the device identifier as the USB id and
 * the adapter as callback. The adapter's openStatus turns the integer result into a DeviceStatus.
 */
package com.valnetia.roamreaderunifiedapi.landi.communicationadapter.behaviors;

import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.emv.comm.api.UsbManager_TLV;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiCommunicationAdapter;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiConnectionBehavior;

/**
 * Opens the reader over USB with TLV frames, by the USB device id that the search reports.
 */
public class USBTLVConnectionBehavior implements LandiConnectionBehavior {

    @Override
    public DeviceStatus open(LandiCommunicationAdapter adapter, DeviceConnectionInfo info) {
        UsbManager_TLV manager = UsbManager_TLV.getInstance(adapter.getContext());
        // Set before the open, because USBForcedUserModeConnectionBehavior reads the link manager
        // back from the adapter after super.open.
        adapter.setLinkManager(manager);
        int result = manager.openDevice(info.getDevice().getIdentifier(), adapter,
                CommunicationManagerBase.CommunicationMode.MODE_DUPLEX);
        return adapter.openStatus(result);
    }
}
