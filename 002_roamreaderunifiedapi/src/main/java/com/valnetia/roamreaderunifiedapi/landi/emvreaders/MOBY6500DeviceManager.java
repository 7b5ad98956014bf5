/*
 * Names the MOBY6500 model. All link, NFC, RKI, keypad and display behaviour is inherited from
 * MobyDeviceManagerWithKeypadAndDisplay, so only the type and the communication manager are set
 * here.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import com.valnetia.roamreaderunifiedapi.communicationmanager.BaseCommunicationManager;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiCommunicationManager;

/**
 * MOBY6500 reader whose keypad and display come from the base class. It lists USB and Bluetooth
 * links.
 */
public final class MOBY6500DeviceManager extends MobyDeviceManagerWithKeypadAndDisplay {

    public MOBY6500DeviceManager() {
        this(new LandiCommunicationManager());
    }

    /**
     * Stores the manager in the inherited field as is. The no-argument constructor passes a new
     * LandiCommunicationManager.
     */
    public MOBY6500DeviceManager(BaseCommunicationManager manager) {
        communicationManager = manager;
    }

    @Override
    public DeviceType getType() {
        return DeviceType.MOBY6500;
    }
}
