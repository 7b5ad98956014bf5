/*
 * Detects readers plugged into the audio jack. HeadsetPlugReceiver turns a plug broadcast into an
 * audio jack open through LandiCommunicationManager. InternalAJConnectionCallback sends
 * ReadVersion once the link is up, and InternalCommandCallback parses the reply into a DeviceType.
 * A known preferred type gets a device manager and a success status. Unknown or non-preferred
 * types and a timed-out read close the link, and the close message reaches the status handler
 * through the connection callback's onClose. Open and command errors are posted directly.
 * connectionCallback is replaced on every plug and cleared on release.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.valnetia.roamreaderunifiedapi.AutoDetectDeviceManager;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.LedPairingCallback;
import com.valnetia.roamreaderunifiedapi.callback.ReleaseHandler;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommandCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;
import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfo;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiCommunicationManager;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.behaviors.AJConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.utils.LandiCommandHelper;
import com.valnetia.roamreaderunifiedapi.utils.LandiResponseParser;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Watches headset plug broadcasts and works out which reader was plugged into the audio jack by
 * asking it for its version. A device manager is created only if that type is in the preferred
 * list. A headset already plugged in is reported by the system's sticky plug broadcast as soon as
 * the receiver is registered.
 */
public final class AJAutoDetectDeviceManager extends AutoDetectDeviceManager {

    private static final String TAG = "AJAutoDetectDeviceManager";
    /**
     * isCommunicationTypeSupportedByPreferredDevices fails if any preferred type is missing from
     * this list: the readers that connect over the audio jack.
     */
    private static final List supportedDeviceTypes = Arrays.asList(DeviceType.RP350x, DeviceType.RP450c, DeviceType.RP750x);

    /**
     * Set by initialize and used later to unregister the receiver. Null until then.
     */
    private Context context;
    /**
     * One receiver for the manager's whole life, so unregistering always removes the one that was
     * registered.
     */
    private final HeadsetPlugReceiver headsetPlugReceiver = new HeadsetPlugReceiver();
    private ConnectionCallback connectionCallback;
    /**
     * Kept from the CalibrationParameters overload of initialize for the audio jack open.
     */
    private CalibrationParameters calibrationParams;

    public AJAutoDetectDeviceManager(final List<DeviceType> preferredDeviceTypes) {
        super(preferredDeviceTypes);
        // Filled here, so every open, command and close of this class goes through a
        // LandiCommunicationManager.
        communicationManager = new LandiCommunicationManager();
    }

    private void unregisterHeadsetPlugMonitor() {
        // Any exception is swallowed, which covers a receiver that is not registered and a context
        // that is still null. This lets release be called before or after initialize.
        try {
            unregisterAudioJackListener(context, headsetPlugReceiver);
        } catch (Exception ignored) {
        }
    }

    /**
     * True when a link was opened for detection but no device manager took it over, so release has
     * to close it here.
     */
    private boolean isConnectedWithoutDeviceManager() {
        // isConnected checks the live link, so a reader that has already dropped needs no close
        // here.
        return currentDeviceManager == null && communicationManager.isConnected();
    }

    /**
     * Opens the plugged reader over the audio jack. On success InternalAJConnectionCallback sends
     * ReadVersion, and the result arrives in InternalCommandCallback.
     */
    private void handleHeadsetPlugged() {
        // Every plug starts a new detection. The open closes any earlier link first.
        postOnDetectionStarted();
        // The type stays UNKNOWN until the version reply is parsed. The same Device object is then
        // handed to updateDeviceManager.
        Device device = Device.newAudioJackDeviceInstance(DeviceType.UNKNOWN);
        // Replaced on every plug. Later closes and open errors report their status through this
        // instance.
        connectionCallback = new InternalAJConnectionCallback(device);
        // calibrationParams is null unless the CalibrationParameters overload of initialize ran.
        // AJConnectionBehavior then opens without parameters.
        communicationManager.open(new DeviceConnectionInfo(device, calibrationParams), new AJConnectionBehavior(), connectionCallback);
    }

