/*
 * Wraps the caller's connection callback so that, when requested, the connected event is held back
 * until the reader's dynamic configuration version has been checked and any provisioning push has
 * finished. Disconnect and error events pass straight through.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.constants.FirmwareComponentType;

class FirmwareCheckStatusHandler implements DeviceStatusHandler {

    final LandiReader reader;
    final boolean checkConfigVersion;
    final String configJson;
    final DeviceStatusHandler handler;

    FirmwareCheckStatusHandler(LandiReader reader, boolean checkConfigVersion, String configJson, DeviceStatusHandler handler) {
        this.reader = reader;
        this.checkConfigVersion = checkConfigVersion;
        this.configJson = configJson;
        this.handler = handler;
    }

    @Override
    public void onConnected() {
        if (checkConfigVersion) {
            // Set before the version query; ConfigVersionHandler or ProvisioningPushHandler clears
            // it once the outer handler has been told the reader is connected.
            reader.suppressCommandSentProgress = true;
            reader.getFirmwareVersion(FirmwareComponentType.DynamicConfiguration, new ConfigVersionHandler(this));
        } else {
            handler.onConnected();
        }
    }

    @Override
    public void onDisconnected() {
        handler.onDisconnected();
    }

    @Override
    public void onError(String message) {
        handler.onError(message);
    }
}
