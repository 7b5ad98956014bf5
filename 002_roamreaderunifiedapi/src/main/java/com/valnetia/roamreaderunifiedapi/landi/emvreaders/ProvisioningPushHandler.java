/*
 * Completes the connection sequence after the provisioning JSON has been sent to the reader. It
 * turns off command-sent progress suppression and then reports the reader as connected to the
 * outer handler. The push outcome only changes the log message, because success and failure both
 * end in onConnected.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.Map;

class ProvisioningPushHandler implements DeviceResponseHandler {
    final ConfigVersionHandler configVersionHandler;

    ProvisioningPushHandler(ConfigVersionHandler configVersionHandler) {
        this.configVersionHandler = configVersionHandler;
    }

    @Override
    public void onResponse(Map responseData) {
        // Cleared first, so the flag is already false when the outer handler's onConnected runs.
        configVersionHandler.statusHandler.reader.suppressCommandSentProgress = false;
        // A missing ResponseCode entry yields null and takes the failure branch.
        if (responseData.get(Parameter.ResponseCode) == ResponseCode.Success) {
            LogUtils.write(LandiReader.TAG, "Provisioning pushing success");
            configVersionHandler.statusHandler.handler.onConnected();
        } else {
            LogUtils.write(LandiReader.TAG, "Provisioning pushing failed");
            configVersionHandler.statusHandler.handler.onConnected();
        }
    }

    @Override
    public void onProgress(ProgressMessage message, String status) {

    }
}
