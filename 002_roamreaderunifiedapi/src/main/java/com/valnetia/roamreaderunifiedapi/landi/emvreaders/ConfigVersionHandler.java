/*
 * Compares the dynamic configuration version that the reader reports with the version in the first
 * processor profile of the caller's provisioning JSON. If they differ, it pushes that JSON to the
 * reader; otherwise it reports the connection as ready. It is created by
 * FirmwareCheckStatusHandler.onConnected and uses that handler's reader, JSON and outer callback.
 * A push hands control to ProvisioningPushHandler, which finishes the connection.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ConfigVersionHandler implements DeviceResponseHandler {
    final FirmwareCheckStatusHandler statusHandler;

    ConfigVersionHandler(FirmwareCheckStatusHandler statusHandler) {
        this.statusHandler = statusHandler;
    }

    @Override
    public void onResponse(Map responseData) {
        try {
            JSONObject json = new JSONObject(statusHandler.configJson);
            JSONArray array = json.getJSONArray("processor_profile_config_list");
            // Only the first profile's version is compared; an empty list or a missing key throws
            // JSONException and ends in the catch block, which connects without provisioning.
            JSONObject firstElement = array.getJSONObject(0);
            String jsonConfigVersion = firstElement.getString("dynamic_conf_cust_str_ver");
            String readerConfigVersion = (String) responseData.get(Parameter.FirmwareVersion);
            LogUtils.write(LandiReader.TAG, "Reader version = " + readerConfigVersion + " <> Json version = " + jsonConfigVersion);
            // A null reader version counts as no update needed, so the push happens only when the
            // reader returned a differing version, for example reader "1.2" against JSON "1.3".
            if (readerConfigVersion != null && !readerConfigVersion.equals(jsonConfigVersion)) {
                LogUtils.write(LandiReader.TAG, "Dynamic configuration versions are different, pushing provisioning");
                // Progress suppression stays on here until ProvisioningPushHandler clears it.
                statusHandler.reader.performJsonProvisioningString(statusHandler.configJson, new ProvisioningPushHandler(this));
            } else {
                LogUtils.write(LandiReader.TAG, "No provisioning update needed");
                statusHandler.handler.onConnected();
                statusHandler.reader.suppressCommandSentProgress = false;
            }
        }  catch (JSONException ex) {
            LogUtils.write(LandiReader.TAG, "JSON parsing of config version failed");
            statusHandler.handler.onConnected();
            statusHandler.reader.suppressCommandSentProgress = false;
        }
    }

    @Override
    public void onProgress(ProgressMessage message, String status) {

    }
}