    @Override
    public boolean isCommunicationTypeSupportedByPreferredDevices() {
        // An empty preferred list passes. A list holding any type outside supportedDeviceTypes
        // gives false.
        for (DeviceType value : preferredDeviceTypes) {
            if (!supportedDeviceTypes.contains(value)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean initialize(@NonNull Context context, @NonNull DeviceStatusHandler statusHandler) {
        // Kept for later unregistering, including in release.
        this.context = context;
        boolean initResult = super.initialize(context, statusHandler);
        // Unregistering first keeps repeated initialize calls from registering the same receiver
        // twice.
        unregisterHeadsetPlugMonitor();
        // The receiver is registered whatever super.initialize returned. That result is only
        // passed through.
        registerAudioJackListener(this.context, headsetPlugReceiver);
        return initResult;
    }

    @Override
    public boolean initialize(@NonNull Context context, @NonNull DeviceStatusHandler statusHandler, @NonNull CalibrationParameters calibrationParams) {
        // Stored before delegating and never cleared, so a later initialize without parameters
        // keeps the earlier ones.
        this.calibrationParams = calibrationParams;
        return initialize(context, statusHandler);
    }

    @Override
    public boolean initialize(@NonNull Context context, boolean noDelay, @NonNull DeviceStatusHandler statusHandler) {
        // noDelay has no effect on audio jack detection.
        return initialize(context, statusHandler);
    }

    @Override
    public boolean initialize(@NonNull Context context, boolean noDelay, int connectionTimeout, @NonNull DeviceStatusHandler statusHandler) {
        // connectionTimeout is ignored as well, since the audio open takes no timeout.
        return initialize(context, statusHandler);
    }

    @Override
    public boolean initialize(@NonNull Context context, boolean noDelay, int connectionTimeout, @NonNull String jsonFile, @NonNull DeviceStatusHandler statusHandler) throws IOException {
        // The JSON file is not read. The IOException comes only from the overridden signature,
        // since the method called declares none.
        return initialize(context, statusHandler);
    }

    @Override
    public boolean initialize(@NonNull Context context, boolean noDelay, int connectionTimeout, @NonNull String jsonFile, boolean autoJsonProvisioning, @NonNull DeviceStatusHandler statusHandler) throws IOException {
        // autoJsonProvisioning is ignored too.
        return initialize(context, statusHandler);
    }

    @Override
    public boolean initialize(@NonNull Context context, @NonNull Boolean noDelay, @NonNull DeviceStatusHandler statusHandler, @NonNull LedPairingCallback ledPairingCallback) {
        // LED pairing does not apply to the audio jack. The callback is told so before the normal
        // initialize runs.
        ledPairingCallback.notSupported();
        return initialize(context, noDelay.booleanValue(), statusHandler);
    }

    @Override
    public boolean initialize(@NonNull Context context, @NonNull Boolean noDelay, int connectionTimeout, @NonNull String jsonString, @NonNull DeviceStatusHandler statusHandler, @NonNull LedPairingCallback ledPairingCallback) throws IOException {
        ledPairingCallback.notSupported();
        return initialize(context, noDelay.booleanValue(), statusHandler);
    }

    @Override
    public boolean release() {
        // The callback is cleared and the receiver removed first, so a plug during release starts
        // no new detection.
        connectionCallback = null;
        unregisterHeadsetPlugMonitor();

        // The close is queued on the worker, so super.release runs before the link is actually
        // closed. The null callback means no onClose is reported.
        if (isConnectedWithoutDeviceManager()) {
            LogUtils.write(TAG, "Closing device because currentDeviceManager is null");
            communicationManager.close(null, null);
        }

        return super.release();
    }

    @Override
    public void release(@NonNull final ReleaseHandler releaseHandler) {
        connectionCallback = null;
        unregisterHeadsetPlugMonitor();

        if (isConnectedWithoutDeviceManager()) {
            LogUtils.write(TAG, "Closing device because currentDeviceManager is null");
            // releaseHandler fires only after the link is closed.
            communicationManager.close(null, new ConnectionCallback() {
                @Override
                public void onOpenSuccess() {
                }

                @Override
                public void onOpenError(DeviceStatus errorCode) {
                }

                @Override
                public void onClose(String errorMessage) {
                    LogUtils.write(TAG, "release::onClose");
                    // Runs on the communication manager's worker thread, once the queued close has
                    // finished.
                    AJAutoDetectDeviceManager.super.release(releaseHandler);
                }
            });
        } else {
            // No close is queued, so release goes straight to the base class.
            super.release(releaseHandler);
        }
    }

    @Override
    public void getAlreadyPairedDevices(Context context, @NonNull String name, @NonNull DeviceResponseHandler handler) {
        // Pairing lists do not apply to audio jack readers, so the handler gets a not-supported
        // error.
        sendCommandNotSupportedError(Command.alreadyPairedDevices, handler);
    }

    /**
     * Bound to the Device of one plug. Its onClose reports a lost link and also the closes that
     * detection itself requests.
     */
    private class InternalAJConnectionCallback implements ConnectionCallback {
        private Device device;

        public InternalAJConnectionCallback(Device device) {
            this.device = device;
        }

        @Override
        public void onOpenSuccess() {
            LogUtils.write(TAG, "InternalAJConnectionCallback::onOpenSuccess");
            // Waits up to 10000 ms for the version reply.
            communicationManager.execute(Command.ReadVersion, LandiCommandHelper.getReadVersionCommand(), 10000, new InternalCommandCallback(device));
        }

        @Override
        public void onOpenError(DeviceStatus errorCode) {
            LogUtils.write(TAG, "InternalAJConnectionCallback::onOpenError");
            // The DeviceStatus of the failed open is posted as its string.
            postDeviceStatusOnUiThread(statusHandler, false, errorCode.toString());
        }

        @Override
        public void onClose(String errorMessage) {
            LogUtils.write(TAG, "InternalAJConnectionCallback::onClose");
            // errorMessage is the message given to close, for example "Non-preferred device
            // attached".
            postDeviceStatusOnUiThread(statusHandler, false, errorMessage);
        }
    }

    private class InternalCommandCallback implements CommandCallback {
        private Device device;

        public InternalCommandCallback(Device device) {
            this.device = device;
        }

        @Override
        public void onSuccess(Command command, byte[] response) {
            LogUtils.write(TAG, "InternalCommandCallback::onSuccess");
            // parseReaderVersion returns a map. A reply without a ReaderVersionInfo entry gives
            // null, and therefore UNKNOWN.
            ReaderVersionInfo info = (ReaderVersionInfo)
                    LandiResponseParser.parseReaderVersion(response, getType()).get(Parameter.ReaderVersionInfo);
            DeviceType detectedDeviceType = info == null ? DeviceType.UNKNOWN : DeviceType.getDeviceType(info.getHardwareType());
            LogUtils.write(TAG, "Detected DeviceType::" + detectedDeviceType);

            if (detectedDeviceType == DeviceType.UNKNOWN) {
                // The message tells an unparsable reply apart from an unknown hardware type.
                // connectionCallback is read at the time of the call, so after release it is null
                // and no status is posted.
                communicationManager.close(info == null ? "Unable to determine type of device attached" : "Unknown device attached", connectionCallback);
                return;
            }

            // Any known type ends detection, whether or not it is preferred.
            isDetectionInProgress = false;

            if (preferredDeviceTypes.contains(detectedDeviceType)) {
                // Success is posted only after updateDeviceManager has returned.
                updateDeviceManager(device, detectedDeviceType);
                postDeviceStatusOnUiThread(statusHandler, true, null);
            } else {
                communicationManager.close("Non-preferred device attached", connectionCallback);
            }
        }

        @Override
        public void onError(Command command, ErrorCode errorCode, String errorMessage, byte[] errorResponse) {
            LogUtils.write(TAG, "InternalCommandCallback::onError::code" + errorCode + "::message::" + errorMessage);
            // The link stays open on a command error. Only a failed status is posted.
            postDeviceStatusOnUiThread(statusHandler, false, errorMessage);
        }

        @Override
        public void onCommandSent(Command command, String message) {
        }

        @Override
        public void onProgress(Command command, ProgressMessage message, String additionalInfo) {
        }

        @Override
        public void onCommandTimeout(Command command, String message) {
            LogUtils.write(TAG, "InternalCommandCallback::onCommandTimeout");
            // A reader that does not answer in time is closed, and connectionCallback's onClose
            // posts this message as a failed status.
            communicationManager.close("Timed out reading version of device attached", connectionCallback);
        }

        @Override
        public void onSuspended(Command command) {
        }
    }

    /**
     * Reacts to ACTION_HEADSET_PLUG, whose "state" extra is 1 when plugged and 0 when unplugged.
     */
    private final class HeadsetPlugReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives -1. That value, like any other besides 0 and 1, matches no
            // case and is ignored.
            switch (intent.getIntExtra("state", -1)) {
                case 1:
                    LogUtils.write(TAG, "Headset is plugged");
                    handleHeadsetPlugged();
                    break;
                case 0:
                    // An unplug only posts detection-stopped. It closes nothing.
                    LogUtils.write(TAG, "Headset is unplugged");
                    postOnDetectionStopped();
                    break;
            }
        }
    }
}
