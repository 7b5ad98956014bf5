/*
 * Watches USB attach and detach broadcasts for readers with a matching vendor id, works out which
 * reader model was plugged in, and hands control to a device manager for that model. Detection
 * starts in initialize, which registers the receiver and then scans devices that were already
 * attached; each supported device goes through handleUsbDeviceAttached. That method first tries
 * the USB product name. If the name maps to no model, it opens the link in forced user mode and
 * sends ReadVersion, and the hardware type in the reply picks the model. Only preferred models get
 * a device manager; any other result closes the link. Release clears the callback, the receiver
 * and any pending connection before it closes the link or delegates to the base.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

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
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.behaviors.USBForcedUserModeConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.utils.LandiCommandHelper;
import com.valnetia.roamreaderunifiedapi.utils.LandiResponseParser;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class USBAutoDetectDeviceManager extends AutoDetectDeviceManager {

    private static final String TAG = "USBAutoDetectDeviceManager";
    /**
     * Used only by isCommunicationTypeSupportedByPreferredDevices; detection itself checks
     * preferredDeviceTypes, not this list.
     */
    private static final List supportedDeviceTypes = Arrays.asList(DeviceType.RP450c, DeviceType.RP45BT, DeviceType.RP45USB, DeviceType.RP750x, DeviceType.MOBY3000, DeviceType.MOBY8500, DeviceType.MOBY9500, DeviceType.MOBY5500, DeviceType.MOBY6500);

    /**
     * Substrings searched for in the upper-cased USB product name. Only RP750x and MOBY8500 have
     * entries, so every other model is identified by reading its version instead.
     */
    private static Map<DeviceType, String[]> deviceProductNames;

    static {
        deviceProductNames = new HashMap<DeviceType, String[]>();
        deviceProductNames.put(DeviceType.RP750x, new String[]{"RP75XX"});
        deviceProductNames.put(DeviceType.MOBY8500, new String[]{"MOBX5XX", "MOB85"});

        // All puts must come before this wrap, because afterwards the map cannot be changed.
        deviceProductNames = Collections.unmodifiableMap(deviceProductNames);
    }

    /**
     * Set by initialize and read by handleUsbDeviceAttached and release, so initialize has to run
     * before any attach is handled.
     */
    private Context context;
    private final Handler connectionHandler = new Handler(Looper.getMainLooper());
    /**
     * One instance is used for both registering and unregistering, so unregisterReceiver always
     * matches the receiver that was registered.
     */
    private UsbAttachmentReceiver usbAttachmentReceiver = new UsbAttachmentReceiver();
    /**
     * Replaced on every attach and passed to open and to every close during detection; release
     * sets it to null.
     */
    private ConnectionCallback connectionCallback;
    /**
     * Milliseconds to wait before connecting, applied only when USB permission is already
     * granted. 0 means no pause.
     */
    int connectionDelay = 0;

    public USBAutoDetectDeviceManager(final List<DeviceType> preferredDeviceTypes) {
        super(preferredDeviceTypes);
        communicationManager = new LandiCommunicationManager();
    }

    /**
     * For example, a value of 500 waits half a second after an attach, but only for a device that
     * already has USB permission.
     */
    public USBAutoDetectDeviceManager(final List<DeviceType> preferredDeviceTypes, int connectionDelay) {
        super(preferredDeviceTypes);
        communicationManager = new LandiCommunicationManager();
        this.connectionDelay = connectionDelay;
    }

    private void registerUsbAttachmentMonitor(Context context, BroadcastReceiver usbAttachmentReceiver) {
        LogUtils.write(TAG, "registerUSBAttachmentMonitor");

        if (context == null || usbAttachmentReceiver == null) {
            return;
        }

        // Unregistering first means a repeated initialize leaves only one registration of the
        // receiver.
        unregisterUsbAttachmentMonitor(context, usbAttachmentReceiver);

        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(usbAttachmentReceiver, filter);
    }

    private void unregisterUsbAttachmentMonitor(Context context, BroadcastReceiver usbAttachmentReceiver) {
        // unregisterReceiver throws when the receiver is not registered; swallowing the exception
        // makes the first register and a repeated release harmless.
        try {
            context.unregisterReceiver(usbAttachmentReceiver);
        } catch (Exception ignored) {
        }
    }

    /**
     * An empty device list posts nothing. Otherwise it posts detection started, handles each
     * vendor-matching device (each one replacing connectionCallback), and posts a failed
     * "Unsupported device attached" status if none matched.
     */
    private void detectAlreadyAttachedDevices(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        boolean isDetected = false;

        if (deviceList.size() > 0) {
            postOnDetectionStarted();

            for (UsbDevice device : deviceList.values()) {
                if (isSupportedUsbDevice(device)) {
                    isDetected = true;
                    LogUtils.write(TAG, "USB device was already attached");
                    handleUsbDeviceAttached(device);
                }
            }

            if (!isDetected) {
                postDeviceStatusOnUiThread(statusHandler, false, "Unsupported device attached");
            }
        }
    }

    // Supported readers are recognised by their USB vendor id
    private boolean isSupportedUsbDevice(UsbDevice usbDevice) {
        // A null device, such as one from a broadcast without the device extra, counts as
        // unsupported.
        return usbDevice != null && 9969 == usbDevice.getVendorId();
    }

    /**
     * True when the link was opened during detection but no model manager took it over, so release
     * has to close the link itself.
     */
    private boolean isConnectedWithoutDeviceManager() {
        return currentDeviceManager == null && communicationManager.isConnected();
    }

    /**
     * Returns UNKNOWN when the product name is empty or matches no entry. The match ignores case
     * because both sides are upper-cased: a name of "Mob85 reader" becomes "MOB85 READER", which
     * contains "MOB85", giving MOBY8500.
     */
    private DeviceType detectDeviceTypeFromProductName(UsbDevice usbDevice) {
        DeviceType detectedDeviceType = DeviceType.UNKNOWN;
        String productName = "";

        // getProductName exists only from API 21. On older versions the name stays empty and the
        // type falls back to the version read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            productName = usbDevice.getProductName();
        }

        if (null != usbDevice && !TextUtils.isEmpty(productName)) {
            productName = productName.toUpperCase();
            LogUtils.write(TAG, "UsbDevice::productName::" + productName);

            for (Map.Entry<DeviceType, String[]> entry : deviceProductNames.entrySet()) {
                String[] productNames = entry.getValue();

                for (String name : productNames) {
                    if (productName.contains(name.toUpperCase())) {
                        detectedDeviceType = entry.getKey();
                        LogUtils.write(TAG, "Detected DeviceType::" + detectedDeviceType);
                        break;
                    }
                }
            }
        }

        return detectedDeviceType;
    }

    private void handleUsbDeviceAttached(UsbDevice usbDevice) {
        // The Device starts with an UNKNOWN type, and the callback created next keeps this same
        // Device for the version read.
        Device device = Device.newUsbDeviceInstance(DeviceType.UNKNOWN, usbDevice);
        DeviceType usbDeviceType = detectDeviceTypeFromProductName(usbDevice);
        connectionCallback = new InternalUSBConnectionCallback(device);

        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        boolean hasPermission = usbManager.hasPermission(usbDevice);

        long delay = 0;

        // Only a device that already has permission waits connectionDelay; otherwise the delay
        // stays 0.
        if (hasPermission) {
            LogUtils.write(TAG, "Delayed connection for " + connectionDelay + "ms");
            delay = connectionDelay;
        } else {
            LogUtils.write(TAG, "USB permission should be granted by user");
        }

        // The connection waits on the main looper, so the delay blocks no thread. Release drops it
        // if it has not run yet.
        connectionHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // An unknown product name sends the device down the slower path: open the link,
                // then read the version in the callbacks below.
                if (usbDeviceType == DeviceType.UNKNOWN) {
                    determineDeviceType(device);
                } else {
                    LogUtils.write(TAG, "Detected device type from UsbDevice");
                    // Cleared before the preferred check, so detection ends whether or not the
                    // model is accepted.
                    isDetectionInProgress = false;

                    if (preferredDeviceTypes.contains(usbDeviceType)) {
                        // Must come before the next line, which initializes currentDeviceManager
                        // with the same context and statusHandler so the model manager takes over
                        // status reporting.
                        updateDeviceManager(device, usbDeviceType);
                        currentDeviceManager.initialize(context, statusHandler);
                    } else {
                        communicationManager.close("Non-preferred device attached", connectionCallback);
                        postOnDetectionStopped();
                    }
                }
            }
        }, delay);
    }

    @Override
    public boolean isCommunicationTypeSupportedByPreferredDevices() {
        // Returns false at the first preferred type not in supportedDeviceTypes. An empty
        // preferred list returns true; [RP750x, MOBY3000] also returns true.
        for (DeviceType value : preferredDeviceTypes) {
            if (!supportedDeviceTypes.contains(value)) {
                return false;
            }
        }

        return true;
    }

    protected void determineDeviceType(Device device) {
        // The result arrives on connectionCallback, whose onOpenSuccess sends ReadVersion.
        DeviceConnectionInfo info = new DeviceConnectionInfo(device, null);
        communicationManager.open(info, new USBForcedUserModeConnectionBehavior(), connectionCallback);
    }

    @Override
    public boolean initialize(@NonNull Context context, @NonNull DeviceStatusHandler statusHandler) {
        // The context is stored before the base initialize runs. The receiver is registered and
        // the existing devices are scanned whatever the base returns, and that result is what this
        // method returns.
        this.context = context;
        boolean initResult = super.initialize(context, statusHandler);
        registerUsbAttachmentMonitor(this.context, usbAttachmentReceiver);
        detectAlreadyAttachedDevices(this.context);
        return initResult;
    }

    /**
     * Calibration, noDelay, timeout and JSON arguments are ignored here and in the overloads
     * below; each one ends in the two-argument initialize.
     */
    @Override
    public boolean initialize(@NonNull Context context, @NonNull DeviceStatusHandler statusHandler, @NonNull CalibrationParameters calibrationParams) {
        return initialize(context, statusHandler);
    }

    @Override
    public boolean initialize(@NonNull Context context, boolean noDelay, @NonNull DeviceStatusHandler statusHandler) {
        return initialize(context, statusHandler);
    }

    @Override
    public boolean initialize(@NonNull Context context, boolean noDelay, int connectionTimeout, @NonNull DeviceStatusHandler statusHandler) {
        return initialize(context, statusHandler);
    }

    @Override
    public boolean initialize(@NonNull Context context, boolean noDelay, int connectionTimeout, @NonNull String jsonFile, @NonNull DeviceStatusHandler statusHandler) throws IOException {
        return initialize(context, statusHandler);
    }

    @Override
    public boolean initialize(@NonNull Context context, boolean noDelay, int connectionTimeout, @NonNull String jsonFile, boolean autoJsonProvisioning, @NonNull DeviceStatusHandler statusHandler) throws IOException {
        return initialize(context, statusHandler);
    }

    @Override
    public boolean initialize(@NonNull Context context, @NonNull Boolean noDelay, @NonNull DeviceStatusHandler statusHandler, @NonNull LedPairingCallback ledPairingCallback) {
        // The pairing callback hears notSupported before initialization starts.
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
        // The callback is cleared, the receiver removed and a delayed connection dropped first, so
        // an attach during release starts no new detection.
        connectionCallback = null;
        unregisterUsbAttachmentMonitor(context, usbAttachmentReceiver);
        connectionHandler.removeCallbacksAndMessages(null);

        // Applies when detection opened the link but no model manager took it; the link is closed
        // here without a callback. Otherwise closing is left to super.release.
        if (isConnectedWithoutDeviceManager()) {
            LogUtils.write(TAG, "Closing device because currentDeviceManager is null");
            communicationManager.close(null, null);
        }

        return super.release();
    }

    @Override
    public void release(@NonNull final ReleaseHandler releaseHandler) {
        connectionCallback = null;
        unregisterUsbAttachmentMonitor(context, usbAttachmentReceiver);
        connectionHandler.removeCallbacksAndMessages(null);

        // Same clean-up as release(). When a link must be closed, the base release and the
        // releaseHandler run only from onClose, after the close; the open callbacks do nothing.
        if (isConnectedWithoutDeviceManager()) {
            LogUtils.write(TAG, "Closing device because currentDeviceManager is null");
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
                    USBAutoDetectDeviceManager.super.release(releaseHandler);
                }
            });
        } else {
            super.release(releaseHandler);
        }
    }

    @Override
    public void getAlreadyPairedDevices(Context context, @NonNull String name, @NonNull DeviceResponseHandler handler) {
        // USB detection keeps no pairing list, so the handler always receives a not-supported
        // error.
        sendCommandNotSupportedError(Command.alreadyPairedDevices, handler);
    }

    /**
     * Handles the link opened by determineDeviceType; open and close failures post a failed status
     * carrying the given text.
     */
    private class InternalUSBConnectionCallback implements ConnectionCallback {
        private Device device;

        public InternalUSBConnectionCallback(Device device) {
            this.device = device;
        }

        @Override
        public void onOpenSuccess() {
            LogUtils.write(TAG, "InternalUSBConnectionCallback::onOpenSuccess");
            LogUtils.write(TAG, "Sending ReadVersion command");
            String getVersionCommand = LandiCommandHelper.getReadVersionCommand();
            // ReadVersion is sent with 10000 as its timeout; the reply goes to a command callback
            // that holds the same Device.
            communicationManager.execute(Command.ReadVersion, getVersionCommand, 10000, new InternalCommandCallback(device));
        }

        @Override
        public void onOpenError(DeviceStatus errorCode) {
            LogUtils.write(TAG, "InternalUSBConnectionCallback::onOpenError");
            postDeviceStatusOnUiThread(statusHandler, false, errorCode.toString());
        }

        @Override
        public void onClose(String errorMessage) {
            LogUtils.write(TAG, "InternalUSBConnectionCallback::onClose");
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
            // The reader version is parsed with this manager's own getType(); a null info closes
            // the link below.
            ReaderVersionInfo info = (ReaderVersionInfo)
                    LandiResponseParser.parseReaderVersion(response, getType()).get(Parameter.ReaderVersionInfo);

            if (info != null) {
                String hardwareType = info.getHardwareType();
                DeviceType detectedDeviceType = DeviceType.getDeviceType(hardwareType);
                LogUtils.write(TAG, "Detected DeviceType::" +
                        detectedDeviceType + "::HardwareType::" + hardwareType);

                // For example, a hardware type that maps to RP45BT with an empty Bluetooth address
                // becomes RP45USB, so a preferred list holding only RP45BT rejects that unit.
                if (detectedDeviceType != DeviceType.UNKNOWN) {
                    // An RP45 without a Bluetooth address is the USB-only model
                    if (detectedDeviceType == DeviceType.RP45BT && TextUtils.isEmpty(info.getBluetoothMacAddress())) {
                        detectedDeviceType = DeviceType.RP45USB;
                    }

                    // Cleared only when the type is known; an unknown type or a missing info
                    // closes the link and leaves this flag set.
                    isDetectionInProgress = false;

                    if (preferredDeviceTypes.contains(detectedDeviceType)) {
                        updateDeviceManager(device, detectedDeviceType);
                        postDeviceStatusOnUiThread(statusHandler, true, null);
                    } else {
                        communicationManager.close("Non-preferred device attached", connectionCallback);
                    }
                } else {
                    communicationManager.close("Unknown device attached", connectionCallback);
                }
            } else {
                communicationManager.close("Unable to determine type of device attached", connectionCallback);
            }
        }

        @Override
        public void onError(Command command, ErrorCode errorCode, String errorMessage, byte[] errorResponse) {
            LogUtils.write(TAG, "InternalCommandCallback::onError::code" + errorCode + "::message::" + errorMessage);
            // Errors post a failed status, timeouts close the link. Suspensions below are only logged.
            postDeviceStatusOnUiThread(statusHandler, false, errorMessage);
        }

        @Override
        public void onCommandSent(Command command, String message) {
            LogUtils.write(TAG, "InternalCommandCallback::onCommandSent");
        }

        @Override
        public void onProgress(Command command, ProgressMessage message, String additionalInfo) {
            LogUtils.write(TAG, "InternalCommandCallback::onProgress::message" + message);
        }

        @Override
        public void onCommandTimeout(Command command, String message) {
            LogUtils.write(TAG, "InternalCommandCallback::onCommandTimeout");
            communicationManager.close("Timed out reading version of device attached", connectionCallback);
        }

        @Override
        public void onSuspended(Command command) {
            LogUtils.write(TAG, "InternalCommandCallback::onSuspended");
        }
    }

    /**
     * Attach of a vendor-matching device posts detection started and runs the same path as the
     * startup scan. Detach only posts detection stopped; it neither closes the link nor releases
     * the current manager. Other actions do nothing.
     */
    private final class UsbAttachmentReceiver extends BroadcastReceiver {
        private UsbAttachmentReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

            switch (action) {
                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    LogUtils.write(TAG, "USB device is attached");

                    // Devices of other vendors are left alone.
                    if (isSupportedUsbDevice(device)) {
                        postOnDetectionStarted();
                        handleUsbDeviceAttached(device);
                    }

                    break;
                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    LogUtils.write(TAG, "USB device is detached");

                    if (isSupportedUsbDevice(device)) {
                        postOnDetectionStopped();
                    }

                    break;
            }
        }
    }
}
