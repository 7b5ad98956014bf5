/*
 * Describes the RP750x reader on top of BaseBluetoothDeviceManagerWithKeypadAndDisplay, so unlike
 * the RP45 classes it does not override display or keypad control here. It reports
 * DeviceType.RP750x and declares audio jack, USB, Bluetooth and NFC support. RKI is reported only
 * when the activated link is not the audio jack.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import com.valnetia.roamreaderunifiedapi.communicationmanager.BaseCommunicationManager;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiCommunicationManager;

public final class RP750XDeviceManager extends BaseBluetoothDeviceManagerWithKeypadAndDisplay {

    /**
     * Builds a default LandiCommunicationManager; the second constructor accepts any
     * BaseCommunicationManager instead.
     */
    public RP750XDeviceManager() {
        this(new LandiCommunicationManager());
    }

    public RP750XDeviceManager(BaseCommunicationManager manager) {
        communicationManager = manager;
    }

    @Override
    public boolean release() {
        return super.release();
    }

    @Override
    public DeviceType getType() {
        return DeviceType.RP750x;
    }

    @Override
    protected boolean supportsAudioJackInterface() {
        return true;
    }

    @Override
    protected boolean supportsUSBInterface() {
        return true;
    }

    @Override
    protected boolean supportsBluetoothInterface() {
        return true;
    }

    @Override
    protected boolean supportsNFC() {
        return true;
    }

    @Override
    protected boolean supportsRKI() {
        return getActivatedDeviceCommunicationType() != CommunicationType.AudioJack;
    }
}
