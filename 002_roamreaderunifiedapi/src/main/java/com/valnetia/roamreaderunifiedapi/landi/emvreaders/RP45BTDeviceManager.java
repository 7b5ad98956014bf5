/*
 * Describes the RP45 Bluetooth reader to the shared Landi EMV reader base. It reports
 * DeviceType.RP45BT and answers display and keypad requests with the base's not-supported
 * controls. It declares USB, Bluetooth and NFC support but no audio jack. RKI support depends on
 * which link is active, so it is checked on each call rather than fixed.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.communicationmanager.BaseCommunicationManager;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiCommunicationManager;

public final class RP45BTDeviceManager extends AbstractLandiEmvReader {

    /**
     * Builds a default LandiCommunicationManager; the second constructor lets a caller supply any
     * BaseCommunicationManager in its place.
     */
    public RP45BTDeviceManager() {
        this(new LandiCommunicationManager());
    }

    public RP45BTDeviceManager(BaseCommunicationManager manager) {
        communicationManager = manager;
    }

    @Override
    public boolean release() {
        return super.release();
    }

    @Override
    public DeviceType getType() {
        return DeviceType.RP45BT;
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
        return true;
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
