/*
 * Holds the state every link shares, which is the activated Device, a rebooting flag, the adapter
 * and the Context, and leaves opening, closing, sending and status to a subclass. The adapter must
 * be set before setContext for it to receive the context, because setting it afterwards does not
 * pass on the stored one. The defaults for the optional operations answer their callbacks at once,
 * on the caller's thread, and a null callback or listener there throws NullPointerException.
 */
package com.valnetia.roamreaderunifiedapi.communicationmanager;

import android.content.Context;

import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommandCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommunicationAdapter;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.constants.CalibrationResult;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;

/**
 * The link a device manager sends its commands through. A subclass opens and closes the link and
 * runs commands; the operations only some readers have (firmware update, remote key injection,
 * audio-jack calibration, cancelling) answer here as not available.
 */
public abstract class BaseCommunicationManager {

    /**
     * Shared message for every default that reports an operation as unavailable.
     */
    private static final String NOT_SUPPORTED = "Not supported by this communication manager";

    /**
     * Stays null until setActivatedDevice is called, and nothing in this class clears it when the
     * link closes, so getActiveCommunicationType relies on isConnected to hide a stale device.
     */
    private Device activatedDevice;
    /**
     * Only stored here: callers set it and read it back, and no method of this class acts on it.
     */
    private boolean rebooting;
    private CommunicationAdapter communicationAdapter;
    /**
     * The context handed over by the device manager's initialize, kept for building the links.
     */
    protected Context context;

    public abstract String getApiVersion();

    /**
     * Opens the link asynchronously; the callback then gets onOpenSuccess or onOpenError, and
     * onClose when the open link is lost.
     */
    public abstract void open(DeviceConnectionInfo connectionInfo, ConnectionBehavior behavior, ConnectionCallback callback);

    /**
     * Closes the link; a non-null callback gets onClose with the message.
     */
    public abstract void close(String message, ConnectionCallback callback);

    /**
     * Sends the command's data, given as hex (null or empty when the command has none), and waits
     * up to the timeout for the reader's answer: milliseconds as RuaCommand passes them, unless the
     * manager says otherwise.
     */
    public abstract void execute(Command command, String data, int timeout, CommandCallback callback);

    public abstract boolean isConnected();

    public abstract DeviceStatus getDeviceStatus();

    /**
     * @return true if the command waiting for the reader is being cancelled
     */
    public boolean cancelExecute() {
        // Default for links that cannot cancel: returns false, meaning no cancellation is under
        // way.
        return false;
    }

    /**
     * Does nothing by default; cancelFirmwareUpdate and stopCalibration below are likewise empty.
     */
    public void cancelOpen() {
    }

    public void cancelFirmwareUpdate() {
    }

    public void updateFirmware(String filePath, Integer maxMissedPingResponses, CommandCallback callback, ConnectionCallback connectionCallback) {
        // Fails at once through the callback with NOT_SUPPORTED_BY_READER and null response data,
        // so a CommandCallback must accept a null byte array in onError.
        callback.onError(Command.UpdateFirmware, ErrorCode.NOT_SUPPORTED_BY_READER, NOT_SUPPORTED, null);
    }

    public void triggerRki(String deviceGroupName, CommandCallback callback) {
        // Fails immediately just as updateFirmware does, but tagged with Command.TriggerRki so the
        // callback can tell which request failed.
        callback.onError(Command.TriggerRki, ErrorCode.NOT_SUPPORTED_BY_READER, NOT_SUPPORTED, null);
    }

    public void startCalibration(CalibrationListener listener) {
        // Answers at once with Ignored and null parameters, so a CalibrationListener must handle
        // null parameters.
        listener.onComplete(CalibrationResult.Ignored, null);
    }

    public void stopCalibration() {
    }

    /**
     * @return the connection type of the activated device while the link is open, else null
     */
    public CommunicationType getActiveCommunicationType() {
        // Both checks are needed. The activated device outlives the link, so without isConnected a
        // closed link would still report its old type, and without the null check an open link
        // with no device set would throw.
        if (isConnected() && activatedDevice != null) {
            return activatedDevice.getConnectionType();
        }
        return null;
    }

    public Device getActivatedDevice() {
        return activatedDevice;
    }

    public void setActivatedDevice(Device device) {
        activatedDevice = device;
    }

    public boolean isRebooting() {
        return rebooting;
    }

    public void setRebooting(boolean rebooting) {
        this.rebooting = rebooting;
    }

    public CommunicationAdapter getCommunicationAdapter() {
        return communicationAdapter;
    }

    public void setCommunicationAdapter(CommunicationAdapter communicationAdapter) {
        this.communicationAdapter = communicationAdapter;
    }

    /**
     * Keeps the context and passes it on to the adapter, if there is one.
     */
    public void setContext(Context context) {
        // The context is kept even when no adapter is set yet, so subclasses can still reach it
        // through the protected field.
        this.context = context;
        if (communicationAdapter != null) {
            communicationAdapter.setContext(context);
        }
    }
}
