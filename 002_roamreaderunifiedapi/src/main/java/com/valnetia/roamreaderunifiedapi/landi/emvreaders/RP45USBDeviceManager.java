/*
 * Describes the USB-only RP45 reader to the shared Landi EMV reader base. It reports
 * DeviceType.RP45USB and answers display and keypad requests with the base's not-supported
 * controls. Of the listed interfaces it declares only USB, plus NFC, with no Bluetooth or audio
 * jack. RKI support is checked against the activated link on each call.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.communicationmanager.BaseCommunicationManager;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiCommunicationManager;

public final class RP45USBDeviceManager extends AbstractLandiEmvReader {

    /**
     * Builds a default LandiCommunicationManager; the second constructor lets a caller supply any
     * BaseCommunicationManager in its place.
     */
    public RP45USBDeviceManager() {
        this(new LandiCommunicationManager());
    }

    public RP45USBDeviceManager(BaseCommunicationManager manager) {
        communicationManager = manager;
    }

    @Override
    public boolean release() {
        return super.release();
    }

    @Override
    public DeviceType getType() {
        return DeviceType.RP45USB;
    }

    @Override
    public DisplayControl getDisplayControl() {
        return getNotSupportedDisplayControl();
    }

    @Override
    public KeyPadControl getKeypadControl() {
        return getNotSupportedKeyPadControl();
    }

    @Override
    protected boolean supportsAudioJackInterface() {
        return false;
    }

    @Override
    protected boolean supportsUSBInterface() {
        return true;
    }

    @Override
    protected boolean supportsBluetoothInterface() {
        return false;
    }

    @Override
    protected boolean supportsNFC() {
        return true;
    }

    @Override
    protected boolean supportsRKI() {
        // Returns true for every activated communication type except AudioJack.
        return getActivatedDeviceCommunicationType() != CommunicationType.AudioJack;
    }
}
