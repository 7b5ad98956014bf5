/*
 * Turns each configuration or transaction call into a RuaCommand built by LandiCommandHelper and
 * run through communicationManager; a ResponseCallback parses the reply with LandiResponseParser
 * and posts a Parameter map to the caller's handler. Some replies start further commands from that
 * callback: AID batches, JSON chunks, log and device info pages, and encrypted data status
 * queries. State shared across calls includes the DOL lists used for parsing, the last encrypted
 * data status and the cached version and capabilities. Scheduled reboots go through AlarmManager
 * and end in a search-and-reconnect retry loop, which needs the context stored by initialize.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valnetia.roamreaderunifiedapi.BaseDeviceManager;
import com.valnetia.roamreaderunifiedapi.ConfigurationManager;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.RoamReaderUnifiedAPI;
import com.valnetia.roamreaderunifiedapi.TransactionManager;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice;
import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.LedPairingCallback;
import com.valnetia.roamreaderunifiedapi.callback.ReleaseHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.callback.TurnOnDeviceCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommandCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.communicationmanager.RuaCommand;
import com.valnetia.roamreaderunifiedapi.constants.APDUResponseType;
import com.valnetia.roamreaderunifiedapi.constants.ApplicationSelectionOption;
import com.valnetia.roamreaderunifiedapi.constants.CardType;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.E2EEMode;
import com.valnetia.roamreaderunifiedapi.constants.E2EEParameter;
import com.valnetia.roamreaderunifiedapi.constants.EMVFormat;
import com.valnetia.roamreaderunifiedapi.constants.EncryptionType;
import com.valnetia.roamreaderunifiedapi.constants.EndPanEncryptionType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.FirmwareChecksumType;
import com.valnetia.roamreaderunifiedapi.constants.FirmwareComponentType;
import com.valnetia.roamreaderunifiedapi.constants.KeyUsage;
import com.valnetia.roamreaderunifiedapi.constants.LEDMode;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.MSRFormat;
import com.valnetia.roamreaderunifiedapi.constants.MacAlgorithm;
import com.valnetia.roamreaderunifiedapi.constants.PaddingType;
import com.valnetia.roamreaderunifiedapi.constants.PairingBluetoothMode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.PaymentInterface;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.constants.ResponseType;
import com.valnetia.roamreaderunifiedapi.constants.ScreenIndex;
import com.valnetia.roamreaderunifiedapi.constants.SmartCardType;
import com.valnetia.roamreaderunifiedapi.constants.VasMode;
import com.valnetia.roamreaderunifiedapi.constants.VasResponseCode;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.BaseTrackData;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;
import com.valnetia.roamreaderunifiedapi.data.EncryptedDataStatusResponse;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;
import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfo;
import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfoExt;
import com.valnetia.roamreaderunifiedapi.data.RebootTime;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiCommunicationAdapter;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.behaviors.AJConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;
import com.valnetia.roamreaderunifiedapi.utils.HexUtils;
import com.valnetia.roamreaderunifiedapi.utils.LandiCommandHelper;
import com.valnetia.roamreaderunifiedapi.utils.LandiResponseParser;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;
import com.valnetia.roamreaderunifiedapi.utils.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses answer the supports queries. supportsNFC gates the contactless calls and supportsRKI
 * the key injection calls; when the answer is false, those calls post a not-supported error and
 * send nothing. Both manager getters return this instance, so configuration and transaction calls
 * share every field below.
 */
public abstract class LandiReader extends BaseDeviceManager implements ConfigurationManager, TransactionManager {

    static final String TAG = LandiReader.class.getSimpleName();
    /**
     * Listens for wired headset plug broadcasts. Both plug and unplug events update
     * headsetPlugged, and a plug event also opens the audio-jack link when the manager is
     * initialized.
     */
    protected final HeadsetPlugReceiver mHeadsetPlugStateReceiver = new HeadsetPlugReceiver();
    /**
     * Timeout given to nearly every RuaCommand built here. setCommandTimeout changes it only for
     * commands created afterwards, and waitForCardRemoval passes its own timer instead.
     */
    protected int mTimeout = 10;
    /**
     * Expected tag lists used to parse transaction replies. Each one stays null until a non-empty
     * list is set, and an empty list leaves the previous one in place. magstripeDOL is only sent
     * to the reader; the other five are passed to the EMV response parser on every transaction
     * reply.
     */
    protected List<Parameter> amountDOL, responseDOL, onlineDOL, magstripeDOL, contactlessResponseDOL,
            contactlessOnlineDOL;
    /**
     * Application context, stored by the first initialize only. Reboot scheduling, the alarm
     * PendingIntents, the headset check and the volume helper all read it.
     */
    protected Context context;
    /**
     * Connection callback shared by closeDevice and by opens started from a headset plug; its
     * onClose finishes a release.
     */
    protected LandiConnectionCallback landiConnectionCallback = new LandiConnectionCallback();
    /**
     * Receives connect and disconnect events. release sets it to null, and close notices then go
     * to internalStatusHandler instead.
     */
    protected DeviceStatusHandler currentDeviceStatusHandler;
    /**
     * canCallCancelWait becomes true when a waiting command starts or the reader reports it is
     * waiting for the card again. Any success, error or timeout sets it back to false, and so does
     * detection progress.
     */
    protected boolean isRegisteredForHeadsetPlugStateUpdates, canCallCancelWait;
    /**
     * Last known KSN and encrypted track. Transaction replies that carry no encryption data of
     * their own reuse it; EMVStartTransaction and release clear it.
     */
    private EncryptedDataStatusResponse encryptedDataStatus;
    /**
     * RP350x only: the raw start-transaction reply held back while its single AID is offered to
     * the app as a list, and the AID it belongs to. EMVFinalApplicationSelection replays the reply
     * when the app selects that AID.
     */
    private byte[] pendingResponseData = null;
    private String pendingAid;
    /**
     * Set while a known AID chosen automatically is being selected. The selection's reply is then
     * relabeled as EMVStartTransaction, and its CommandSent progress is skipped.
     */
    private boolean awaitingStartTransaction;
    /**
     * AIDs the RP350x path selects without asking the app. Only the AID strings are compared.
     */
    private static final Set<ApplicationIdentifier> KNOWN_AIDS = new HashSet<>();
    /**
     * AIDs still to be submitted; nextAidBatch takes them five at a time.
     */
    private List<ApplicationIdentifier> pendingAids;
    /**
     * Callback for turnOnDeviceViaAudioJack. It is used once and cleared after its first status.
     */
    private TurnOnDeviceCallback turnOnDeviceCallback;
    /**
     * Headset plug state. It decides whether a close message is forwarded, and activating a
     * Bluetooth device resets it to false.
     */
    private boolean headsetPlugged;
    /**
     * Handler saved by release so the close that follows still has a handler to notify; it is used
     * once.
     */
    private DeviceStatusHandler internalStatusHandler;
    /**
     * Parsed version map and capabilities map. While set, they answer readVersion and
     * getDeviceCapabilities with no reader round trip. Every device status post, release, and a
     * reply that fails validation clear them.
     */
    private EnumMap cachedReaderVersion;
    private EnumMap cachedCapabilities;
    /**
     * Passed into DeviceConnectionInfo whenever an audio-jack connection is opened; it may be
     * null.
     */
    protected CalibrationParameters calibrationParams;
    /**
     * VirtualTrackData of the last magnetic card reply. It is reset to an empty string on open
     * success, on timeout and on error.
     */
    protected String mOnGuardEncryptedPan;
    protected Command mConfigureDolCommand;
    protected DeviceResponseHandler mConfigureDolHandler;
    /**
     * While true, GetFirmwareVersion posts no CommandSent progress; code in the same package can
     * set it.
     */
    boolean suppressCommandSentProgress;
    /**
     * The reboot times that currently have alarms. The list is emptied when a new schedule
     * replaces it.
     */
    private List<RebootTime> scheduledReboots;
    /**
     * Receiver for the reboot action. Each scheduleReboots unregisters the previous receiver
     * before registering a new one.
     */
    private BroadcastReceiver rebootReceiver;

    /**
     * Set by release(ReleaseHandler). It is called once, when the connection reports closed, and
     * then cleared.
     */
    private ReleaseHandler releaseHandler;
    /**
     * True after communicationManager accepts a cancel. The one cancel-failed error that may
     * follow is then ignored.
     */
    private boolean cancelWaitPending;

    /**
     * Collects log pages across repeated RetrieveLog commands until the reader reports that none
     * remain; it is emptied after the final post.
     */
    private final StringBuilder deviceLogsBuffer = new StringBuilder();

    /**
     * Collects device info pages across repeated ReadDeviceInfo commands. It is emptied after the
     * final post, on timeout and on error.
     */
    private final StringBuilder deviceInfoBuffer = new StringBuilder();

    static {
        // Priority and label are null because findKnownAid compares only the AID strings.
        KNOWN_AIDS.add(new ApplicationIdentifier("A0000001524010", null, null));
        KNOWN_AIDS.add(new ApplicationIdentifier("A0000000042203", null, null));
        KNOWN_AIDS.add(new ApplicationIdentifier("A0000000980840", null, null));
    }

    /**
     * When false, the contactless transaction options, the contactless DOL commands and enable or
     * disable contactless each post a not-supported error without contacting the reader.
     */
    protected abstract boolean supportsNFC();

    protected abstract boolean supportsAudioJackInterface();

    protected abstract boolean supportsUSBInterface();

    protected abstract boolean supportsBluetoothInterface();

    /**
     * When false, key mapping info, certificate files version, enable RKI mode and trigger RKI
     * each post a not-supported error instead of sending anything.
     */
    protected abstract boolean supportsRKI();

    /**
     * Connection type of the activated device, or AudioJack when no device is activated. onError
     * and onClose branch on this value.
     */
    protected CommunicationType getActivatedDeviceCommunicationType() {
        if (communicationManager.getActivatedDevice() != null) {
            return communicationManager.getActivatedDevice().getConnectionType();
        }
        return CommunicationType.AudioJack;
    }

    /**
     * This method stores the calibration parameters and initializes the manager.
     *
     * @param context               The application context
     * @param deviceStatusHandler   Callback to receive device events
     * @param calibrationParameters The calibration parameters
     * @return true if the initialization was successful and false otw
     */
    @Override
    public boolean initialize(@NonNull final Context context, @NonNull final DeviceStatusHandler deviceStatusHandler,
                              @NonNull final CalibrationParameters calibrationParameters) {
        // Calibration is kept for later audio-jack opens; the rest is the two-argument initialize.
        this.calibrationParams = calibrationParameters;
        return initialize(context, deviceStatusHandler);
    }

    /**
     * Stores the application context only the first time, so later calls with another context keep
     * the original. The base class then initializes with the context as passed.
     */
    @Override
    public boolean initialize(@NonNull final Context context, @NonNull final DeviceStatusHandler deviceStatusHandler) {
        if (this.context == null) {
            this.context = context.getApplicationContext();
        }
        return super.initialize(context);
    }

    /**
     * noDelay is ignored, and the call falls through to the two-argument initialize.
     */
    @Override
    public boolean initialize(@NonNull final Context context, final boolean noDelay, @NonNull final DeviceStatusHandler deviceStatusHandler) {
        return initialize(context, deviceStatusHandler);
    }

    /**
     * noDelay and connectionTimeout are ignored, and the call falls through to the two-argument
     * initialize.
     */
    @Override
    public boolean initialize(@NonNull final Context context, final boolean noDelay, final int connectionTimeout, @NonNull final DeviceStatusHandler deviceStatusHandler) {
        return initialize(context, deviceStatusHandler);
    }

    /**
     * The context is stored before configureReboots because scheduleReboots reads it for
     * AlarmManager and for receiver registration. DOLs and reboot times come from the JSON before
     * any connection, so the first transaction reply is already parsed with them.
     */
    @Override
    public boolean initialize(@NonNull final Context context, final boolean noDelay, final int timeout, @NonNull final String jsonString, @NonNull final DeviceStatusHandler deviceStatusHandler) throws IOException {
        if (this.context == null) {
            this.context = context.getApplicationContext();
        }
        setExpectedDOLs(jsonString);
        configureReboots(jsonString);
        return initialize(context, deviceStatusHandler);
    }

    /**
     * Stores the context for the same reason as the overload it calls. It then wraps the caller's
     * handler in a FirmwareCheckStatusHandler that receives the JSON text and the
     * autoJsonProvisioning flag.
     */
    @Override
    public boolean initialize(@NonNull final Context context, final boolean noDelay, final int timeout, @NonNull final String jsonString, final boolean autoJsonProvisioning, @NonNull final DeviceStatusHandler deviceStatusHandler) throws IOException {
        if (this.context == null) {
            this.context = context.getApplicationContext();
        }
        return initialize(context, noDelay, timeout, jsonString, new FirmwareCheckStatusHandler(this, autoJsonProvisioning, jsonString, deviceStatusHandler));
    }

    /**
     * Each list comes from the named array under dols. A missing name yields an empty list, which
     * the setter skips, so the earlier list for that DOL survives. Example: a JSON with only
     * Amount and Online arrays updates those two lists and leaves the other four as they were.
     */
    protected void setExpectedDOLs(String jsonString) {
        setExpectedAmountDOL(parseDolList(jsonString, "Amount"));
        setExpectedContactlessOnlineDOL(parseDolList(jsonString, "ContactlessOnline"));
        setExpectedContactlessResponseDOL(parseDolList(jsonString, "ContactlessResponse"));
        setExpectedResponseDOL(parseDolList(jsonString, "Response"));
        setExpectedOnlineDOL(parseDolList(jsonString, "Online"));
        setExpectedMagStripeDOL(parseDolList(jsonString, "Magstripe"));
    }

    /**
     * Reads schedule_reboots as an array of hour:minute strings, each trimmed and split on the
     * colon. Example: " 2:30" becomes hour 2, minute 30. A missing key, or text that is not JSON
     * at all, lands in the JSONException branch and is only logged.
     */
    protected void configureReboots(String jsonString) {
        final List<RebootTime> rebootTimes = new ArrayList<>();

        try {
            final JSONObject json = new JSONObject(jsonString);
            final JSONArray timeArray = json.getJSONArray("schedule_reboots");

            for (int i = 0; i < timeArray.length(); i++) {
                final String timeStr = timeArray.getString(i).trim();
                final String[] timeParts = timeStr.split(":");
                final int hour = Integer.parseInt(timeParts[0]);
                final int minute = Integer.parseInt(timeParts[1]);
                rebootTimes.add(new RebootTime(hour, minute));
            }
        } catch (final JSONException e) {
            LogUtils.write(TAG, "schedule_reboots key is not found in JSON");
        }

        // Both a missing key and an empty array fall back to a single reboot at 04:00.
        if (rebootTimes.isEmpty()) {
            LogUtils.write(TAG, "No scheduled reboots found, adding default 4 AM reboot");
            rebootTimes.add(new RebootTime(4, 0)); // 4:00 AM
        }

        // Replaces any previously scheduled reboots with this list.
        scheduleReboots(rebootTimes);
    }

    @Override
    public boolean initialize(@NonNull final Context context, @NonNull final Boolean noDelay, @NonNull final DeviceStatusHandler deviceStatusHandler, @NonNull final LedPairingCallback ledPairingCallback) {
        // LED pairing is reported as not supported before the ordinary initialize runs. The JSON
        // overload below does the same.
        ledPairingCallback.notSupported();
        return initialize(context, noDelay, deviceStatusHandler);
    }

    @Override
    public boolean initialize(@NonNull final Context context, @NonNull final Boolean noDelay, final int timeout, @NonNull final String jsonString, @NonNull final DeviceStatusHandler deviceStatusHandler, @NonNull final LedPairingCallback ledPairingCallback) throws IOException {
        ledPairingCallback.notSupported();
        return initialize(context, noDelay, timeout, jsonString, deviceStatusHandler);
    }

    /**
     * This method closes the connection and releases the manager.
     *
     * @return true if the release was successful and false otw
     */
    @Override
    public boolean release() {
        // Order matters here. The handler is copied to internalStatusHandler before it is cleared,
        // so onClose, reached through closeDevice with a null message, reports the disconnect to
        // it without starting an audio-jack reinitialize.
        internalStatusHandler = currentDeviceStatusHandler;
        LogUtils.write(TAG, "release::setting status handler to null");
        currentDeviceStatusHandler = null;
        closeDevice(null);
        // Session state is dropped so a later initialize starts with no calibration, no encrypted
        // data status and no cached version or capabilities.
        calibrationParams = null;
        encryptedDataStatus = null;
        clearCachedResponses();
        return super.release();
    }

    /**
     * This method closes the connection and releases the manager.
     *
     * @param releaseHandler Callback notified once the release is done
     */
    @Override
    public void release(@NonNull ReleaseHandler releaseHandler) {
        // The handler must be stored before release() runs, because the close callback started
        // inside it is what calls notifyReleaseHandler.
        this.releaseHandler = releaseHandler;
        release();
    }

    @Override
    public ConfigurationManager getConfigurationManager() {
        return this;
    }

    @Override
    public TransactionManager getTransactionManager() {
        return this;
    }

    @Override
    public void requestPairing(final AudioJackPairingListener listener) {
        // Audio-jack pairing is not offered. Both pairing requests answer onPairNotSupported, and
        // confirmPairing and cancelSearch do nothing.
        listener.onPairNotSupported();
    }

    @Override
    public void requestPairing(@NonNull final AudioJackPairingListenerWithDevice listener) {
        listener.onPairNotSupported();
    }

    @Override
    public void confirmPairing(@NonNull final Boolean isMatching) {

    }

    @Override
    public void cancelSearch() {

    }

    @Override
    public boolean isReady() {
        // Ready only while the manager reports OPEN_DEVICE_SUCCESS; any other status, including an
        // open still in progress, counts as not ready.
        return communicationManager.getDeviceStatus() == DeviceStatus.OPEN_DEVICE_SUCCESS;
    }

    @Override
    public void registerDeviceStatusHandler(@NonNull final DeviceStatusHandler statusHandler) {
        this.currentDeviceStatusHandler = statusHandler;
    }

    @Override
    public void updateFirmware(@NonNull final String file_path, @NonNull final DeviceResponseHandler responseHandler) {
        // Both firmware update overloads end in a not-supported error; retryCount is 0 here.
        updateFirmware(file_path, 0, responseHandler);
    }

    @Override
    public void updateFirmware(@NonNull final String file_path, @NonNull final Integer retryCount, @NonNull final DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.UpdateFirmware, responseHandler);
    }

    @Override
    public void getBatteryStatus(@NonNull final DeviceResponseHandler deviceResponseHandler) {
        // The reply goes to the BatteryInfo case of ResponseCallback, which caps the level at 100.
        new RuaCommand(Command.BatteryInfo, LandiCommandHelper.getBatteryStatusCommand(), mTimeout).execute(communicationManager, new ResponseCallback(deviceResponseHandler));
    }

    @Override
    public void getBatteryLevelWithChargingStatus(@NonNull DeviceResponseHandler deviceResponseHandler) {
        // A reply value of 255 is reported as charging with level -1; other values are capped at
        // 100.
        new RuaCommand(Command.BatteryInfoWithChargingStatus, LandiCommandHelper.getBatteryLevelWithChargingStatusCommand(), mTimeout).execute(communicationManager, new ResponseCallback(deviceResponseHandler));
    }

    @Override
    public void getDeviceStatistics(@NonNull final DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.DeviceStatistics, deviceResponseHandler);
    }

    @Override
    public void enableFirmwareUpdateMode(@NonNull final DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.EnableFirmwareUpdateMode, deviceResponseHandler);
    }

    @Override
    public void startCalibration(@NonNull final Context context, @NonNull final CalibrationListener calibrationListener) {
        // A LandiCommunicationAdapter is created and given this context only when none is set yet.
        // An adapter that already exists keeps its own context.
        if (communicationManager.getCommunicationAdapter() == null) {
            final LandiCommunicationAdapter communicationAdapter = new LandiCommunicationAdapter();
            communicationManager.setCommunicationAdapter(communicationAdapter);
            communicationManager.getCommunicationAdapter().setContext(context);
        }
        communicationManager.startCalibration(calibrationListener);
    }

    @Override
    public void stopCalibration(@NonNull final Context context) {
        communicationManager.stopCalibration();
    }

    @Override
    public CommunicationType getActiveCommunicationType() {
        return communicationManager.getActiveCommunicationType();
    }

    @Override
    public void turnOnDeviceViaAudioJack(@NonNull final Context context, @NonNull final TurnOnDeviceCallback turnOnDeviceCallback) {
        this.turnOnDeviceCallback = turnOnDeviceCallback;
        // The callback is stored first because every branch below reports through
        // postTurnOnDeviceStatusOnUiThread, which reads the callback and then clears it.
        final DeviceType deviceType = getType();
        // If the reader is NOT RP450c, send notSupported
        if (DeviceType.RP450c != deviceType) {
            postTurnOnDeviceStatusOnUiThread(false, false, null);
            // If the reader is RP450c AND NO headphones are plugged, report a failure
        } else if (!isWiredHeadsetConnected(context)) {
            postTurnOnDeviceStatusOnUiThread(true, false, "No audiojack device detected");
        } else {
            // For an RP450c with a headset plugged in, the audio-jack device is activated before
            // the open. Success or failure reaches the stored callback through
            // TurnOnDeviceConnectionCallback.
            final Device audioJackDevice = Device.newAudioJackDeviceInstance(getType());
            activateDevice(audioJackDevice);
            final DeviceConnectionInfo deviceConnectionInfo = new DeviceConnectionInfo(audioJackDevice, calibrationParams);
            // Uses the base class's one-argument initialize, so no status handler and no DOL setup
            // take part.
            initialize(context);
            openDevice(deviceConnectionInfo, new AJConnectionBehavior(), new TurnOnDeviceConnectionCallback());
        }
    }

    @Override
    public void stopInitialization() {
        communicationManager.cancelOpen();
    }

    @Override
    public void cancelFirmwareUpdate() {
        communicationManager.cancelFirmwareUpdate();
    }

    /**
     * This methods activates the provided connected reader. We consider an activated reader to be linked to an ongoing transaction.
     *
     * @param connectedDevice The connected reader to activate
     * @return True if the reader was activated, false otw
     */
    @Override
    public Boolean activateDevice(@NonNull final Device connectedDevice) {
        // Only Bluetooth activation touches headsetPlugged. Clearing it makes onClose stop
        // forwarding close messages until the next plug event. The result is always TRUE.
        LogUtils.write(TAG, "activateReader::" + connectedDevice);
        communicationManager.setActivatedDevice(connectedDevice);
        if (connectedDevice.getConnectionType() == CommunicationType.Bluetooth) {
            if (headsetPlugged) {
                headsetPlugged = false;
            }
        }
        return Boolean.TRUE;
    }

    @Override
    public List<Device> getAvailableDevices() {
        // No device list is kept here, so the result is always empty.
        return new ArrayList<>();
    }


    /**
     * This method makes the reader beep.
     */
    @Override
    public void generateBeep(@NonNull final DeviceResponseHandler deviceResponseHandler) {
        // Like most commands below, the reply goes to the default case of ResponseCallback, which
        // posts only Command and ResponseCode.
        new RuaCommand(Command.GenerateBeep, LandiCommandHelper.getGenerateBeepCommand(), mTimeout).execute(communicationManager, new ResponseCallback(deviceResponseHandler));
    }

    /**
     * This methods issues a command to clear the internally stored AID list.
     */
    @Override
    @Deprecated
    public void clearAIDSList(@NonNull final DeviceResponseHandler deviceResponseHandler) {
        new RuaCommand(Command.ClearAIDsList, LandiCommandHelper.getClearAIDsListCommand(), mTimeout).execute(communicationManager, new ResponseCallback(deviceResponseHandler));
    }

    /**
     * This method clears the list of RSA public keys stored in the reader
     *
     * @param deviceResponseHandler A {@link DeviceResponseHandler} which is invoked upon success or failure
     */
    @Override
    @Deprecated
    public void clearPublicKeys(@NonNull final
                                DeviceResponseHandler deviceResponseHandler) {
        new RuaCommand(Command.ClearPublicKeys, LandiCommandHelper.getClearPubliKeysCommand(), mTimeout).execute(communicationManager, new ResponseCallback(deviceResponseHandler));
    }

    /**
     * This methods issues a command to reset the connected reader.
     */
    @Override
    public void resetDevice(@NonNull final DeviceResponseHandler responseHandler) {
        // During a scheduled reboot, ResetDevice posts no CommandSent progress, because
        // onCommandSent checks isRebooting.
        new RuaCommand(Command.ResetDevice, LandiCommandHelper.getResetReaderCommand(), mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
    }

    @Override
    public void retrieveKSN(@NonNull final DeviceResponseHandler responseHandler) {
        // Without a key locator, the KSN at locator 1 is requested. The reply bytes come back as a
        // hex string under KSN.
        new RuaCommand(Command.RetrieveKSN, LandiCommandHelper.getRetrieveKSNCommand(1), mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
    }

    @Override
    public void retrieveKSN(@NonNull final Integer keyLocator, @NonNull final DeviceResponseHandler responseHandler) {
        new RuaCommand(Command.RetrieveKSN, LandiCommandHelper.getRetrieveKSNCommand(keyLocator), mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
    }

    /**
     * This method revokes a public key from a reader
     *
     * @param publicKey the RSA public key
     */
    @Override
    public void revokePublicKey(@NonNull final PublicKey publicKey, @NonNull final DeviceResponseHandler deviceResponseHandler) {
        new RuaCommand(Command.RevokePublicKey, LandiCommandHelper.getRevokePublicKeyCommand(publicKey), mTimeout).execute(communicationManager, new ResponseCallback(deviceResponseHandler));
    }

    @Override
    public void bluetoothPairing(@NonNull final PairingBluetoothMode pairingBluetoothMode, @Nullable final String password, @NonNull final DeviceResponseHandler deviceResponseHandler) {
        new RuaCommand(Command.BluetoothPairing, LandiCommandHelper.getBluetoothPairingCommand(pairingBluetoothMode, password), mTimeout).execute(communicationManager, new ResponseCallback(deviceResponseHandler));
    }

    @Override
    public void setCommandTimeout(@NonNull final Integer timeout) {
        // Commands already created keep the timeout they were built with; only later ones use the
        // new value.
        this.mTimeout = timeout;
    }

    /**
     * This method issues a SetAmountDOL command to the reader
     *
     * @param expectedAmountDOL the list of the expected parameters
     */
    @Override
    @Deprecated
    public void setAmountDOL(@NonNull final List<Parameter> expectedAmountDOL, @NonNull DeviceResponseHandler responseHandler) {
        // The setter stores the caller's list and removes KSN and EncryptedTrack from it in place,
        // so the command built from the same list omits them too. An empty list is still sent,
        // while the stored amountDOL keeps its old value.
        setExpectedAmountDOL(expectedAmountDOL);
        new RuaCommand(Command.ConfigureAmountDOLData, LandiCommandHelper.getConfigureDOLListCommand(Command.ConfigureAmountDOLData, expectedAmountDOL), mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
    }

    /**
     * This method issues a SetOnlineDOL command to the reader
     *
     * @param expectedOnlineDOL the list of the expected parameters
     */
    @Override
    @Deprecated
    public void setOnlineDOL(@NonNull final List<Parameter> expectedOnlineDOL, @NonNull DeviceResponseHandler responseHandler) {
        setExpectedOnlineDOL(expectedOnlineDOL);
        // The command is built from the onlineDOL field, not from the argument. After an empty
        // argument, it carries the list stored earlier.
        new RuaCommand(Command.ConfigureOnlineDOLData, LandiCommandHelper.getConfigureDOLListCommand(Command.ConfigureOnlineDOLData, onlineDOL), mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
    }

    /**
     * This method issues a SetResponseDOL command to the reader
     *
     * @param expectedResponseDOL the list of the expected parameters
     */
    @Override
    @Deprecated
    public void setResponseDOL(@NonNull final List<Parameter> expectedResponseDOL, @NonNull DeviceResponseHandler responseHandler) {
        setExpectedResponseDOL(expectedResponseDOL);
        // Same pattern as setOnlineDOL: the stored responseDOL is what gets sent.
        new RuaCommand(Command.ConfigureResponseDOLData, LandiCommandHelper.getConfigureDOLListCommand(Command.ConfigureResponseDOLData, responseDOL), mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
    }

    /**
     * This method issues a SetMagStripeDOL command to the reader
     *
     * @param expectedMagStripeDOL the list of the expected parameters
     */
    @Override
    @Deprecated
    public void setMagStripeDOL(@NonNull final List<Parameter> expectedMagStripeDOL, @NonNull DeviceResponseHandler responseHandler) {
        setExpectedMagStripeDOL(expectedMagStripeDOL);
        // The stored magstripeDOL is sent; that list is never used to parse replies.
        new RuaCommand(Command.ConfigureMagStripeDOL, LandiCommandHelper.getConfigureDOLListCommand(Command.ConfigureMagStripeDOL, magstripeDOL), mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
    }

    /**
     * This method issues a ConfigureUserInterfaceOptions command to the reader
     */
    @Override
    @Deprecated
    public void setUserInterfaceOptions(@NonNull DeviceResponseHandler responseHandler) {
        new RuaCommand(Command.ConfigureUserInterfaceOptions, LandiCommandHelper.getSetUserInterfaceOptionsCommand(), mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
    }

    /**
     * This method issues a setEnergySaverModeTime command to the reader
     *
     * @param energySaverModeTime time to enter the energy saver mode
     */
    @Override
    @Deprecated
    public void setEnergySaverModeTime(@NonNull final Integer energySaverModeTime, @NonNull DeviceResponseHandler responseHandler) {
        // The accepted range is 0 to 1800 inclusive. Outside it, for example 1801, an
        // InvalidParameters error is posted and nothing is sent.
        if (energySaverModeTime >= 0
                && energySaverModeTime <= 1800) {
            new RuaCommand(Command.EnergySaverModeTime, LandiCommandHelper.getEnergySaverModeTimeCommand(energySaverModeTime), mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
        } else {
            final EnumMap<Parameter, Object> data = new EnumMap<>(Parameter.class);
            data.put(Parameter.Command, Command.EnergySaverModeTime);
            data.put(Parameter.ResponseCode, ResponseCode.Error);
            data.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
            postResponseOnUiThread(responseHandler, data);
        }
    }

    /**
     * This method issues a setShutDownModeTime command to the reader
     *
     * @param shutDownModeTime time to enter shutdown mode
     */
    @Override
    @Deprecated
    public void setShutDownModeTime(@NonNull final Integer shutDownModeTime, @NonNull DeviceResponseHandler responseHandler) {
        // Same check as setEnergySaverModeTime, with a range of 0 to 3600 inclusive.
        if (shutDownModeTime >= 0
                && shutDownModeTime <= 3600) {
            new RuaCommand(Command.ShutDownModeTime, LandiCommandHelper.getShutDownModeTimeCommand(shutDownModeTime), mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
        } else {
            final EnumMap<Parameter, Object> data = new EnumMap<>(Parameter.class);
            data.put(Parameter.Command, Command.ShutDownModeTime);
            data.put(Parameter.ResponseCode, ResponseCode.Error);
            data.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
            postResponseOnUiThread(responseHandler, data);
        }
    }

    /**
     * This method issues a SubmitAIDList command to the connected reader
     *
     * @param aidList the AID list
     */
    @Override
    @Deprecated
    public void submitAIDList(@NonNull final Set<ApplicationIdentifier> aidList, @NonNull DeviceResponseHandler responseHandler) {
        // The set is copied into pendingAids in its iteration order, and only the first batch is
        // sent here. Each success in ResponseCallback sends the next batch. The handler gets one
        // response, after the last batch or after the first failure. Example: 12 AIDs go out as
        // batches of 5, 5 and 2.
        this.pendingAids = new ArrayList<ApplicationIdentifier>(aidList);
        submitPendingAids(Command.SubmitAIDsList, responseHandler);
    }

    /**
     * This method issues a SubmitAIDWithTLVDataList command to the connected reader
     *
     * @param aidList the AID list
     */
    @Override
    @Deprecated
    public void submitAIDWithTLVDataList(@NonNull final Set<ApplicationIdentifier> aidList, @NonNull DeviceResponseHandler responseHandler) {
        // Same batching as submitAIDList, using the command that carries TLV data.
        this.pendingAids = new ArrayList<ApplicationIdentifier>(aidList);
        submitPendingAids(Command.SubmitAIDsWithTLVDataList, responseHandler);

    }

    /**
     * This method sends the ApplicationSelectionOption value to the connected reader
     *
     * @param applicationSelectionOption the {@link ApplicationSelectionOption} to send to the connected reader
     */
    @Override
    @Deprecated
    public void setApplicationSelectionFlag(@NonNull final ApplicationSelectionOption applicationSelectionOption, @NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.SetApplicationSelectionFlag, responseHandler);
    }

    /**
     * This method issues a SubmitContactlessAIDList command to the reader
     *
     * @param contactlessAIDList the Contactless AID list to check against
     */
    @Override
    @Deprecated
    public void submitContactlessAIDList(@NonNull final Set<ApplicationIdentifier> contactlessAIDList, @NonNull DeviceResponseHandler responseHandler) {
        // Same batching as submitAIDList, for the contactless AID list.
        this.pendingAids = new ArrayList<ApplicationIdentifier>(contactlessAIDList);
        submitPendingAids(Command.SubmitContactlessAIDsList, responseHandler);

    }

    /**
     * This method issues a SubmitPublicKeyList command to the reader
     *
     * @param key the RSA public key
     */
    @Override
    @Deprecated
    public void submitPublicKey(@NonNull final PublicKey key, @NonNull DeviceResponseHandler responseHandler) {
        new RuaCommand(Command.SubmitPublicKey, LandiCommandHelper.getSubmitPublicKeyListCommand(key), mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
    }

    /**
     * Sets the expected parameter list for the amount DOL.
     * KSN and EncryptedTrack are removed from the list.
     *
     * @param expectedAmountDOL, a list of {@link com.valnetia.roamreaderunifiedapi.constants.Parameter}.
     */
    @Override
    public void setExpectedAmountDOL(@NonNull List<Parameter> expectedAmountDOL) {
        // An empty list is ignored, so a JSON without this DOL keeps the list set earlier.
        if (expectedAmountDOL.isEmpty()) {
            LogUtils.write(TAG, "Skip setExpectedAmountDOL() due to empty list");
            return;
        }
        amountDOL = expectedAmountDOL;
        // The list is stored by reference, so these removals also change the caller's list; a list
        // that cannot be changed may make remove throw UnsupportedOperationException.
        amountDOL.remove(Parameter.KSN);
        amountDOL.remove(Parameter.EncryptedTrack);
        LogUtils.write(TAG, "setExpectedAmountDOL::" + amountDOL.toString());
    }

    /**
     * Sets the expected parameter list for the online transactions.
     *
     * @param expectedOnlineDOL, a list of the expected parameters.
     */
    @Override
    public void setExpectedOnlineDOL(@NonNull List<Parameter> expectedOnlineDOL) {
        if (expectedOnlineDOL.isEmpty()) {
            LogUtils.write(TAG, "Skip setExpectedOnlineDOL() due to empty list");
            return;
        }
        onlineDOL = expectedOnlineDOL;
        LogUtils.write(TAG, "setExpectedOnlineDOL::" + onlineDOL.toString());
    }

    /**
     * Sets the expected parameter list for the EMV offline or decline transactions.
     *
     * @param expectedResponseDOL, a list of the expected parameters.
     */
    @Override
    public void setExpectedResponseDOL(@NonNull List<Parameter> expectedResponseDOL) {
        if (expectedResponseDOL.isEmpty()) {
            LogUtils.write(TAG, "Skip setExpectedResponseDOL() due to empty list");
            return;
        }
        responseDOL = expectedResponseDOL;
        LogUtils.write(TAG, "setExpectedResponseDOL::" + responseDOL.toString());
    }

    /**
     * Sets the expected parameter list for the MAG STRIPE transactions.
     *
     * @param expectedMagStripeDOL, a list of the expected parameters.
     */
    @Override
    public void setExpectedMagStripeDOL(@NonNull List<Parameter> expectedMagStripeDOL) {
        if (expectedMagStripeDOL.isEmpty()) {
            LogUtils.write(TAG, "Skip setExpectedMagStripeDOL() due to empty list");
            return;
        }
        magstripeDOL = expectedMagStripeDOL;
        LogUtils.write(TAG, "setExpectedMagStripeDOL::" + magstripeDOL.toString());
    }

    /**
     * This method sends a complete raw command to the connected reader.
     * The result of the operation is returned through the DeviceResponseHandler.
     *
     * @param rawCommand a String containing the raw command to send to the connected reader for execution.
     * @param handler    {@link DeviceResponseHandler} to get progress and command result.
     */
    @Override
    public void sendRawcommand(@NonNull final String rawCommand, @NonNull final DeviceResponseHandler handler) {
        // The string goes to the reader as given. On success the reply hex is returned twice, once
        // bare and once with 9000 appended; on error the error code value is appended instead.
        new RuaCommand(Command.RawCommand, rawCommand, mTimeout).execute(communicationManager, new ResponseCallback(handler));
    }

    /**
     * This method retrieves the capabilities of the connected reader.
     */
    @Override
    public void getDeviceCapabilities(@NonNull final DeviceResponseHandler responseHandler) {
        // While the cache is set, the reply is built locally with Success and no reader round
        // trip. Only a ReadCapabilities reply that passes validation fills the cache.
        if (null != cachedCapabilities) {
            final EnumMap<Parameter, Object> data = new EnumMap<Parameter, Object>(Parameter.class);
            data.put(Parameter.Command, Command.ReadCapabilities);
            data.put(Parameter.ResponseCode, ResponseCode.Success);
            data.putAll(cachedCapabilities);
            postResponseOnUiThread(responseHandler, data);
        } else {
            new RuaCommand(Command.ReadCapabilities, LandiCommandHelper.getReadCapabilitiesCommand(), mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
        }
    }

    /**
     * This method retrieves the version of the connected reader.
     */
    @Override
    public void readVersion(@NonNull final DeviceResponseHandler responseHandler) {
        // Same caching as getDeviceCapabilities, filled only by a validated ReadVersion reply.
        if (null != cachedReaderVersion) {
            final EnumMap<Parameter, Object> data = new EnumMap<>(Parameter.class);
            data.put(Parameter.Command, Command.ReadVersion);
            data.put(Parameter.ResponseCode, ResponseCode.Success);
            data.putAll(cachedReaderVersion);
            postResponseOnUiThread(responseHandler, data);
        } else {
            new RuaCommand(Command.ReadVersion, LandiCommandHelper.getReadVersionCommand(), mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
        }
    }

    /**
     * This method retrieves the last error code of the connected reader.
     */
    @Override
    public void getLastErrorCode(@NonNull final DeviceResponseHandler responseHandler) {
        // Answered locally from the adapter's static lastErrorCode; no command goes to the reader.
        final EnumMap<Parameter, Object> data = new EnumMap<>(Parameter.class);
        data.put(Parameter.Command, Command.LastErrorCode);
        data.put(Parameter.ResponseCode, ResponseCode.Success);
        data.put(Parameter.LastErrorCode, LandiCommunicationAdapter.lastErrorCode);
        postResponseOnUiThread(responseHandler, data);
    }

    /**
     * This method issues a command to read key mapping info
     */
    @Override
    public void readKeyMappingInfo(@NonNull final DeviceResponseHandler responseHandler) {
        if (!supportsRKI()) {
            sendCommandNotSupportedError(Command.ReadKeyMappingInfo, responseHandler);
            return;
        }
        new RuaCommand(Command.ReadKeyMappingInfo, LandiCommandHelper.getReadKeyMappingInfoCommand(), mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
    }

    /**
     * This method is used to read certificate files version
     */
    @Override
    public void readCertificateFilesVersion(@NonNull final DeviceResponseHandler responseHandler) {
        if (!supportsRKI()) {
            sendCommandNotSupportedError(Command.ReadCertificateFilesVersion, responseHandler);
            return;
        }
        new RuaCommand(Command.ReadCertificateFilesVersion, LandiCommandHelper.getReadCertificateFilesVersionCommand(), mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
    }

    /**
     * This method allows to load a session key in the reader.
     *
     * @param keyLength         0 or 1; with 1 a check value is required
     * @param sessionKeyLocator The session key location
     * @param masterKeyLocator  The master key location
     * @param encryptedKey      The encrypted session key
     * @param checkValue        The key check value
     * @param id                The key identifier
     */
    @Override
    public void loadSessionKey(final @NonNull Integer keyLength, final @NonNull String sessionKeyLocator, final @NonNull String masterKeyLocator, final @NonNull String encryptedKey, final @NonNull String checkValue, final @NonNull String id, final @NonNull DeviceResponseHandler responseHandler) {

        // Checked before sending: both locators and the encrypted key are non-empty, keyLength is
        // 0 or 1, and keyLength 1 needs a check value. id is not checked. Example: keyLength 1
        // with an empty checkValue posts InvalidParameters, while keyLength 0 with an empty
        // checkValue is sent.
        if (!TextUtils.isEmpty(sessionKeyLocator) &&
                !(1 < keyLength) &&
                !(keyLength < 0) &&
                !TextUtils.isEmpty(masterKeyLocator) &&
                !TextUtils.isEmpty(encryptedKey) &&
                !(1 == keyLength && TextUtils.isEmpty(checkValue))
        ) {
            new RuaCommand(Command.LoadSessionKey,
                    LandiCommandHelper.getLoadSessionKeyCommand(keyLength, sessionKeyLocator, masterKeyLocator, encryptedKey, checkValue, id),
                    mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
        } else {
            EnumMap<Parameter, Object> data = new EnumMap<>(Parameter.class);
            data.put(Parameter.Command, Command.LoadSessionKey);
            data.put(Parameter.ResponseCode, ResponseCode.Error);
            data.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
            postResponseOnUiThread(responseHandler, data);
        }
    }

    @Override
    public void loadSessionKey(final @NonNull Integer keyLength, final @NonNull KeyUsage keyUsage, final @NonNull String sessionKeyLocator, final @NonNull String masterKeyLocator, final @NonNull String encryptedKey, final @NonNull String id, final @NonNull DeviceResponseHandler responseHandler) {
        // Same checks minus the check value, which this overload does not take. keyUsage is passed
        // on to the command builder.
        if (!TextUtils.isEmpty(sessionKeyLocator) &&
                !(1 < keyLength) &&
                !(keyLength < 0) &&
                !TextUtils.isEmpty(masterKeyLocator) &&
                !TextUtils.isEmpty(encryptedKey)) {
            new RuaCommand(Command.LoadSessionKey,
                    LandiCommandHelper.getLoadSessionKeyCommand(keyLength, keyUsage, sessionKeyLocator, masterKeyLocator, encryptedKey, id),
                    mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
        } else {
            EnumMap<Parameter, Object> data = new EnumMap<>(Parameter.class);
            data.put(Parameter.Command, Command.LoadSessionKey);
            data.put(Parameter.ResponseCode, ResponseCode.Error);
            data.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
            postResponseOnUiThread(responseHandler, data);
        }
    }

    /**
     * This method is used to read the VAS version
     */
    @Override
    public void getVasVersion(@NonNull final DeviceResponseHandler deviceResponseHandler) {
        new RuaCommand(Command.GetVasVersion, LandiCommandHelper.getVASVersionCommand(), mTimeout).execute(communicationManager, new ResponseCallback(deviceResponseHandler));
    }

    /**
     * This method is used to get the number of merchants for VAS
     */
    @Override
    public void getVasMerchantCount(@NonNull final DeviceResponseHandler deviceResponseHandler) {
        // The reply is read as an integer and returned under VasMerchantCount.
        new RuaCommand(Command.GetVasMerchantCount, LandiCommandHelper.getVASMerchantsCountCommand(), mTimeout).execute(communicationManager, new ResponseCallback(deviceResponseHandler));
    }

    /**
     * This method is used to clear the merchants for VAS
     */
    @Override
    public void clearVasMerchants(@NonNull final DeviceResponseHandler deviceResponseHandler) {
        // Reply status byte 2 maps to VasBadValue and 20 to VasParameterNotSet. Any other non-zero
        // value still reports Success.
        new RuaCommand(Command.ClearVasMerchants, LandiCommandHelper.getClearVASMerchantsCommand(), mTimeout).execute(communicationManager, new ResponseCallback(deviceResponseHandler));
    }

    /**
     * This method is used to get the last error message of the VAS
     */
    @Override
    public void getVasErrorMessage(@NonNull final DeviceResponseHandler deviceResponseHandler) {
        new RuaCommand(Command.GetVasErrorMessage, LandiCommandHelper.getVASErrorMessageCommand(), mTimeout).execute(communicationManager, new ResponseCallback(deviceResponseHandler));
    }

    /**
     * This method is used to get VAS exchanged message log
     */
    @Override
    public void getVasExchangedMessageLog(@NonNull final DeviceResponseHandler deviceResponseHandler) {
        new RuaCommand(Command.GetVasExchangedMessageLog, LandiCommandHelper.getVASExchangedMessageLogCommand(), mTimeout).execute(communicationManager, new ResponseCallback(deviceResponseHandler));
    }

    /**
     * This method is used to set the VAS mode
     */
    @Override
    public void enableVasMode(@NonNull final VasMode vasMode, @NonNull final DeviceResponseHandler deviceResponseHandler) {
        // A first reply byte of 2 turns the result into a VasBadValue error; enableVasPlseState is
        // handled the same way.
        new RuaCommand(Command.EnableVasMode, LandiCommandHelper.getEnableVasModeCommand(vasMode), mTimeout).execute(communicationManager, new ResponseCallback(deviceResponseHandler));
    }

    /**
     * This method is used to enable the PLSE state
     */
    @Override
    public void enableVasPlseState(@NonNull final Boolean isPayDirectPayPassVasEnabled, @NonNull final DeviceResponseHandler responseHandler) {
        new RuaCommand(Command.EnableVasPlseState, LandiCommandHelper.getEnableVasPlseStateCommand(isPayDirectPayPassVasEnabled), mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
    }

    /**
     * This method is used to get the VAS data for a merchant
     */
    @Override
    public void getVasDataForMerchant(@NonNull final Integer merchantIndex, @NonNull final DeviceResponseHandler responseHandler) {
        new RuaCommand(Command.GetVasDataForMerchant, LandiCommandHelper.getVasDataForMerchantCommand(merchantIndex), mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
    }

    /**
     * This method is used to enable VAS for a merchant
     */
    @Override
    public void enableVasModeForMerchant(@NonNull final VasMode vasMode, @NonNull final String merchantId, @NonNull final DeviceResponseHandler responseHandler) {
        // A first reply byte of 3 turns the result into a VasBadLength error; addVasMerchant is
        // handled the same way.
        new RuaCommand(Command.EnableVasModeForMerchant, LandiCommandHelper.getEnableVasModeForMerchantCommand(vasMode, merchantId), mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
    }

    /**
     * This method is used to add VAS for a merchant
     */
    @Override
    public void addVasMerchant(@NonNull final VasMode vasMode, @NonNull final String merchantUID, @NonNull final String merchantURL, @NonNull final String categoryFilter, @NonNull final DeviceResponseHandler responseHandler) {
        new RuaCommand(Command.AddVasMerchant, LandiCommandHelper.getAddVasMerchantCommand(vasMode, merchantUID, merchantURL, categoryFilter), mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
    }

    /**
     * This method is used to start VAS
     */
    @Override
    public void startVas(@NonNull final Integer timeoutValue, final @NonNull Boolean canMagneticSwipeEventThatInteruptVASInDualMode, final @NonNull Boolean canChipCardInsertedEventThatInteruptVASInDualMode, @NonNull final Boolean canKeyPressEventThatInteruptVASInDualMode, @NonNull final DeviceResponseHandler responseHandler) {
        // On success, canCallCancelWait is set to true again. The first reply byte sets
        // VasShouldProceedWithPayment and the second maps to a VasResponseCode.
        new RuaCommand(Command.StartVas, LandiCommandHelper.getStartVasCommand(timeoutValue, canMagneticSwipeEventThatInteruptVASInDualMode, canChipCardInsertedEventThatInteruptVASInDualMode, canKeyPressEventThatInteruptVASInDualMode), mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
    }

    /**
     * Get Firmware Checksum
     */
    @Override
    public void getFirmwareChecksumInfo(@NonNull final FirmwareChecksumType integrityCheckProcedureOption, @NonNull final DeviceResponseHandler responseHandler) {
        // The reply is returned as ASCII text, with characters outside ASCII replaced.
        new RuaCommand(Command.GetFirmwareChecksumInfo, LandiCommandHelper.getFirmwareChecksumCommand(integrityCheckProcedureOption), mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
    }

    /**
     * This method issues a configureBeep command to the reader
     *
     * @param disableReadMagneticCardBeep     disable read magnetic card beep
     * @param disableRemoveCardBeep           disable remove card beep
     * @param disableEMVStartTransactionBeep  disable EMV start transaction beep
     */
    @Override
    @Deprecated
    public void configureBeep(@NonNull final Boolean disableReadMagneticCardBeep, @NonNull final Boolean disableRemoveCardBeep, @NonNull final Boolean disableEMVStartTransactionBeep, @NonNull final DeviceResponseHandler responseHandler) {
        new RuaCommand(Command.ConfigureBeep, LandiCommandHelper.getConfigureBeepCommand(disableReadMagneticCardBeep, disableRemoveCardBeep, disableEMVStartTransactionBeep), mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
    }

    /**
     * This method issues set Firmware Version command
     *
     * @param firmwareComponentType The firmware component
     * @param firmwareVersion       Firmware version value
     */
    @Override
    @Deprecated
    public void setFirmwareVersion(@NonNull FirmwareComponentType firmwareComponentType, @NonNull String firmwareVersion, @NonNull final DeviceResponseHandler responseHandler) {
        // firmwareVersion is limited to 30 characters
        if (firmwareVersion.length() > 30) {
            // Example: a 31-character version posts InvalidParameters and sends nothing, while 30
            // characters are accepted.
            EnumMap<Parameter, Object> data = new EnumMap<>(Parameter.class);
            data.put(Parameter.Command, Command.SetFirmwareVersion);
            data.put(Parameter.ResponseCode, ResponseCode.Error);
            data.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
            postResponseOnUiThread(responseHandler, data);
        } else {
            new RuaCommand(Command.SetFirmwareVersion, LandiCommandHelper.getSetFirmwareVersionCommand(firmwareComponentType, firmwareVersion), mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
        }
    }

    /**
     * This method issues get Firmware Version command
     *
     * @param firmwareComponentType The firmware component
     */
    @Override
    public void getFirmwareVersion(@NonNull FirmwareComponentType firmwareComponentType, @NonNull final DeviceResponseHandler responseHandler) {
        // The reply is parsed by parseFirmwareVersion. CommandSent progress is skipped while
        // suppressCommandSentProgress is set.
        new RuaCommand(Command.GetFirmwareVersion, LandiCommandHelper.getGetFirmwareVersionCommand(firmwareComponentType), mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
    }

    /**
     * This method is used to issue the command RKI mode
     */
    @Override
    public void enableRkiMode(@NonNull final DeviceResponseHandler responseHandler) {
        if (!supportsRKI()) {
            sendCommandNotSupportedError(Command.EnableRkiMode, responseHandler);
            return;
        }
        new RuaCommand(Command.EnableRkiMode, LandiCommandHelper.getEnableRkiModeCommand(), mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
    }

    /**
     * This method is used to issue the command Trigger Rki
     *
     * @param deviceGroupName The device group name
     */
    @Override
    public void triggerRki(@NonNull String deviceGroupName, @NonNull final DeviceResponseHandler responseHandler) {
        if (!supportsRKI()) {
            sendCommandNotSupportedError(Command.TriggerRki, responseHandler);
            return;
        }
        // Unlike the other commands, RKI runs through communicationManager.triggerRki; a
        // ResponseCallback still formats the result.
        communicationManager.triggerRki(deviceGroupName, new ResponseCallback(responseHandler));
    }

    /**
     * This method is used to configure the contactless options
     *
     * @param cvmRequiredLimitSupport             Whether CVM limit is supported or not
     * @param isAMEXSupport                       Whether AMEX is supported or not
     * @param tacDenialCryptogram17               Whether cryptogram value 17 is supported or not
     * @param terminalActionCodeOnlineCryptogram2 Whether online cryptogram is supported or not
     * @param isOnlineSupported                   Whether online is supported or not
     * @param isMagStripeSupported                Whether mag stripe is supported or not
     * @param isMagChipSupported                  Whether mag chip is supported or not
     * @param isQVSDCSupported                    Whether QVSDC is supported or not
     * @param isMSDSupported                      Whether MSD is supported or not
     */
    @Deprecated
    @Override
    public void configureContactlessTransactionOptions(final @NonNull Boolean cvmRequiredLimitSupport, final @NonNull Boolean isAMEXSupport, final @NonNull Boolean tacDenialCryptogram17, final @NonNull Boolean terminalActionCodeOnlineCryptogram2, final @NonNull Boolean isOnlineSupported, final @NonNull Boolean isMagStripeSupported, final @NonNull Boolean isMagChipSupported, final @NonNull Boolean isQVSDCSupported, final @NonNull Boolean isMSDSupported, @NonNull final DeviceResponseHandler responseHandler) {
        // First step of the overload chain: -1 here means the display timer is left out of the
        // command.
        configureContactlessTransactionOptions(cvmRequiredLimitSupport, isAMEXSupport, tacDenialCryptogram17, terminalActionCodeOnlineCryptogram2, isOnlineSupported, isMagStripeSupported, isMagChipSupported, isQVSDCSupported, isMSDSupported, -1, responseHandler);
    }

    @Deprecated
    @Override
    public void configureContactlessTransactionOptions(final @NonNull Boolean cvmRequiredLimitSupport, final @NonNull Boolean isAMEXSupport, final @NonNull Boolean tacDenialCryptogram17, final @NonNull Boolean terminalActionCodeOnlineCryptogram2, final @NonNull Boolean isOnlineSupported, final @NonNull Boolean isMagStripeSupported, final @NonNull Boolean isMagChipSupported, final @NonNull Boolean isQVSDCSupported, final @NonNull Boolean isMSDSupported, final @NonNull Integer forcedOutcomeDisplayTimer, @NonNull final DeviceResponseHandler responseHandler) {
        // The DPAS EMV and DPAS MSR flags default to false.
        configureContactlessTransactionOptions(cvmRequiredLimitSupport, isAMEXSupport, tacDenialCryptogram17, terminalActionCodeOnlineCryptogram2, isOnlineSupported, isMagStripeSupported, isMagChipSupported, isQVSDCSupported, isMSDSupported, false, false, forcedOutcomeDisplayTimer, responseHandler);
    }

    @Deprecated
    @Override
    public void configureContactlessTransactionOptions(final @NonNull Boolean cvmRequiredLimitSupport, final @NonNull Boolean isAMEXSupport, final @NonNull Boolean tacDenialCryptogram17, final @NonNull Boolean terminalActionCodeOnlineCryptogram2, final @NonNull Boolean isOnlineSupported, final @NonNull Boolean isMagStripeSupported, final @NonNull Boolean isMagChipSupported, final @NonNull Boolean isQVSDCSupported, final @NonNull Boolean isMSDSupported, final @NonNull Boolean DPASEmvSupported, final @NonNull Boolean DPASMsrSupported, final @NonNull Integer forcedOutcomeDisplayTimer, @NonNull final DeviceResponseHandler responseHandler) {
        // Issuer script deactivation defaults to false.
        configureContactlessTransactionOptions(cvmRequiredLimitSupport, isAMEXSupport, tacDenialCryptogram17, terminalActionCodeOnlineCryptogram2, isOnlineSupported, isMagStripeSupported, isMagChipSupported, isQVSDCSupported, isMSDSupported, DPASEmvSupported, DPASMsrSupported, forcedOutcomeDisplayTimer, false, responseHandler);
    }

    @Deprecated
    @Override
    public void configureContactlessTransactionOptions(final @NonNull Boolean cvmRequiredLimitSupport, final @NonNull Boolean isAMEXSupport, final @NonNull Boolean tacDenialCryptogram17, final @NonNull Boolean terminalActionCodeOnlineCryptogram2, final @NonNull Boolean isOnlineSupported, final @NonNull Boolean isMagStripeSupported, final @NonNull Boolean isMagChipSupported, final @NonNull Boolean isQVSDCSupported, final @NonNull Boolean isMSDSupported, final @NonNull Boolean DPASEmvSupported, final @NonNull Boolean DPASMsrSupported, final @NonNull Integer forcedOutcomeDisplayTimer, final @NonNull Boolean deactivateIssuerScriptSupport, @NonNull final DeviceResponseHandler responseHandler) {
        // Make sure that the reader supports this command
        if (!supportsNFC()) {
            sendCommandNotSupportedError(Command.ConfigureContactlessTransaction, responseHandler);
            return;
        }
        // The timer is written as four hex digits, so any value above 0xFFFF (65535) is rejected
        // before anything is sent.
        if (forcedOutcomeDisplayTimer > 0xFFFF) {
            EnumMap<Parameter, Object> data = new EnumMap<>(Parameter.class);
            data.put(Parameter.Command, Command.ConfigureContactlessTransaction);
            data.put(Parameter.ResponseCode, ResponseCode.Error);
            data.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
            postResponseOnUiThread(responseHandler, data);
        } else {
            // Create the command String
            byte terminalCapabilities1 = 0;
            // Bits of the first byte: 0x80 issuer script deactivation, 0x40 CVM required limit,
            // 0x10 DPAS EMV, 0x08 DPAS MSR, 0x04 AMEX, 0x02 TAC denial cryptogram 17, 0x01 online
            // cryptogram 2; 0x20 is never set. Example: CVM limit plus AMEX gives 0x44.
            if (deactivateIssuerScriptSupport) {
                terminalCapabilities1 |= (byte) 0x80;
            }
            if (DPASEmvSupported) {
                terminalCapabilities1 |= (byte) 0x10;
            }
            if (DPASMsrSupported) {
                terminalCapabilities1 |= (byte) 0x08;
            }
            if (cvmRequiredLimitSupport) {
                terminalCapabilities1 |= (byte) 0x40;
            }
            if (isAMEXSupport) {
                terminalCapabilities1 |= (byte) 0x04;
            }
            if (tacDenialCryptogram17) {
                terminalCapabilities1 |= (byte) 0x02;
            }
            if (terminalActionCodeOnlineCryptogram2) {
                terminalCapabilities1 |= (byte) 0x01;
            }
            // Bits of the second byte: 0x80 online, 0x10 mag stripe, 0x08 mag chip, 0x04 qVSDC,
            // 0x01 MSD. Example: online plus qVSDC gives 0x84.
            byte terminalCapabilities2 = 0;
            if (isOnlineSupported) {
                terminalCapabilities2 |= (byte) 0x80;
            }
            if (isMagStripeSupported) {
                terminalCapabilities2 |= (byte) 0x10;
            }
            if (isMagChipSupported) {
                terminalCapabilities2 |= (byte) 0x08;
            }
            if (isQVSDCSupported) {
                terminalCapabilities2 |= (byte) 0x04;
            }
            if (isMSDSupported) {
                terminalCapabilities2 |= (byte) 0x01;
            }
            String command;
            // A timer of 0 or more is appended as four hex digits after the two bytes; any
            // negative timer sends only the bytes. Example: bytes 0x44 and 0x84 with timer 300
            // give FF8124000004 44 84 012C 00 (without the spaces), and timer -1 gives
            // FF8124000002 44 84 00.
            if (-1 < forcedOutcomeDisplayTimer) {
                command = String.format("FF8124000004%02X%02X%04X00", terminalCapabilities1 & 0xff, terminalCapabilities2 & 0xff, forcedOutcomeDisplayTimer);
            } else {
                command = String.format("FF8124000002%02X%02X00", terminalCapabilities1 & 0xff, terminalCapabilities2 & 0xff);
            }
            // Send the command
            new RuaCommand(Command.ConfigureContactlessTransaction, command, mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
        }
    }

    /**
     * Sets the expected parameter list for the contactless online transactions.
     *
     * @param expectedContactlessOnlineDOL, a list of the expected parameters.
     */
    @Override
    public void setExpectedContactlessOnlineDOL(@NonNull List<Parameter> expectedContactlessOnlineDOL) {
        if (expectedContactlessOnlineDOL.isEmpty()) {
            LogUtils.write(TAG, "Skip setExpectedContactlessOnlineDOL() due to empty list");
            return;
        }
        contactlessOnlineDOL = expectedContactlessOnlineDOL;
        LogUtils.write(TAG, "setExpectedContactlessOnlineDOL::" + contactlessOnlineDOL.toString());

    }

    /**
     * Sets the expected parameter list for the contactless offline or decline transactions.
     *
     * @param expectedContactlessResponseDOL, a list of the expected parameters.
     */
    @Override
    public void setExpectedContactlessResponseDOL(@NonNull List<Parameter> expectedContactlessResponseDOL) {
        if (expectedContactlessResponseDOL.isEmpty()) {
            LogUtils.write(TAG, "Skip setExpectedContactlessResponseDOL() due to empty list");
            return;
        }
        contactlessResponseDOL = expectedContactlessResponseDOL;
        LogUtils.write(TAG, "setExpectedContactlessResponseDOL::" + contactlessResponseDOL.toString());
    }

    /**
     * This method allows to set the contactless acquisition dataset Tag list of according to the command.
     *
     * @param expectedContactlessOnlineDOL, a list of the Contactless acquisition dataset to set
     */
    @Override
    @Deprecated
    public void setContactlessOnlineDOL(@NonNull List<Parameter> expectedContactlessOnlineDOL, @NonNull DeviceResponseHandler responseHandler) {
        if (!supportsNFC()) {
            sendCommandNotSupportedError(Command.ConfigureContactlessOnlineDOLData, responseHandler);
            return;
        }
        setExpectedContactlessOnlineDOL(expectedContactlessOnlineDOL);
        // The command is built from the stored contactlessOnlineDOL, which an empty argument
        // leaves unchanged; setContactlessResponseDOL works the same way.
        new RuaCommand(Command.ConfigureContactlessOnlineDOLData, LandiCommandHelper.getConfigureDOLListCommand(Command.ConfigureContactlessOnlineDOLData, contactlessOnlineDOL), mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
    }

    /**
     * This method allows to set the Contactless Transaction Decline dataset Tag list of according to the command.
     *
     * @param expectedContactlessResponseDOL, a list of the Contactless Transaction Decline dataset to set
     */
    @Override
    @Deprecated
    public void setContactlessResponseDOL(@NonNull List<Parameter> expectedContactlessResponseDOL, @NonNull DeviceResponseHandler responseHandler) {
        if (!supportsNFC()) {
            sendCommandNotSupportedError(Command.ConfigureContactlessResponseDOLData, responseHandler);
            return;
        }
        setExpectedContactlessResponseDOL(expectedContactlessResponseDOL);
        new RuaCommand(Command.ConfigureContactlessResponseDOLData, LandiCommandHelper.getConfigureDOLListCommand(Command.ConfigureContactlessResponseDOLData, contactlessResponseDOL), mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
    }

    /**
     * This method enables contactless transaction on the reader
     */
    @Override
    public void enableContactless(@NonNull final DeviceResponseHandler responseHandler) {
        if (!supportsNFC()) {
            sendCommandNotSupportedError(Command.EnableContactless, responseHandler);
            return;
        }
        // Enable and disable share one command builder and differ only in the boolean.
        new RuaCommand(Command.EnableContactless, LandiCommandHelper.getEnableContactlessCommand(true), mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
    }

    /**
     * This method disables contactless transaction on the reader
     */
    @Override
    public void disableContactless(@NonNull final DeviceResponseHandler responseHandler) {
        if (!supportsNFC()) {
            sendCommandNotSupportedError(Command.DisableContactless, responseHandler);
            return;
        }
        new RuaCommand(Command.DisableContactless, LandiCommandHelper.getEnableContactlessCommand(false), mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));

    }

    /**
     * This method configures the user interface options of the reader.
     */
    @Override
    @Deprecated
    public void setUserInterfaceOptions(final @NonNull Integer cardInsertionTimeout, final @NonNull LanguageCode merchantLanguage, final @NonNull Byte pinPad, final @NonNull Byte backlightControl, @NonNull final DeviceResponseHandler responseHandler) {
        // The timeout is given in seconds and sent in milliseconds, so it must lie between 3 and
        // 65 seconds: 3 gives 3000, 65 gives 65000, and 66 gives 66000, which is above 0xFFFF.
        // backlightControl must be 0 or 1.
        if (cardInsertionTimeout * 1000 > 0xFFFF ||
                !(backlightControl == 0 || backlightControl == 1) ||
                !(cardInsertionTimeout * 1000 >= 3000)
        ) {
            EnumMap<Parameter, Object> data = new EnumMap<>(Parameter.class);
            data.put(Parameter.Command, Command.ConfigureUserInterfaceOptions);
            data.put(Parameter.ResponseCode, ResponseCode.Error);
            data.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
            postResponseOnUiThread(responseHandler, data);
        } else {
            // Layout: a fixed header, the payload length in bytes as four hex digits, the payload,
            // then a trailing 00. The payload is the timeout in milliseconds as four digits, the
            // language code hex, then pinPad and backlight as one byte each. Example: timeout 30
            // with a four-digit language code gives 7530, the code, 2 bytes: 12 digits, so length
            // 0006.
            final StringBuilder commandString = new StringBuilder("FF810600");
            final String payload = String.format("%04X%s%02X%02X", cardInsertionTimeout * 1000, merchantLanguage.getISO689CodeInHex(), pinPad, backlightControl);
            commandString.append(String.format("%04X%s00", payload.length() / 2, payload));
            new RuaCommand(Command.ConfigureUserInterfaceOptions, commandString.toString(), mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
        }
    }

    /**
     * This method configures the user interface options of the reader, including the supported languages.
     *
     * @param cardInsertionTimeout             card insertion timeout in seconds
     * @param merchantLanguageCode             the merchant language
     * @param supportedLanguages               the supported languages
     * @param allowCardholderLanguageSelection whether the cardholder may select the language
     */
    @Override
    @Deprecated
    public void setUserInterfaceOptions(final @NonNull Integer cardInsertionTimeout, final @NonNull LanguageCode merchantLanguageCode, final @NonNull Set<LanguageCode> supportedLanguages, final Boolean allowCardholderLanguageSelection, final @NonNull Byte pinPadOptions, final @NonNull Byte backlightControl, @NonNull final DeviceResponseHandler responseHandler) {
        // Same range checks as the overload above. LandiCommandHelper builds the command,
        // including the supported languages and the cardholder selection flag.
        if (cardInsertionTimeout * 1000 > 0xFFFF ||
                !(backlightControl == 0 || backlightControl == 1) ||
                !(cardInsertionTimeout * 1000 >= 3000)
        ) {
            EnumMap<Parameter, Object> data = new EnumMap<>(Parameter.class);
            data.put(Parameter.Command, Command.ConfigureUserInterfaceOptions);
            data.put(Parameter.ResponseCode, ResponseCode.Error);
            data.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
            postResponseOnUiThread(responseHandler, data);
        } else {
            new RuaCommand(Command.ConfigureUserInterfaceOptions, LandiCommandHelper.getExtendedSetUserInterfaceOptionsCommand(cardInsertionTimeout, merchantLanguageCode, supportedLanguages, allowCardholderLanguageSelection, pinPadOptions, backlightControl), mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
        }
    }

    /**
     * This method sends a given command from a map to the reader
     *
     * @param input a map containing the request parameters
     */
    @Override
    public void sendCommand(@NonNull Map<Parameter, Object> input, @NonNull final DeviceResponseHandler responseHandler) {
        // Dispatch is on Parameter.Command in input. A missing entry makes the switch throw
        // NullPointerException, and commands not listed below are dropped without calling the
        // handler.
        LogUtils.write(TAG, "sendCommand");
        Command command = (Command) input.get(Parameter.Command);
        EnumMap<Parameter, Object> data = new EnumMap<>(Parameter.class);
        switch (command) {
            case EMVStartTransaction:
                // a new transaction drops the previous encrypted data status
                canCallCancelWait = true;
                encryptedDataStatus = null;
            // EMVStartTransaction reaches this case by falling through, so all five commands
            // share one send path. Only the start resets state first.
            case StartMagStripeTransaction:
            case EMVTransactionData:
            case EMVContinueOnlineStartTransaction:
            case EMVCompleteTransaction:
                // Transaction commands are built from the whole input map and the device type.
                new RuaCommand(command, LandiCommandHelper.getTransactionCommand(getType(), input), mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
                break;
            case EMVFinalApplicationSelection:
                // Replay the stored start transaction response when the selected AID is the one it was kept for
                if (getType() == DeviceType.RP350x && pendingResponseData != null && input.containsKey(Parameter.ApplicationIdentifier) && input.get(Parameter.ApplicationIdentifier).toString().equals(pendingAid)) {
                    // The replay walks the callback through the same steps a live reply would
                    // take: CommandSent, ApplicationSelectionCompleted progress, then onSuccess
                    // with the held bytes, so the normal EMV parsing runs on them.
                    ResponseCallback callback = new ResponseCallback(responseHandler);
                    callback.onCommandSent(command, null);
                    callback.onProgress(Command.EMVFinalApplicationSelection, ProgressMessage.ApplicationSelectionCompleted, "C002");
                    callback.onSuccess(Command.EMVFinalApplicationSelection, pendingResponseData);
                    // Clearing after the replay stops a later selection of the same AID from
                    // reusing an old response.
                    pendingResponseData = null;
                    pendingAid = null;
                } else {
                    new RuaCommand(command, LandiCommandHelper.getFinalAppSelectionCommand(input), mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
                }
                break;
            case EMVStopTransaction:
                // Stopping drops any held RP350x response so it cannot be replayed into a later
                // transaction. The stop command itself is sent for every device type.
                if (getType() == DeviceType.RP350x) {
                    if (pendingResponseData != null) {
                        pendingResponseData = null;
                        pendingAid = null;
                    }
                }
                new RuaCommand(command, LandiCommandHelper.getTransactionStopCommand(input), mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
                break;
            case EMVResumeTransaction:
                new RuaCommand(command, LandiCommandHelper.getResumeTransactionCommand(), mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
                break;
            default:
                break;
        }
    }

    /**
     * This method stops from waiting for a Magnetic card swipe from the connected reader
     */
    @Override
    public void stopWaitingForMagneticCardSwipe() {
        // stopWaitingForMagneticCardSwipe and cancelLastCommand both go through cancelWait.
        cancelWait();
    }

    /**
     * This method cancels the last issued command
     */
    @Override
    public void cancelLastCommand() {
        cancelWait();
    }

    /**
     * This method order the connected reader to wait for a card swipe
     */
    @Override
    public void waitForMagneticCardSwipe(@NonNull final DeviceResponseHandler responseHandler) {
        LogUtils.writeInfo(TAG, "startMagStripeTransaction");
        // canCallCancelWait is raised before sending, since the reader will now wait for a swipe.
        canCallCancelWait = true;
        new RuaCommand(Command.WaitForMagneticCardSwipe, LandiCommandHelper.getReadMagStripeCommand(), mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
    }

    @Override
    public void waitForCardRemoval(@NonNull final Integer timeoutTimer, @NonNull final DeviceResponseHandler responseHandler) {
        // Defaults to the contact ICC interface.
        waitForCardRemoval(timeoutTimer, PaymentInterface.ICC, responseHandler);
    }

    @Override
    public void waitForCardRemoval(@NonNull final Integer timeoutTimer, PaymentInterface cardType, @NonNull final DeviceResponseHandler responseHandler) {
        // The timer is in seconds, from 0 to 65. The reader gets it in milliseconds: 65 gives
        // 65000, within 0xFFFF, while 66 gives 66000 and is rejected. The RuaCommand timeout is
        // the timer itself rather than mTimeout.
        if (timeoutTimer * 1000 > 0xFFFF || !(timeoutTimer >= 0)) {
            final EnumMap<Parameter, Object> data = new EnumMap<>(Parameter.class);
            data.put(Parameter.Command, Command.WaitForCardRemoval);
            data.put(Parameter.ResponseCode, ResponseCode.Error);
            data.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
            postResponseOnUiThread(responseHandler, data);
        } else {
            canCallCancelWait = true;
            new RuaCommand(Command.WaitForCardRemoval, LandiCommandHelper.getWaitForCardRemovalCommand(timeoutTimer * 1000, cardType), timeoutTimer).execute(communicationManager, new ResponseCallback(responseHandler));
        }
    }

    @Override
    public void performJsonProvisioning(@NonNull String filePath, @NonNull DeviceResponseHandler responseHandler) throws IOException {
        // An IOException from reading the file reaches the caller, and nothing is sent in that
        // case.
        String jsonString = readJsonFile(filePath);
        performJsonProvisioningString(jsonString, responseHandler);
    }

    @Override
    public void performJsonProvisioningString(@NonNull String jsonString, @NonNull DeviceResponseHandler responseHandler) {
        // make sure jsonString is valid json
        try {
            // The parsed object is discarded. This step only rejects text that is not valid JSON,
            // which is answered with InvalidDataTransmitted.
            JSONObject json = new JSONObject(jsonString);
        } catch (JSONException e) {
            // if it is not valid json, return parsing error to handler
            LogUtils.write(TAG, e.toString());
            EnumMap<Parameter, Object> data = new EnumMap<>(Parameter.class);
            data.put(Parameter.Command, Command.JsonProvisioning);
            data.put(Parameter.ResponseCode, ResponseCode.Error);
            data.put(Parameter.ErrorCode, ErrorCode.InvalidDataTransmitted);
            postResponseOnUiThread(responseHandler, data);
            return;
        }

        // The JSON travels as hex text with two digits per character, so a 1000-character file
        // becomes 2000 digits. The start command carries that digit count.
        String hexJson = HexUtils.convertASCII2HexaDecimal(jsonString);
        new RuaCommand(Command.JsonProvisioning, LandiCommandHelper.getStartJsonProvisioningCommand(hexJson.length()), mTimeout).execute(communicationManager, new ResponseCallback(new DeviceResponseHandler() {
            @Override
            public void onResponse(Map responseData) {
                // Suspended from the start command means the reader is waiting for data, so chunks
                // are sent with this same handler as the final receiver. Any other code ends the
                // process: DOLs are reloaded from the JSON only on Success, reboots are
                // reconfigured in every case, and a copy of the map is posted.
                if (responseData.get(Parameter.ResponseCode) == ResponseCode.Suspended) {
                    sendJsonChunk(hexJson, 0, this);
                } else {
                    if (responseData.get(Parameter.ResponseCode) == ResponseCode.Success) {
                        setExpectedDOLs(jsonString);
                    }
                    LandiReader.this.configureReboots(jsonString);
                    postResponseOnUiThread(responseHandler, new EnumMap(responseData));
                }
            }

            @Override
            public void onProgress(ProgressMessage message, String additionalMessageInfo) {
                // Progress, including the chunk counters from sendJsonChunk, is posted to the
                // caller.
                postProgressOnUiThread(responseHandler, message, additionalMessageInfo);
            }
        }));
    }

    @Override
    public void partialJsonProvisioning(@NonNull String filePath, @NonNull DeviceResponseHandler responseHandler) throws IOException {
        String jsonString = readJsonFile(filePath);
        partialJsonProvisioningString(jsonString, responseHandler);
    }

    /**
     * Same flow as full provisioning, starting with the partial start command; the chunks still go
     * out as JsonProvisioning commands.
     */
    @Override
    public void partialJsonProvisioningString(@NonNull String jsonString, @NonNull DeviceResponseHandler responseHandler) {
        // make sure jsonString is valid json
        try {
            JSONObject json = new JSONObject(jsonString);
        } catch (JSONException e) {
            // if it is not valid json, return parsing error to handler
            LogUtils.write(TAG, e.toString());
            EnumMap<Parameter, Object> data = new EnumMap<>(Parameter.class);
            data.put(Parameter.Command, Command.PartialJsonProvisioning);
            data.put(Parameter.ResponseCode, ResponseCode.Error);
            data.put(Parameter.ErrorCode, ErrorCode.InvalidDataTransmitted);
            postResponseOnUiThread(responseHandler, data);
            return;
        }

        String hexJson = HexUtils.convertASCII2HexaDecimal(jsonString);

        new RuaCommand(Command.PartialJsonProvisioning, LandiCommandHelper.getStartPartialJsonProvisioningCommand(hexJson.length()), mTimeout)
                .execute(communicationManager, new ResponseCallback(new DeviceResponseHandler() {
                    @Override
                    public void onResponse(Map responseData) {
                        if (responseData.get(Parameter.ResponseCode) == ResponseCode.Suspended) {
                            sendJsonChunk(hexJson, 0, this);
                        } else {
                            if (responseData.get(Parameter.ResponseCode) == ResponseCode.Success) {
                                setExpectedDOLs(jsonString);
                            }
                            LandiReader.this.configureReboots(jsonString);
                            postResponseOnUiThread(responseHandler, new EnumMap(responseData));
                        }
                    }

                    @Override
                    public void onProgress(ProgressMessage message, String additionalMessageInfo) {
                        postProgressOnUiThread(responseHandler, message, additionalMessageInfo);
                    }
                }));
    }

    /**
     * Each line is appended with a single newline, so files with CRLF endings come back with LF,
     * and non-empty text always ends in a newline. Bytes are decoded with the platform default
     * charset.
     */
    private String readJsonFile(String jsonFilePath) throws IOException {
        // reads in the json file and returns a string representation of its contents
        FileInputStream file = new FileInputStream(new File(jsonFilePath));
        BufferedReader reader = new BufferedReader(new InputStreamReader(file));

        // read contents of file
        StringBuilder builder = new StringBuilder();
        String currentLine;
        while ((currentLine = reader.readLine()) != null) {
            builder.append(currentLine).append("\n");
        }

        reader.close();
        file.close();

        return builder.toString();
    }

    /**
     * Path: processor_profile_config_list, its first element, dols, then the named array. Each
     * string is mapped with Parameter.getEnumFromString. Any exception stops parsing and returns
     * what was collected so far, which is empty when a key is missing.
     */
    private List parseDolList(String jsonString, String dolName) {
        List dolList = new ArrayList();
        try {

            JSONObject json = new JSONObject(jsonString);
            JSONArray processConfigArray = json.getJSONArray("processor_profile_config_list");
            JSONObject processorConfigJson = processConfigArray.getJSONObject(0);
            JSONArray arrayParameters = processorConfigJson.getJSONObject("dols").getJSONArray(dolName);

            for (int i = 0; i < arrayParameters.length(); i++) {
                dolList.add(Parameter.getEnumFromString(arrayParameters.getString(i)));
            }
            // if the parameter we are looking for is not in the json file, it will throw this exception
        } catch (Exception e) {
            LogUtils.write(TAG, String.format("There is no parameter named %s", dolName));
        }

        return dolList;
    }

    /**
     * Each chunk holds at most 1032 hex digits, that is 516 bytes. Example with 2500 digits: chunk
     * 0 covers digits 0 to 1032, chunk 1 covers 1032 to 2064, and chunk 2 covers 2064 to 2500. The
     * next chunk goes out only after the reader answers Suspended, through a new command callback
     * rather than a loop.
     */
    private void sendJsonChunk(String jsonFileData, int currChunk, DeviceResponseHandler handler) {
        int chunkSize = 1032; // largest amount sent in one chunk
        int nextChunk = currChunk + 1;

        // The end index is start plus min(1032, remaining). Example: currChunk 2 of 2500 digits
        // gives start 2064, remaining 436, end 2500.
        String currJsonChunk = jsonFileData.substring(currChunk * chunkSize, (currChunk * chunkSize) + Math.min(chunkSize, jsonFileData.length() - (currChunk * chunkSize)));
        LogUtils.write(TAG, String.format("Sending chunk %d, from %d - %d", nextChunk, currChunk * chunkSize, (currChunk * chunkSize) + Math.min(chunkSize, jsonFileData.length() - (currChunk * chunkSize))));
        new RuaCommand(Command.JsonProvisioning, currJsonChunk, mTimeout).execute(communicationManager, new ResponseCallback(new DeviceResponseHandler() {
            @Override
            public void onResponse(Map responseData) {
                if (responseData.get(Parameter.ResponseCode) == ResponseCode.Suspended) {
                    // Data remains while nextChunk * 1032 is below the length. With 2500 digits,
                    // after chunk 1 nextChunk is 2 and 2064 < 2500, so chunk 2 goes out. After
                    // chunk 2, 3096 is not below 2500, so the Suspended map goes to handler.
                    if (nextChunk * chunkSize < jsonFileData.length()) {
                        sendJsonChunk(jsonFileData, nextChunk, handler);
                    } else {
                        handler.onResponse(responseData);
                    }
                } else {
                    // Any other response, success or error, is passed straight to the provisioning
                    // handler.
                    handler.onResponse(responseData);
                }
            }

            @Override
            public void onProgress(ProgressMessage message, String additionalMessageInfo) {
                // The reader's own progress text is replaced by "current/total", where total is
                // the number of chunks.
                additionalMessageInfo = String.format("%d/%d", currChunk + 1, (jsonFileData.length() + chunkSize - 1) / chunkSize);
                // Example: 2500 digits give a total of (2500 + 1031) / 1032 = 3, so the second
                // chunk reports 2/3.
                handler.onProgress(message, additionalMessageInfo);
            }
        }));
    }

    /**
     * This method schedules reboot times to happen automatically, using Android's AlarmManager
     */
    @Override
    public void scheduleReboots(List<RebootTime> rebootTimes) {
        // Needs the context stored by initialize; calling this before initialize fails on the null
        // context.
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Only one receiver is registered at a time; the earlier one is removed before the new one
        // is added.
        if (rebootReceiver != null) {
            context.unregisterReceiver(rebootReceiver);
        }

        // Copied first: cancelRebootAlarms empties the stored list, which may be this one.
        rebootTimes = new ArrayList<>(rebootTimes);
        cancelRebootAlarms(alarmMgr);
        this.scheduledReboots = rebootTimes;
        // The receiver takes this manager, the AlarmManager and the status handler current at
        // scheduling time.
        rebootReceiver = new RebootReceiver(this, alarmMgr, currentDeviceStatusHandler);

        // One exact alarm is set for each time, each with its own PendingIntent.
        for (RebootTime time : rebootTimes) {
            scheduleRebootAlarm(time, alarmMgr);
        }

        // register receiver appropriately, based on SDK version
        if (Build.VERSION.SDK_INT >= 33) {
            // From API 33 the receiver is registered as not exported, so only broadcasts from this
            // app, such as the alarm PendingIntents, reach it.
            context.registerReceiver(rebootReceiver, new IntentFilter("com.valnetia.roamreaderunifiedapi.action.REBOOT"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(rebootReceiver, new IntentFilter("com.valnetia.roamreaderunifiedapi.action.REBOOT"));
        }
    }

    @Override
    public List<RebootTime> getScheduledReboots() {
        // Returns the stored list itself, not a copy; the next scheduleReboots empties it.
        return scheduledReboots;
    }

    private void scheduleRebootAlarm(RebootTime rebootTime, AlarmManager alarmMgr) {
        // Set the alarm to happen 5 seconds before the scheduled reboot time
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, rebootTime.getHour());
        calendar.set(Calendar.MINUTE, rebootTime.getMinute());
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.SECOND, -5);

        // If that moment has already passed today, the alarm moves to the next day. Example: a
        // 04:00 reboot scheduled at 10:00 fires at 03:59:55 the next day. Scheduled at 03:00, it
        // fires at 03:59:55 the same day; scheduled at 03:59:58, it moves to the next day.
        if (calendar.before(Calendar.getInstance())) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }

        PendingIntent rebootIntent = createRebootIntent(rebootTime);

        // if API 23 or above, use setExactAndAllowWhileIdle
        if (Build.VERSION.SDK_INT >= 23) {
            // setExactAndAllowWhileIdle lets the alarm fire during Doze idle from API 23 on; older
            // versions use setExact. In both cases the alarm fires once.
            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), rebootIntent);
        } else {
            alarmMgr.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), rebootIntent);
        }
    }

    private void cancelRebootAlarms(AlarmManager alarmMgr) {
        // Cancels the alarms for the stored times, then empties the stored copy.
        if (scheduledReboots != null) {
            for (RebootTime time : scheduledReboots) {
                // Cancelling works because createRebootIntent rebuilds a matching PendingIntent
                // with the same action and request code. Intent extras take no part in that
                // matching.
                alarmMgr.cancel(createRebootIntent(time));
            }

            scheduledReboots.clear();
        }
    }

    private PendingIntent  createRebootIntent(RebootTime time) {
        Intent intent = new Intent();
        intent.setAction("com.valnetia.roamreaderunifiedapi.action.REBOOT");
        intent.putExtra("extra_reboot_time", time);

        // The request code is the time's hashCode, so different times keep separate PendingIntents
        // as long as their hashes differ. FLAG_IMMUTABLE is required for PendingIntents from API
        // 31 on.
        return PendingIntent.getBroadcast(context, time.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * RebootReceiver's way in when a scheduled reboot is due. The link is marked as rebooting, so
     * the reader dropping off reports no errors and its reset no progress; the reader is reset,
     * then looked for and reconnected, and deviceStatusHandler is told of the reconnection. Reboots
     * scheduled by the JSON initialize come before its handler is set; they use the current one.
     */
    void rebootAndReconnect(Context context, DeviceStatusHandler deviceStatusHandler) {
        communicationManager.setRebooting(true);
        resetDevice(new DeviceResponseHandler() {
            @Override
            public void onResponse(Map data) {
                LogUtils.write(TAG, "Reset before reboot::" + data.get(Parameter.ResponseCode));
            }

            @Override
            public void onProgress(ProgressMessage message, String additionalMessage) {
            }
        });
        // Discovery starts at once, without waiting for the reset reply, with a retry count of 0
        // and discoveryAttempted false.
        retryFindRebootedDevice(context, 0, false, deviceStatusHandler != null ? deviceStatusHandler : currentDeviceStatusHandler);
    }

    /**
     * Up to two discovery rounds, five seconds apart. Each round searches for five seconds on the
     * activated device's connection type and matches by name. When both rounds fail, the rebooting
     * flag is cleared and onDisconnected goes to the current handler, not to the handler passed
     * in.
     */
    private void retryFindRebootedDevice(Context context, int retryCount, boolean discoveryAttempted, DeviceStatusHandler deviceStatusHandler) {
        if (retryCount >= 2) {
            LogUtils.write(TAG, "Failed to find device after 2 attempts");
            communicationManager.setRebooting(false);
            if (currentDeviceStatusHandler != null) {
                currentDeviceStatusHandler.onDisconnected();
            }
            return; // reader not found
        }

        // An activated device must still be set, because its name and connection type define the
        // search.
        final Device activatedDevice = this.communicationManager.getActivatedDevice();
        LogUtils.write(TAG, "Starting device discovery after reboot");
        this.searchDevices(context, true, 5000L, null, null, Collections.singletonList(activatedDevice.getConnectionType()), new SearchListener() {
            boolean isFound = false;

            @Override
            public void onDeviceDiscovered(Device device) {
                // A match activates the newly discovered Device object and starts the reconnect
                // attempts.
                if (activatedDevice.getName().equals(device.getName())) {
                    LogUtils.write(TAG, "Found device during discovery");
                    isFound = true;
                    LandiReader.this.getConfigurationManager().activateDevice(device);
                    retryReconnect(context, 0, discoveryAttempted, deviceStatusHandler);
                }
            }

            @Override
            public void onDiscoveryComplete() {
                LogUtils.write(TAG, "Discovery completed");
                if (!isFound) {
                    LogUtils.write(TAG, "Rebooted device not found");
                    Handler handler = new Handler(Looper.getMainLooper());
                    // The next round is posted on the main looper after five seconds with the
                    // count raised; at a count of 2 the method gives up.
                    handler.postDelayed(() -> retryFindRebootedDevice(context, retryCount + 1, discoveryAttempted, deviceStatusHandler), 5000L);
                }
            }
        });
    }

    /**
     * Up to two initialize attempts, five seconds apart, each with a temporary status handler.
     * Every outcome restores currentDeviceStatusHandler to the handler passed along the chain.
     * Success and disconnect also clear the rebooting flag; an error schedules the next attempt.
     */
    private void retryReconnect(Context context, int retryCount, boolean discoveryAttempted, DeviceStatusHandler deviceStatusHandler) {
        if (retryCount >= 2) {
            LogUtils.write(TAG, "Failed to reconnect after 2 attempts");
            communicationManager.setRebooting(false);
            if (currentDeviceStatusHandler != null) {
                currentDeviceStatusHandler.onDisconnected();
            }
            return;
        }

        this.initialize(context.getApplicationContext(), new DeviceStatusHandler() {
            @Override
            public void onConnected() {
                LogUtils.write(TAG, "Successfully reconnected on attempt " + (retryCount + 1));
                communicationManager.setRebooting(false);
                currentDeviceStatusHandler = deviceStatusHandler;
                // The passed handler hears onConnected only when discoveryAttempted is false.
                if (!discoveryAttempted && deviceStatusHandler != null) {
                    deviceStatusHandler.onConnected();
                }
            }

            @Override
            public void onDisconnected() {
                LogUtils.write(TAG, "Reader was disconnected when trying to reconnect");
                communicationManager.setRebooting(false);
                currentDeviceStatusHandler = deviceStatusHandler;
                if (deviceStatusHandler != null) {
                    deviceStatusHandler.onDisconnected();
                }
            }

            @Override
            public void onError(String s) {
                LogUtils.write(TAG, "Failed to reconnect on attempt " + (retryCount + 1));
                currentDeviceStatusHandler = deviceStatusHandler; // Restore handler
                Handler handler = new Handler(Looper.getMainLooper());
                // The retry is posted on the main looper; at a count of 2 the method reports a
                // disconnect and stops.
                handler.postDelayed(() -> retryReconnect(context, retryCount + 1, discoveryAttempted, deviceStatusHandler), 5000L);
            }
        });
    }

    /**
     * Both caches are cleared together, by release and by every device status post.
     */
    private void clearCachedResponses() {
        cachedCapabilities = null;
        cachedReaderVersion = null;
    }

    /**
     * The follow-up callback carries the original command and the data gathered so far, so the
     * final map is reported under the original command.
     */
    private void requestEncryptedDataStatus(Command command, EnumMap<Parameter, Object> previousData, DeviceResponseHandler responseHandler) {
        new RuaCommand(Command.EncryptedDataStatus, LandiCommandHelper.getEncryptedDataStatusCommand(), mTimeout).execute(communicationManager, new ResponseCallback(command, previousData, responseHandler));
    }

    /**
     * True only for a KSN that is present and non-empty; the value is cast to String.
     */
    private boolean hasKsn(EnumMap<Parameter, Object> responseMap) {
        if (responseMap.containsKey(Parameter.KSN)) {
            return !((String) responseMap.get(Parameter.KSN)).isEmpty();
        }
        return false;
    }

    /**
     * This check and the next four detect replies that carry their own encryption data. When KSN
     * is absent and any one of them is present, handleEncryptedResponse posts the reply unchanged.
     */
    private boolean hasRsaOaepData(EnumMap<Parameter, Object> responseMap) {
        return responseMap.containsKey(Parameter.RSAEncryptedDataOAEP)
                && !responseMap.get(Parameter.RSAEncryptedDataOAEP).toString().isEmpty();
    }

    private boolean hasSwipedDataWkPan(EnumMap<Parameter, Object> responseMap) {
        return responseMap.containsKey(Parameter.SwipedDataWKPAN)
                && !responseMap.get(Parameter.SwipedDataWKPAN).toString().isEmpty();
    }

    private boolean hasRsaWmData(EnumMap<Parameter, Object> responseMap) {
        return responseMap.containsKey(Parameter.RSAEncryptedDataWM)
                && !responseMap.get(Parameter.RSAEncryptedDataWM).toString().isEmpty();
    }

    private boolean hasAesKsn(EnumMap<Parameter, Object> responseMap) {
        return responseMap.containsKey(Parameter.AESKSN) && !responseMap.get(Parameter.AESKSN).toString().isEmpty();
    }

    private boolean hasRoamAesEmvData(EnumMap<Parameter, Object> responseMap) {
        return responseMap.containsKey(Parameter.RoamAESEncryptedEMVdata)
                && !responseMap.get(Parameter.RoamAESEncryptedEMVdata).toString().isEmpty();
    }

    /**
     * Either value may be absent, which leaves null in the status object.
     */
    private EncryptedDataStatusResponse toEncryptedDataStatus(EnumMap<Parameter, Object> data) {
        return new EncryptedDataStatusResponse((String) data.get(Parameter.KSN),
                (String) data.get(Parameter.EncryptedTrack));
    }

    /**
     * Walks the reader's list in order and returns the first AID also found in KNOWN_AIDS,
     * compared by AID string; the result is null when nothing matches.
     */
    private String findKnownAid(List availableAids) {
        for (ApplicationIdentifier identifier : (List<ApplicationIdentifier>) availableAids) {
            for (ApplicationIdentifier knownAid : KNOWN_AIDS) {
                if (knownAid.getAID().equals(identifier.getAID())) {
                    return knownAid.getAID();
                }
            }
        }
        return null;
    }

    private boolean hasPendingAids() {
        return pendingAids != null && pendingAids.size() > 0;
    }

    private List<ApplicationIdentifier> nextAidBatch(Command command) {
        // the AIDs are submitted to the reader at most 5 at a time
        int batchSize = 5;
        List<ApplicationIdentifier> batch;
        // Entries are taken from the front, so the submission order is kept. Example: 7 pending
        // AIDs give a batch of 5, leaving 2, then a batch of 2 that empties the queue.
        if (pendingAids.size() <= batchSize) {
            batch = new ArrayList<>(pendingAids);
            pendingAids.clear();
        } else {
            batch = new ArrayList<>(batchSize);
            for (int i = 0; i < batchSize; i++) {
                batch.add(pendingAids.remove(0));
            }
        }
        return batch;
    }

    /**
     * Sends the next batch; on success, ResponseCallback calls this again while AIDs remain.
     */
    private void submitPendingAids(Command command, DeviceResponseHandler responseHandler) {
        new RuaCommand(command, LandiCommandHelper.getSubmitAIDListCommand(command, nextAidBatch(command)), mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
    }

    /**
     * When communicationManager accepts the cancel, cancelWaitPending makes onError drop the
     * cancel-failed error that may follow. When it refuses, only a log line is written and the
     * caller hears nothing.
     */
    private void cancelWait() {
        LogUtils.write(TAG, "cancelWait");
        if (communicationManager.cancelExecute()) {
            cancelWaitPending = true;
        } else {
            LogUtils.write(TAG, "Cannot cancel at this point");
        }
    }

    /**
     * When responses are posted on the UI thread and this runs on another thread, the call is
     * posted to the UI thread; otherwise it runs now. In both cases the handler is called once and
     * then cleared.
     */
    private void notifyReleaseHandler() {
        if (RoamReaderUnifiedAPI.postResponseOnUIThread() && !isUiThread()) {
            postRunnableOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (releaseHandler == null) {
                        LogUtils.writeError(TAG, "Cannot post release status on null mReleaseHandler");
                        return;
                    }
                    releaseHandler.done();
                    releaseHandler = null;
                }
            });
        } else {
            if (releaseHandler != null) {
                releaseHandler.done();
                releaseHandler = null;
            }
        }
    }

    /**
     * This method issues a get e2ee custom config command
     */
    @Override
    public void getE2EEConfig(@NonNull final DeviceResponseHandler responseHandler) {
        // ResponseCallback parses the reply into a map of E2EEParameter values.
        LogUtils.writeInfo(TAG, "start E2EECustomConfig");
        String command = LandiCommandHelper.getE2EECustomConfigCommand();
        new RuaCommand(Command.GetE2EEConfig, command, mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
    }

    /**
     * This method issues commands to set the end-to-end encryption parameters of the connected reader.
     */
    @Override
    public void setE2EECustomConfig(E2EEMode mode, int nBin, boolean extensiveFlag, EndPanEncryptionType encPANEnd, EncryptionType encryptionType, PaddingType paddingType,
                                    MSRFormat msrFormat, EMVFormat emvFormat, @NonNull final DeviceResponseHandler responseHandler) {
        LogUtils.writeInfo(TAG, "start E2EECustomConfig");
        String command = LandiCommandHelper.getSetE2EECustomConfigCommand(mode, nBin, extensiveFlag, encPANEnd, encryptionType, paddingType, msrFormat, emvFormat);
        new RuaCommand(Command.SetE2EECustomConfig, command, mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
    }

    /**
     * This methods issues a command to reset end to end configuration parameters of the connected reader.
     */
    @Override
    public void resetE2EECustomConfig(@NonNull DeviceResponseHandler responseHandler) {
        LogUtils.writeInfo(TAG, "start resetE2EECustomConfig");
        new RuaCommand(Command.ResetE2EECustomConfig, LandiCommandHelper.resetE2EECustomConfigCommand(), mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
    }

    /**
     * This method issues command set E2EE obfuscation level
     */
    @Override
    public void setE2EEObfuscationLevel(final int level, @NonNull DeviceResponseHandler responseHandler) {
        LogUtils.writeInfo(TAG, "setE2EEObfuscationLevel");
        new RuaCommand(Command.E2EEObfuscationLevel, LandiCommandHelper.getE2EEObfuscationLevelCommand(level), mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
    }

    /**
     * This methods issues a command to destroy the end to end configuration parameters of the connected reader.
     */
    @Override
    public void destroyDeviceConfig(@NonNull DeviceResponseHandler responseHandler) {
        LogUtils.writeInfo(TAG, "start destroyDeviceConfig");
        new RuaCommand(Command.DestroyDeviceConfig, LandiCommandHelper.getDestroyDeviceConfigCommand(), mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
    }

    @Override
    protected void postDeviceStatusOnStatusHandler(final DeviceStatusHandler deviceStatusHandler, final boolean status, final String message) {
        // Every status change, connected or not, drops the cached version and capabilities, so a
        // reconnected or different reader is asked again.
        clearCachedResponses();
        super.postDeviceStatusOnStatusHandler(deviceStatusHandler, status, message);
    }

    /**
     * Raises STREAM_MUSIC one step for each missing step. Example: a maximum of 15 at a current
     * volume of 9 gives six raises, ending at the maximum.
     */
    protected void raiseVolume() {
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        final int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        final int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        final int volumeUpSteps = maxVolume - currentVolume;
        for (int i = 0; i < volumeUpSteps; i++) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_VIBRATE);
        }
    }

    /**
     * With no communication manager, only a log line is written and the callback is never called.
     */
    protected void openDevice(final DeviceConnectionInfo deviceConnectionInfo, final ConnectionBehavior connectionBehavior, final ConnectionCallback connectionCallback) {
        if (communicationManager != null) {
            communicationManager.open(deviceConnectionInfo, connectionBehavior, connectionCallback);
        } else {
            LogUtils.write(TAG, "Landi communication manager is null");
        }
    }

    /**
     * The close is reported through landiConnectionCallback; a null message means onClose starts
     * no audio-jack reinitialize.
     */
    protected void closeDevice(final String message) {
        if (communicationManager != null) {
            communicationManager.close(message, landiConnectionCallback);
        } else {
            LogUtils.write(TAG, "Landi communication manager is null");
        }
    }

    boolean isHeadsetPlugged() {
        return headsetPlugged;
    }

    /**
     * A null context, or no audio service, reads as no headset.
     */
    boolean isWiredHeadsetConnected(final Context context) {
        AudioManager manager = null;
        if (context != null) {
            manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        return (null != manager ? manager.isWiredHeadsetOn() : false);
    }

    /**
     * Reports once: notSupported when the audio jack is not supported, success when status is
     * true, otherwise failed with the message. The callback is then cleared, and later calls only
     * log.
     */
    protected void postTurnOnDeviceStatus(final boolean isAudioJackSupported, final boolean status, final String message) {
        if (turnOnDeviceCallback == null) {
            LogUtils.writeError(TAG, "null turnOnDeviceCallback cannot post status::" + turnOnDeviceCallback + "::error::" + message);
        } else {
            if (!isAudioJackSupported) {
                turnOnDeviceCallback.notSupported();
            } else if (status) {
                turnOnDeviceCallback.success();
            } else {
                turnOnDeviceCallback.failed(message);
            }

            turnOnDeviceCallback = null;
        }
    }

    /**
     * Runs on the UI thread when the API is set to post there and the caller is on another thread;
     * otherwise it runs inline.
     */
    protected void postTurnOnDeviceStatusOnUiThread(final boolean isAudioJackSupported, final boolean status, final String message) {
        if (RoamReaderUnifiedAPI.postResponseOnUIThread() && !isUiThread()) {
            postRunnableOnUiThread(new Runnable() {
                @Override
                public void run() {
                    postTurnOnDeviceStatus(isAudioJackSupported, status, message);
                }
            });
        } else {
            postTurnOnDeviceStatus(isAudioJackSupported, status, message);
        }
    }


    @Override
    public void readVersionExt(@NonNull final DeviceResponseHandler responseHandler) {
        new RuaCommand(Command.ReadVersionExt, LandiCommandHelper.getReadVersionCommandExt(), mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
    }

    /**
     * This method selects the End to End key
     *
     * @param keyLocator         the key locator index
     */
    @Override
    public void selectE2EKey(@NonNull final Integer keyLocator, @NonNull DeviceResponseHandler responseHandler) {
        new RuaCommand(Command.SelectE2EKey, LandiCommandHelper.getSelectE2ECommand(keyLocator), mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
    }

    /**
     * This method is used to get the contact card insertion status
     *
     * @deprecated This method is deprecated
     */
    @Override
    @Deprecated
    public void getCardInsertionStatus(@NonNull final DeviceResponseHandler responseHandler) {
        // The deprecated form checks the contact ICC slot.
        new RuaCommand(Command.CardInsertionStatus, LandiCommandHelper.getCardInsertionStatusCommand(SmartCardType.ICC), mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
    }

    @Override
    public void getCardInsertionStatus(SmartCardType smartCardType, @NonNull DeviceResponseHandler responseHandler) {
        new RuaCommand(Command.CardInsertionStatus, LandiCommandHelper.getCardInsertionStatusCommand(smartCardType), mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
    }

    /**
     * This method is used to get whether a card is present in the RF field
     *
     * @deprecated This method is deprecated
     */
    @Override
    @Deprecated
    public void getCardPresenceInRFFieldStatus(@NonNull final DeviceResponseHandler responseHandler) {
        new RuaCommand(Command.CardPresenceInRFFieldStatus, LandiCommandHelper.getCardPresenceInRFFieldStatusCommand(), mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
    }

    /**
     * This method is used to start the log recording
     */
    @Override
    public void startLogRecord(@NonNull final DeviceResponseHandler responseHandler) {
        // Without an argument, transaction logs only (true) is requested.
        new RuaCommand(Command.StartLogRecord, LandiCommandHelper.getStartLogRecordCommand(true), mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
    }

    @Override
    public void startLogRecord( final Boolean transactionLogsOnly, @NonNull final DeviceResponseHandler responseHandler) {
        new RuaCommand(Command.StartLogRecord, LandiCommandHelper.getStartLogRecordCommand(transactionLogsOnly), mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
    }

    /**
     * This method is used to stop the recording
     */
    @Override
    public void stopLogRecord(@NonNull final DeviceResponseHandler responseHandler) {
        new RuaCommand(Command.StopLogRecord, LandiCommandHelper.getStopLogRecordCommand(), mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
    }

    /**
     * This method is used to start the USB log recording
     */
    @Override
    public void startLogRecordViaUSB(@NonNull final DeviceResponseHandler responseHandler) {
        new RuaCommand(Command.StartLogRecordViaUSB, LandiCommandHelper.getStartLogRecordViaUSBCommand(), mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
    }

    /**
     * This method is used to stop the USB recording
     */
    @Override
    public void stopLogRecordViaUSB(@NonNull final DeviceResponseHandler responseHandler) {
        new RuaCommand(Command.StopLogRecordViaUSB, LandiCommandHelper.getStopLogRecordViaUSBCommand(), mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
    }

    /**
     * This method is used to retrieve the log that was recorded
     */
    @Override
    public void retrieveLog(@NonNull final DeviceResponseHandler responseHandler) {
        // ResponseCallback collects the pages and repeats this call with the same handler until
        // the reader reports no remaining data.
        new RuaCommand(Command.RetrieveLog, LandiCommandHelper.getRetrieveLogCommand(), mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
    }

    /**
     * This method is used to delete the log that was recorded
     */
    @Override
    public void deleteLog(@NonNull final DeviceResponseHandler responseHandler) {
        new RuaCommand(Command.DeleteLog, LandiCommandHelper.getDeleteLogCommand(), mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
    }

    /**
     * This method is used to reset the log that was recorded
     */
    @Override
    public void resetLog(@NonNull final DeviceResponseHandler responseHandler) {
        new RuaCommand(Command.ResetLog, LandiCommandHelper.getResetLogCommand(), mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
    }


    @Override
    public void deleteRsaOaepPublicKey(@NonNull String keyId, @NonNull DeviceResponseHandler deviceResponseHandler) {
        new RuaCommand(Command.DeleteRsaOaepPublicKey, LandiCommandHelper.getDeleteRsaOaepPublicKeyCommand(keyId), mTimeout).execute(communicationManager, new ResponseCallback(deviceResponseHandler));
    }


    @Override
    public void selectRsaOaepPublicKey(@NonNull final String keyId, @NonNull final DeviceResponseHandler deviceResponseHandler) {
        new RuaCommand(Command.SelectRsaOaepPublicKey, LandiCommandHelper.getSelectRsaOaepPublicKeyCommand(keyId), mTimeout).execute(communicationManager, new ResponseCallback(deviceResponseHandler));
    }

    @Override
    public void updateRsaOaepPublicKeyDynamically(@NonNull String keyName, @NonNull String keyFile, @NonNull String signature, @NonNull final DeviceResponseHandler deviceResponseHandler) {
        new RuaCommand(Command.UpdateRsaOaepPublicKeyDynamically, LandiCommandHelper.getUpdateRsaOaepPublicKeyDynamicallyCommand(keyName, keyFile, signature), mTimeout).execute(communicationManager, new ResponseCallback(deviceResponseHandler));
    }

    /**
     * This method issues waitForInsertion command to the reader
     *
     * @param timeout             timeout in seconds
     * @param cardType            The payment interface to wait on
     * @param deviceEventsHandler A {@link DeviceResponseHandler} which is invoked upon success or failure
     */
    @Override
    public void waitForInsertion(@NonNull final Integer timeout, @NonNull PaymentInterface cardType, @NonNull DeviceResponseHandler deviceEventsHandler) {

        // Same 0 to 65 second range as waitForCardRemoval, sent to the reader in milliseconds, but
        // this RuaCommand keeps mTimeout as its own timeout.
        if (timeout * 1000 > 0xFFFF || !(timeout >= 0)) {
            final EnumMap<Parameter, Object> data = new EnumMap<Parameter, Object>(Parameter.class);
            data.put(Parameter.Command, Command.WaitForInsertion);
            data.put(Parameter.ResponseCode, ResponseCode.Error);
            data.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
            postResponseOnUiThread(deviceEventsHandler, data);
        } else {
            canCallCancelWait = true;
            new RuaCommand(Command.WaitForInsertion, LandiCommandHelper.getWaitForInsertionCommand(timeout * 1000, cardType), mTimeout).execute(communicationManager, new ResponseCallback(deviceEventsHandler));
        }
    }

    /**
     * This method issues powerUpCard command to the reader
     *
     * @param cardType            The payment interface of the card
     * @param deviceEventsHandler A {@link DeviceResponseHandler} which is invoked upon success or failure
     */
    @Override
    public void powerUpCard(@NonNull PaymentInterface cardType, @NonNull DeviceResponseHandler deviceEventsHandler) {
        new RuaCommand(Command.PowerUpCard, LandiCommandHelper.getPowerCardCommand(true, cardType), mTimeout).execute(communicationManager, new ResponseCallback(deviceEventsHandler));
    }

    /**
     * This method issues powerDownCard command to the reader
     *
     * @param cardType            The payment interface of the card
     * @param deviceEventsHandler A {@link DeviceResponseHandler} which is invoked upon success or failure
     */
    @Override
    public void powerDownCard(@NonNull PaymentInterface cardType, @NonNull DeviceResponseHandler deviceEventsHandler) {
        new RuaCommand(Command.PowerDownCard, LandiCommandHelper.getPowerCardCommand(false, cardType), mTimeout).execute(communicationManager, new ResponseCallback(deviceEventsHandler));
    }

    /**
     * This method issues an APDU exchange command to the reader
     *
     * @param responseType         APDU Response Type. It can be Clear or OnGuard
     * @param cardType             The payment interface of the card
     * @param page                 The page to exchange
     * @param deviceEventsHandler  A {@link DeviceResponseHandler} which is invoked upon success or failure
     */
    @Override
    public void exchangeAPDU(@NonNull APDUResponseType responseType, @NonNull PaymentInterface cardType, @NonNull Integer page, @NonNull DeviceResponseHandler deviceEventsHandler) {
        new RuaCommand(Command.APDUExchange, LandiCommandHelper.getAPDUExchangeCommand(responseType, cardType, page), mTimeout).execute(communicationManager, new ResponseCallback(deviceEventsHandler));
    }

    /**
     * This method issues displays predefined screens command to the reader
     *
     * @param screenIndex     Value regarding the specific screen index
     * @param languageCode    A LanguageCode value which represents the language which will be used for displaying the corresponding screen or LanguageCode.UNKNOWN if default
     * @param responseHandler A {@link DeviceResponseHandler} which is invoked upon success or failure
     */
    @Override
    public void displayPredefinedScreen(@NonNull ScreenIndex screenIndex, LanguageCode languageCode, @NonNull DeviceResponseHandler responseHandler) {
        new RuaCommand(Command.DisplayPredefinedScreens, LandiCommandHelper.displayPredefinedScreensCommand(screenIndex, languageCode),
                mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
    }

    /**
     * This method issues echo command to the reader
     */
    @Override
    public void launchEchoCommand(@NonNull final DeviceResponseHandler deviceEventsHandler) {
        // The payload is fixed; on success the reply, if any, is returned as RawResponse hex.
        new RuaCommand(Command.EchoCommand, "FFFFFFFF0009010203040506070809", mTimeout).execute(communicationManager, new ResponseCallback(deviceEventsHandler));
    }

    @Override
    public void computeMacWithMasterSessionEncryption(@NonNull MacAlgorithm macAlgorithm, @NonNull String keyLocator, @NonNull String macInputData, @NonNull DeviceResponseHandler deviceEventsHandler) {
        // @NonNull is not enforced at run time, so null arguments are caught here and answered
        // with InvalidParameters; empty strings are still sent.
        if (keyLocator != null && macInputData != null) {
            new RuaCommand(Command.ComputeMacMasterSession, LandiCommandHelper.getComputeMacCommand(macAlgorithm, keyLocator, macInputData), mTimeout).execute(communicationManager, new ResponseCallback(deviceEventsHandler));
        } else {
            EnumMap<Parameter, Object> data = new EnumMap<>(Parameter.class);
            data.put(Parameter.Command, Command.ComputeMacMasterSession);
            data.put(Parameter.ResponseCode, ResponseCode.Error);
            data.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
            postResponseOnUiThread(deviceEventsHandler, data);
        }
    }

    @Override
    public void computeMacWithMasterSessionEncryption(@NonNull MacAlgorithm macAlgorithm, @NonNull String keyLocator, @NonNull Boolean isEncryptedPANIncluded, @NonNull Integer encryptedPANStartPointer, @NonNull Integer encryptedPANLength, @NonNull String macInputData, @NonNull DeviceResponseHandler deviceEventsHandler) {
        if (keyLocator != null && macInputData != null) {
            new RuaCommand(Command.ComputeMacMasterSession, LandiCommandHelper.getComputeMacCommand(macAlgorithm, keyLocator, isEncryptedPANIncluded, encryptedPANStartPointer, encryptedPANLength, macInputData), mTimeout).execute(communicationManager, new ResponseCallback(deviceEventsHandler));
        } else {
            EnumMap<Parameter, Object> data = new EnumMap<>(Parameter.class);
            data.put(Parameter.Command, Command.ComputeMacMasterSession);
            data.put(Parameter.ResponseCode, ResponseCode.Error);
            data.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
            postResponseOnUiThread(deviceEventsHandler, data);
        }
    }

    @Override
    public void verifyMacWithMasterSessionEncryption(@NonNull MacAlgorithm macAlgorithm, @NonNull String keyLocator, @NonNull String messageAuthenticationCode, @NonNull String macInputData, @NonNull DeviceResponseHandler deviceEventsHandler) {
        // Same null checks, covering the MAC to verify as well; ResponseCallback turns the reply
        // into a boolean VerifyMacResult.
        if (keyLocator != null && messageAuthenticationCode != null && macInputData != null) {
            new RuaCommand(Command.VerifyMacMasterSession, LandiCommandHelper.getVerifyMacCommand(macAlgorithm, keyLocator, messageAuthenticationCode, macInputData), mTimeout).execute(communicationManager, new ResponseCallback(deviceEventsHandler));
        } else {
            EnumMap<Parameter, Object> data = new EnumMap<>(Parameter.class);
            data.put(Parameter.Command, Command.VerifyMacMasterSession);
            data.put(Parameter.ResponseCode, ResponseCode.Error);
            data.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
            postResponseOnUiThread(deviceEventsHandler, data);
        }
    }

    @Override
    public void turnOffDevice(@NonNull final DeviceResponseHandler deviceEventsHandler) {
        // On success, ResponseCallback waits 50 ms before posting.
        new RuaCommand(Command.TurnOffDevice, LandiCommandHelper.getTurnOffDeviceCommand(), mTimeout).execute(communicationManager, new ResponseCallback(deviceEventsHandler));
    }

    @Override
    public void readMifareUltraLight(DeviceResponseHandler responseHandler) {
        // A new chain object is made for each call; its buffer and handler must be set before
        // execute.
        ChainAPDUCommands apdu = new ChainAPDUCommands();
        apdu.resultSB = new StringBuilder();
        apdu.handler = responseHandler;
        apdu.execute();
    }

    @Override
    public void getRKIErrorCode(@NonNull DeviceResponseHandler responseHandler) {
        new RuaCommand(Command.GetRKIErrorCode, LandiCommandHelper.getGetRKIErrorCodeCommand(), mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
    }

    /**
     * This method issues a command to read the module version
     */
    @Override
    public void readModuleVersion(@NonNull final DeviceResponseHandler responseHandler) {
        new RuaCommand(Command.ReadModuleVersion, LandiCommandHelper.getReadModuleVersionCommand(), mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
    }

    /**
     * This method issues a command to get the system counter
     */
    @Override
    public void getSystemCounter(@NonNull final DeviceResponseHandler responseHandler) {
        new RuaCommand(Command.GetSystemCounter, LandiCommandHelper.getGetSystemCounterCommand(), mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
    }

    /**
     * This method issues a command to control the LED
     */
    @Override
    public void ledControl(final LEDMode blue, final LEDMode yellow, final LEDMode green, final LEDMode red, @NonNull final DeviceResponseHandler responseHandler) {
        new RuaCommand(Command.LedControl, LandiCommandHelper.getLedControlCommand(blue, yellow, green, red), mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
    }

    /**
     * This method issues a command to get the battery info
     */
    @Override
    public void getBatteryInfo(@NonNull DeviceResponseHandler responseHandler) {
        new RuaCommand(Command.GetBatteryInfo, LandiCommandHelper.getGetBatteryInfoCommand(), mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
    }

    /**
     * This method issues a command to enable iAP
     */
    @Override
    public void enableiAP(Boolean bOpen, @NonNull final DeviceResponseHandler responseHandler) {
        new RuaCommand(Command.EnableiAP, LandiCommandHelper.getEnableiAPCommand(bOpen), mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
    }

    /**
     * This method is used to read the device information
     */
    @Override
    public void readDeviceInfo(@NonNull final DeviceResponseHandler responseHandler) {
        new RuaCommand(Command.ReadDeviceInfo, LandiCommandHelper.getReadDeviceInfoCommand(), mTimeout).execute(communicationManager, new ResponseCallback(responseHandler));
    }

    @SuppressLint("MissingPermission")
    @Override
    public void getAlreadyPairedDevices(Context context, @NonNull String aliasName, final @NonNull DeviceResponseHandler responseHandler) {
        // Runs synchronously and calls responseHandler directly on the calling thread. Bonded
        // devices whose name contains aliasName, ignoring case, are listed by name as Connected or
        // Paired, and devices sharing a name collapse into one entry. Any exception, such as no
        // Bluetooth adapter, a missing permission or a device with no name, yields Error with the
        // exception message under ErrorDetails.
        Map<Parameter, Object> cmdResponse;
        cmdResponse = new HashMap<>();
        cmdResponse.put(Parameter.Command, Command.alreadyPairedDevices);
        cmdResponse.put(Parameter.ResponseCode, ResponseCode.Error);

        try {
            BluetoothAdapter mBluetoothAdapter;
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // Bonded devices whose name contains the searched name
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            Map<String, String> devicesMap = new HashMap<>();
            for (BluetoothDevice device : pairedDevices) {

                if (device.getName().toLowerCase().contains(aliasName.toLowerCase())) {
                    String status = isConnected(device) ? "Connected" : "Paired";
                    devicesMap.put(device.getName(), status);
                }
            }

            cmdResponse.put(Parameter.ResponseCode, ResponseCode.Success);
            cmdResponse.put(Parameter.RawResponse, devicesMap);
            responseHandler.onResponse(cmdResponse);
        } catch (Exception e) {
            cmdResponse.put(Parameter.ErrorDetails, e.getMessage());
            responseHandler.onResponse(cmdResponse);
        }
    }

    /**
     * Calls BluetoothDevice's non-public isConnected method through reflection. Any failure is
     * rethrown as IllegalStateException, which getAlreadyPairedDevices catches.
     */
    public static boolean isConnected(BluetoothDevice device) {
        try {
            Method m = device.getClass().getMethod("isConnected", (Class[]) null);
            return (Boolean) m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads a card in steps, each started by the previous step's success: wait up to 30 s for a
     * MifareRF card, power it up, exchange APDUs for pages 0, 4, 8 and onward, power it down, then
     * post. Every step shares chainCommandCallback, and the first failure ends the chain with a
     * ReadMifareUltralight error.
     */
    public class ChainAPDUCommands {
        public DeviceResponseHandler handler;
        public StringBuilder resultSB;
        /**
         * Page number for the next APDU exchange. It steps by 4 per exchange, while each answer
         * adds 32 hex digits (16 bytes) to resultSB.
         */
        public int page = 0;

        public CommandCallback chainCommandCallback = new CommandCallback() {
            // Sent and timeout events are ignored, so a step that times out posts nothing to
            // handler.
            @Override
            public void onCommandSent(Command command, String message) {}

            @Override
            public void onCommandTimeout(Command command, String message) {}

            @Override
            public void onSuccess(Command cmd, byte[] responseData) {

                RuaCommand cmd2 = null;
                switch (cmd) {
                    case WaitForInsertion:
                        cmd2 = new RuaCommand(Command.PowerUpCard, LandiCommandHelper.getPowerCardCommand(true, PaymentInterface.MifareRF), mTimeout);
                        break;
                    case PowerUpCard:
                        cmd2 = new RuaCommand(Command.APDUExchange, LandiCommandHelper.getAPDUExchangeCommand(APDUResponseType.Clear ,PaymentInterface.MifareRF, 0), mTimeout);
                        break;
                    case APDUExchange:
                        // Parse device response for APDU data
                        String rsp = (String)LandiResponseParser.parseAPDUExchangeCommandResponse(responseData).get(Parameter.APDUAnswer);
                        // Cutout interested data and continue until we get an error
                        resultSB.append(rsp.substring(0, 32));
                        // The whole buffer is parsed after every exchange. Suspended asks for the
                        // next four pages, Error posts an error without powering the card down,
                        // and anything else powers the card down.
                        Map<Parameter, Object> data = LandiResponseParser.parseReadMifareUltralightCommandResponse(ByteUtils.hexString2Bytes(resultSB.toString()));
                        if (data.get(Parameter.ResponseCode) == ResponseCode.Suspended) {
                            page += 4;
                            cmd2 = new RuaCommand(Command.APDUExchange, LandiCommandHelper.getAPDUExchangeCommand(APDUResponseType.Clear ,PaymentInterface.MifareRF, page), mTimeout);
                        } else if (data.get(Parameter.ResponseCode) == ResponseCode.Error) {
                            EnumMap<Parameter, Object> cmdResponse = new EnumMap<>(Parameter.class);
                            cmdResponse.put(Parameter.Command, Command.ReadMifareUltralight);
                            cmdResponse.put(Parameter.ResponseCode, ResponseCode.Error);
                            postResponseOnUiThread(handler, cmdResponse);
                        } else {
                            cmd2 = new RuaCommand(Command.PowerDownCard, LandiCommandHelper.getPowerCardCommand(false, PaymentInterface.MifareRF), mTimeout);
                        }
                        break;
                    case PowerDownCard:
                        // The final map is parsed from the full buffer again, with the raw hex
                        // added under APDUAnswer.
                        data = LandiResponseParser.parseReadMifareUltralightCommandResponse(ByteUtils.hexString2Bytes(resultSB.toString()));
                        data.put(Parameter.APDUAnswer, resultSB.toString());
                        postResponseOnUiThread(handler, data);
                        break;
                    default:
                        break;
                }
                if (cmd2 != null) {
                    cmd2.execute(communicationManager, chainCommandCallback);
                }
            }

            @Override
            public void onError(Command command, ErrorCode errorCode, String message, byte[] responseData) {
                EnumMap<Parameter, Object> cmdResponse = new EnumMap<>(Parameter.class);
                cmdResponse.put(Parameter.Command, Command.ReadMifareUltralight);
                cmdResponse.put(Parameter.ResponseCode, ResponseCode.Error);
                cmdResponse.put(Parameter.ErrorCode, errorCode);
                postResponseOnUiThread(handler, cmdResponse);
            }

            @Override
            public void onSuspended(Command command) {
                EnumMap<Parameter, Object> cmdResponse = new EnumMap<>(Parameter.class);
                cmdResponse.put(Parameter.Command, Command.ReadMifareUltralight);
                cmdResponse.put(Parameter.ResponseCode, ResponseCode.Suspended);
                postResponseOnUiThread(handler, cmdResponse);
            }

            @Override
            public void onProgress(Command command, ProgressMessage message, String additionalMessage) {
                // Progress goes to the handler directly and is not posted to the UI thread.
                handler.onProgress(message, additionalMessage);
            }
        };

        public void execute() {
            // Waits 30000 ms for a card on the MifareRF interface.
            RuaCommand cmd1 = new RuaCommand(Command.WaitForInsertion, LandiCommandHelper.getWaitForInsertionCommand(30000, PaymentInterface.MifareRF), mTimeout);
            cmd1.execute(communicationManager, chainCommandCallback);
        }
    }

    /**
     * One callback per command. responseHandler is set to null after the final post, so each
     * callback answers once; multi-step flows hand the same handler to the next command.
     * originalCommand and previousData are set only for EncryptedDataStatus follow-ups.
     */
    class ResponseCallback implements CommandCallback {
        private final Command originalCommand;
        private DeviceResponseHandler responseHandler;
        private EnumMap<Parameter, Object> previousData;

        private ResponseCallback(Command originalCommand, EnumMap<Parameter, Object> previousData, DeviceResponseHandler responseHandler) {
            this.responseHandler = responseHandler;
            this.originalCommand = originalCommand;
            this.previousData = previousData;
        }

        ResponseCallback(DeviceResponseHandler responseHandler) {
            this(null, null, responseHandler);
        }

        // Posts the response when it carries encrypted data, otherwise adds the known encrypted data status or requests it
        private void handleEncryptedResponse(Command cmd, EnumMap<Parameter, Object> responseMap) {
            // A KSN in the reply becomes the new stored status, and the reply is posted. Example:
            // swipe data with a KSN is posted directly, and a later online DOL reply without any
            // encryption data then gets that KSN added.
            if (hasKsn(responseMap)) {
                encryptedDataStatus = toEncryptedDataStatus(responseMap);
                if (encryptedDataStatus.isRoamE2E()) {
                    BaseTrackData.addPackEncryptedTrackData(responseMap);
                }
                postResponseOnUiThread(responseHandler, responseMap);
                responseHandler = null;
            } else if (!hasRsaOaepData(responseMap) && !hasSwipedDataWkPan(responseMap) && !hasRsaWmData(responseMap)
                    && !hasAesKsn(responseMap) && !hasRoamAesEmvData(responseMap)) {
                // No encryption data in the reply. With a stored status, its KSN is added, plus
                // the encrypted track when isRoamE2E; with none stored, the reader is asked for
                // EncryptedDataStatus and the reply is posted once that answer arrives.
                if (encryptedDataStatus != null) {
                    responseMap.put(Parameter.KSN, encryptedDataStatus.getKSN());
                    if (encryptedDataStatus.isRoamE2E()) {
                        responseMap.put(Parameter.EncryptedTrack, encryptedDataStatus.getEncryptedTrack());
                        BaseTrackData.addPackEncryptedTrackData(responseMap);
                    }
                    postResponseOnUiThread(responseHandler, responseMap);
                    responseHandler = null;
                } else {
                    requestEncryptedDataStatus(cmd, responseMap, responseHandler);
                }
            } else {
                // The reply carries other encryption data, so it is posted unchanged.
                postResponseOnUiThread(responseHandler, responseMap);
                responseHandler = null;
            }
        }

        /**
         * A swipe cancelled by cancel wait is posted as is. Other swipe errors still query
         * EncryptedDataStatus; the earlier map is merged after the Success code is set, so its
         * Error code and ErrorCode win in the final map.
         */
        private void handleSwipeError(EnumMap<Parameter, Object> responseMap, ErrorCode errorCode, String errorMessage, Command cmd) {
            if (errorCode == ErrorCode.CommandCancelledUponReceiptOfACancelWaitCommand) {
                postResponseOnUiThread(responseHandler, responseMap);
                responseHandler = null;
            } else {
                requestEncryptedDataStatus(cmd, responseMap, responseHandler);
            }
        }

        @Override
        public void onCommandSent(Command cmd, String msg) {
            LogUtils.write(TAG, "LandiCommandCallback::onCaseSent::Command::" + cmd.toString() + "::message::" + msg);
            // Progress is sent only while a handler remains. Most commands get CommandSent;
            // transaction start and stop get card prompts.
            if (responseHandler != null) {
                switch (cmd) {
                    case EMVStartTransaction:
                        postProgressOnUiThread(responseHandler, ProgressMessage.PleaseInsertCard,
                                " Command " + cmd.toString() + " sent. Please Insert Card after beep.");
                        break;
                    case EMVStopTransaction:
                        postProgressOnUiThread(responseHandler, ProgressMessage.PleaseRemoveCard,
                                " Command " + cmd.toString() + " sent. Please remove Card after beep.");
                        break;
                    case EMVFinalApplicationSelection:
                        // Stays silent while an AID chosen automatically is being selected, since
                        // the app did not issue this selection.
                        if (!awaitingStartTransaction) {
                            postProgressOnUiThread(responseHandler, ProgressMessage.CommandSent,
                                    " Command " + cmd.toString() + " sent. Waiting for response.");
                        }
                        break;
                    case WaitForMagneticCardSwipe:
                        postProgressOnUiThread(responseHandler, ProgressMessage.WaitingforCardSwipe,
                                " Command " + cmd.toString() + " sent. Please swipe the card.");
                        break;
                    case JsonProvisioning:
                        // JSON provisioning calls the handler directly rather than through the
                        // UI-thread post, so the provisioning handler decides where to post.
                        responseHandler.onProgress(ProgressMessage.CommandSent, cmd.toString());
                        break;
                    case ResetDevice:
                        if (!communicationManager.isRebooting()) {
                            postProgressOnUiThread(responseHandler, ProgressMessage.CommandSent,
                                    " Command " + cmd.toString() + " sent. Waiting for response.");
                        }
                        break;
                    case GetFirmwareVersion:
                        if (!suppressCommandSentProgress) {
                            postProgressOnUiThread(responseHandler, ProgressMessage.CommandSent,
                                    " Command " + cmd.toString() + " sent. Waiting for response.");
                        }
                        break;
                    default:
                        postProgressOnUiThread(responseHandler, ProgressMessage.CommandSent,
                                " Command " + cmd.toString() + " sent. Waiting for response.");
                        break;
                }
            }
        }

        @Override
        public void onCommandTimeout(Command command, String msg) {
            LogUtils.write(TAG, "LandiCommandCallback::onCaseTimeout::Command::" + command.toString() + "::message::" + msg);
            // A timeout ends the command. The pending PAN and the device info pages read so far
            // are cleared and ReaderTimeout is posted once.
            canCallCancelWait = false;
            EnumMap<Parameter, Object> data = new EnumMap<>(Parameter.class);
            data.put(Parameter.Command, command);
            data.put(Parameter.ResponseCode, ResponseCode.Error);
            data.put(Parameter.ErrorCode, ErrorCode.ReaderTimeout);
            mOnGuardEncryptedPan = "";
            if (command == Command.ReadDeviceInfo) {
                deviceInfoBuffer.setLength(0);
            }
            // Posted under the command that timed out. In chained flows that is the follow-up, for
            // example EncryptedDataStatus rather than the swipe.
            postResponseOnUiThread(responseHandler, data);
            responseHandler = null;
        }

        @Override
        public void onProgress(Command command, ProgressMessage message, String additionalMessage) {
            // Detection progress ends the wait phase and clears canCallCancelWait; prompts that
            // send the reader back to waiting set it again.
            if (ProgressMessage.SwipeDetected == message || ProgressMessage.CardInserted == message
                    || ProgressMessage.TapDetected == message
                    || ProgressMessage.ApplicationSelectionCompleted == message) {
                canCallCancelWait = false;
            }
            if (ProgressMessage.UnknownAID == message || ProgressMessage.ICCErrorSwipeCard == message
                    || ProgressMessage.ReinsertCard == message || ProgressMessage.SwipeErrorReswipeMagStripe == message
                    || ProgressMessage.PleaseInsertCard == message
                    || ProgressMessage.ContactlessTransactionRevertedToContact == message
                    || ProgressMessage.ContactlessInterfaceFailedTryContact == message
                    || ProgressMessage.ApplicationSelectionStarted == message) {
                canCallCancelWait = true;
            }
            LogUtils.write(TAG, "LandiCommandCallback::onProgress::Command::" + command.toString() + "::message::" + additionalMessage);
            postProgressOnUiThread(responseHandler, message, additionalMessage);
        }

        @Override
        public void onSuccess(Command cmd, byte[] responseBytes) {
            if (LogUtils.isEnabled()) {
                if (responseBytes != null && responseBytes.length > 0) {
                    LogUtils.write(TAG, "LandiCommandCallback::onSuccess::Command::" + cmd.toString() + "::message::"
                            + ByteUtils.byteArray2HexString(responseBytes));
                } else {
                    LogUtils.write(TAG, "LandiCommandCallback::onSuccess::Command::" + cmd.toString());
                }
            }
            // Any success ends the wait; only StartVas sets the flag again below.
            canCallCancelWait = false;
            EnumMap<Parameter, Object> data = new EnumMap<>(Parameter.class);
            data.put(Parameter.Command, cmd);
            if (responseBytes != null && responseBytes.length > 0) {
                // A reply whose bytes read 63F2 in hex is reported as Suspended; any other reply,
                // including an empty or null one, is reported as Success.
                if (ByteUtils.byteArray2HexString(responseBytes).equals("63F2")) {
                    data.put(Parameter.ResponseCode, ResponseCode.Suspended);
                } else {
                    data.put(Parameter.ResponseCode, ResponseCode.Success);
                }
            } else {
                data.put(Parameter.ResponseCode, ResponseCode.Success);
            }
            switch (cmd) {
                case EMVStartTransaction:
                // Parsed with the five parsing DOLs. The ResponseType found chooses the handling
                // below, and a reply without one is posted as is.
                case EMVFinalApplicationSelection: {
                    data.putAll(LandiResponseParser.parseEMVCommandResponse(cmd, amountDOL, responseDOL,
                            onlineDOL, contactlessResponseDOL, contactlessOnlineDOL, responseBytes));
                    if (data.containsKey(Parameter.ResponseType)) {
                        ResponseType type = (ResponseType) data.get(Parameter.ResponseType);
                        switch (type) {
                            // Contactless replies post TapDetected progress first.
                            case CONTACTLESS_ONLINE_DOL:
                            case CONTACTLESS_RESPONSE_DOL:
                                postProgressOnUiThread(responseHandler, ProgressMessage.TapDetected, null);
                                handleEncryptedResponse(cmd, data);
                                break;
                            case ONLINE_DOL:
                            case RESPONSE_DOL:
                            case MAGSTRIPE_DOL:
                                handleEncryptedResponse(cmd, data);
                                break;
                            case MAGNETIC_CARD_DATA:
                                postProgressOnUiThread(responseHandler, ProgressMessage.SwipeDetected,
                                        "Card swipe detected. Sending encrypted data status command...");
                                handleEncryptedResponse(cmd, data);
                                // The virtual track data is read after handleEncryptedResponse,
                                // which may already have posted the map.
                                mOnGuardEncryptedPan = (String) data.get(Parameter.VirtualTrackData);
                                break;
                            case LIST_OF_AIDS: {
                                String knownAid = findKnownAid((List) data.get(Parameter.ListOfApplicationIdentifiers));
                                // RP350x: select a known AID automatically
                                if (getType() == DeviceType.RP350x && knownAid != null) {
                                    // The flag makes the selection's reply, a CONTACT_AMOUNT_DOL,
                                    // come back relabeled as EMVStartTransaction. The same handler
                                    // is reused, and this callback posts nothing.
                                    awaitingStartTransaction = true;
                                    Map<Parameter, Object> selection = new HashMap<>();
                                    selection.put(Parameter.Command, Command.EMVFinalApplicationSelection);
                                    selection.put(Parameter.ApplicationIdentifier, knownAid);
                                    sendCommand(selection, responseHandler);
                                    break;
                                }
                                // Without automatic selection, the list goes to the app, which
                                // answers with EMVFinalApplicationSelection.
                                postResponseOnUiThread(responseHandler, data);
                                responseHandler = null;
                                break;
                            }
                            case CONTACT_AMOUNT_DOL:
                                // Replies from other device types, and RP350x replies matching
                                // neither branch, are posted unchanged.
                                if (getType() == DeviceType.RP350x) {
                                    if (cmd != Command.EMVStartTransaction) {
                                        if (cmd == Command.EMVFinalApplicationSelection && awaitingStartTransaction) {
                                            // After the relabel, the app sees a start-transaction
                                            // reply and never learns of the automatic selection.
                                            data.put(Parameter.Command, Command.EMVStartTransaction);
                                            awaitingStartTransaction = false;
                                        }
                                    } else if (data.containsKey(Parameter.ApplicationIdentifier)
                                            && data.containsKey(Parameter.ApplicationLabel)
                                            && data.containsKey(Parameter.ApplicationPriorityIndicator)) {
                                        // Example: priority indicator 81 gives a first byte of
                                        // 0x81, and 0x81 & 0x80 is non-zero, so an unknown AID is
                                        // held back. Indicator 01 leaves the reply as a normal
                                        // amount DOL.
                                        byte[] priorityIndicator = HexUtils.convertHexToByteArray(data.get(Parameter.ApplicationPriorityIndicator).toString());
                                        ArrayList<ApplicationIdentifier> aids = new ArrayList<>();
                                        aids.add(new ApplicationIdentifier(data.get(Parameter.ApplicationIdentifier).toString(),
                                                data.get(Parameter.ApplicationPriorityIndicator).toString(),
                                                data.get(Parameter.ApplicationLabel).toString()));
                                        // Report an unknown AID with bit 8 of its priority indicator set as an AID list,
                                        // and keep the response to replay it on final application selection
                                        if ((priorityIndicator[0] & 0x80) > 0 && findKnownAid(aids) == null) {
                                            pendingAid = data.get(Parameter.ApplicationIdentifier).toString();
                                            pendingResponseData = responseBytes;
                                            data.clear();
                                            data.put(Parameter.Command, Command.EMVStartTransaction);
                                            data.put(Parameter.ResponseCode, ResponseCode.Success);
                                            data.put(Parameter.ResponseType, ResponseType.LIST_OF_AIDS);
                                            data.put(Parameter.CardType, CardType.ContactEMV);
                                            data.put(Parameter.ListOfApplicationIdentifiers, aids);
                                            // This callback's own onProgress runs, raising
                                            // canCallCancelWait and posting
                                            // ApplicationSelectionStarted with C001 before the
                                            // list is posted.
                                            onProgress(Command.EMVStartTransaction, ProgressMessage.ApplicationSelectionStarted, "C001");
                                        }
                                    }
                                }
                                postResponseOnUiThread(responseHandler, data);
                                responseHandler = null;
                                break;
                            default:
                                postResponseOnUiThread(responseHandler, data);
                                responseHandler = null;
                                break;
                        }
                        break;
                    }
                    postResponseOnUiThread(responseHandler, data);
                    responseHandler = null;
                    break;
                }
                case StartMagStripeTransaction:
                case EMVTransactionData:
                case EMVContinueOnlineStartTransaction:
                case EMVCompleteTransaction:
                case EMVResumeTransaction:
                    // The other transaction replies always pass through the encrypted data
                    // handling.
                    data.putAll(LandiResponseParser.parseEMVCommandResponse(cmd, amountDOL, responseDOL,
                            onlineDOL, contactlessResponseDOL, contactlessOnlineDOL, responseBytes));
                    handleEncryptedResponse(cmd, data);
                    break;
                case SubmitAIDsList:
                case SubmitAIDsWithTLVDataList:
                case SubmitContactlessAIDsList:
                    // More AIDs are queued, so the next batch goes out with the same handler and
                    // nothing is posted yet. An error on a batch is posted by onError, and the
                    // remaining AIDs stay queued until the next submit replaces them.
                    if (hasPendingAids()) {
                        submitPendingAids(cmd, responseHandler);
                        break;
                    }
                    postResponseOnUiThread(responseHandler, data);
                    responseHandler = null;
                    break;
                case APDUExchange:
                    data.putAll(LandiResponseParser.parseAPDUExchangeCommandResponse(responseBytes));
                    postResponseOnUiThread(responseHandler, data);
                    responseHandler = null;
                    break;
                case WaitForMagneticCardSwipe:
                    data.put(Parameter.ResponseType, ResponseType.MAGNETIC_CARD_DATA);
                    data.putAll(LandiResponseParser.parseReadMagneticCardDataCommandResponse(responseBytes));
                    postProgressOnUiThread(responseHandler, ProgressMessage.SwipeDetected,
                            "Card swipe detected. Sending encrypted data status command...");
                    // A swipe reply is never posted directly: the encrypted data status is fetched
                    // first and merged in.
                    requestEncryptedDataStatus(cmd, data, responseHandler);
                    break;
                case JsonProvisioning:
                    if (responseHandler != null) {
                        // The handler is kept, not cleared, so the chunk chain can continue
                        // through it.
                        responseHandler.onResponse(data);
                    }
                    break;
                case GetFirmwareVersion:
                    data.putAll(LandiResponseParser.parseFirmwareVersion(responseBytes));
                    postResponseOnUiThread(responseHandler, data);
                    responseHandler = null;
                    break;
                case RawCommand:
                    if (responseBytes != null && responseBytes.length > 0) {
                        data.put(Parameter.RawResponse, ByteUtils.byteArray2HexString(responseBytes));
                        data.put(Parameter.RawResponseWithResponseCode, ByteUtils.byteArray2HexString(responseBytes) + "9000");
                    }
                    postResponseOnUiThread(responseHandler, data);
                    responseHandler = null;
                    break;
                case ReadVersion: {
                    cachedReaderVersion = LandiResponseParser.parseReaderVersion(responseBytes, getType());
                    ReaderVersionInfo info = (ReaderVersionInfo) cachedReaderVersion.get(Parameter.ReaderVersionInfo);
                    // Valid only with at least 190 bytes and a hardware type. Otherwise the cache
                    // is dropped and UnknownError is posted, so the next readVersion asks the
                    // reader again.
                    if (responseBytes.length >= 190 && info != null && !TextUtils.isEmpty(info.getHardwareType())) {
                        data.putAll(cachedReaderVersion);
                        postResponseOnUiThread(responseHandler, data);
                    } else {
                        cachedReaderVersion = null;
                        postResponseOnUiThread(responseHandler, createErrorResponseMap(Command.ReadVersion, ErrorCode.UnknownError));
                    }
                    responseHandler = null;
                    break;
                }
                case ReadKeyMappingInfo:
                    data.putAll(LandiResponseParser.parseKeyMappingInfo(responseBytes));
                    postResponseOnUiThread(responseHandler, data);
                    responseHandler = null;
                    break;
                case ReadCertificateFilesVersion:
                    data.putAll(LandiResponseParser.parseCertificateFilesVersion(responseBytes));
                    postResponseOnUiThread(responseHandler, data);
                    responseHandler = null;
                    break;
                case EncryptedDataStatus:
                    // Merge order: relabel with the original command, copy the earlier data, then
                    // let the parsed status fields overwrite it. The status is stored for later
                    // transaction replies.
                    data.put(Parameter.Command, originalCommand);
                    if (previousData != null) {
                        data.putAll(previousData);
                    }
                    data.putAll(LandiResponseParser.parseEncryptedDataStatusCommandResponse(responseBytes));
                    encryptedDataStatus = toEncryptedDataStatus(data);
                    if (encryptedDataStatus.isRoamE2E()) {
                        BaseTrackData.addPackEncryptedTrackData(data);
                    }
                    postResponseOnUiThread(responseHandler, data);
                    responseHandler = null;
                    break;
                case ReadCapabilities:
                    cachedCapabilities = LandiResponseParser.parseReaderCapabilities(getType(), responseBytes);
                    // Valid only with at least 31 bytes, a serial number and terminal
                    // capabilities; otherwise the same fallback as ReadVersion applies.
                    if (responseBytes.length >= 31 && cachedCapabilities.containsKey(Parameter.InterfaceDeviceSerialNumber)
                            && cachedCapabilities.containsKey(Parameter.TerminalCapabilities)) {
                        data.putAll(cachedCapabilities);
                        postResponseOnUiThread(responseHandler, data);
                    } else {
                        cachedCapabilities = null;
                        postResponseOnUiThread(responseHandler, createErrorResponseMap(Command.ReadCapabilities, ErrorCode.UnknownError));
                    }
                    responseHandler = null;
                    break;
                case RetrieveKSN:
                    data.put(Parameter.KSN, ByteUtils.byteArray2HexString(responseBytes));
                    postResponseOnUiThread(responseHandler, data);
                    responseHandler = null;
                    break;
                case CollectKeyedCardData:
                    data.putAll(LandiResponseParser.parseKeyedCardDataReturned(responseBytes));
                    postResponseOnUiThread(responseHandler, data);
                    responseHandler = null;
                    break;
                case CollectKeyedCardDataOnGuard:
                    data.putAll(LandiResponseParser.parseKeyedCardDataReturned(responseBytes));
                    // Keyed OnGuard data is completed with the encrypted data status before it is
                    // posted.
                    requestEncryptedDataStatus(cmd, data, responseHandler);
                    break;
                case KeyPadControl:
                    // An empty reply is reported as PIN_BY_PASS. Otherwise the keypad's PIN type
                    // chooses the parser; with no keypad control or another type, only Command and
                    // ResponseCode are posted.
                    if (responseBytes != null && responseBytes.length != 0) {
                        if (getKeypadControl() != null
                                && getKeypadControl().getPinType() == KeyPadControl.PIN_TYPE.TDES_BLOCK_PIN) {
                            data.putAll(LandiResponseParser.parseTDESBlockPINKeypadControlResponse(ByteUtils.byteArray2HexString(responseBytes)));
                        }
                        if (getKeypadControl() != null
                                && getKeypadControl().getPinType() == KeyPadControl.PIN_TYPE.MASTER_SESSION_PIN) {
                            data.putAll(LandiResponseParser.parseMasterSessionPINKeypadControlResponse(ByteUtils.byteArray2HexString(responseBytes)));
                        }
                    } else {
                        data.put(Parameter.ResponseCode, ResponseCode.Error);
                        data.put(Parameter.ErrorCode, ErrorCode.PIN_BY_PASS);
                    }
                    postResponseOnUiThread(responseHandler, data);
                    responseHandler = null;
                    break;
                case BatteryInfo:
                    // A level read as 110 is reported as 100.
                    if (HexUtils.byteArrayToInt(responseBytes) > 100) {
                        data.put(Parameter.BatteryLevel, 100);
                    } else {
                        data.put(Parameter.BatteryLevel, HexUtils.byteArrayToInt(responseBytes));
                    }
                    postResponseOnUiThread(responseHandler, data);
                    responseHandler = null;
                    break;
                case BatteryInfoWithChargingStatus: {
                    int batteryLevel = HexUtils.byteArrayToInt(responseBytes);
                    // 255 means the device is charging
                    if (batteryLevel == 255) {
                        data.put(Parameter.IsDeviceCharging, Boolean.TRUE);
                        data.put(Parameter.BatteryLevel, -1);
                    } else {
                        // Example: 120 becomes 100, and values up to 100 pass unchanged.
                        if (batteryLevel > 100) {
                            batteryLevel = 100;
                        }
                        data.put(Parameter.IsDeviceCharging, Boolean.FALSE);
                        data.put(Parameter.BatteryLevel, batteryLevel);
                    }
                    postResponseOnUiThread(responseHandler, data);
                    responseHandler = null;
                    break;
                }
                case DeviceStatistics:
                    data.putAll(LandiResponseParser.parseDeviceStatistics(responseBytes));
                    postResponseOnUiThread(responseHandler, data);
                    responseHandler = null;
                    break;
                case GetVasVersion:
                    data.putAll(LandiResponseParser.parseVASDataForParameter(responseBytes, Parameter.VasVersion));
                    postResponseOnUiThread(responseHandler, data);
                    responseHandler = null;
                    break;
                case GetVasMerchantCount:
                    data.put(Parameter.VasMerchantCount, HexUtils.byteArrayToInt(responseBytes));
                    postResponseOnUiThread(responseHandler, data);
                    responseHandler = null;
                    break;
                case GetVasErrorMessage:
                    data.putAll(LandiResponseParser.parseVASDataForParameter(responseBytes, Parameter.LastVasErrorMessage));
                    postResponseOnUiThread(responseHandler, data);
                    responseHandler = null;
                    break;
                case GetVasExchangedMessageLog:
                    data.putAll(LandiResponseParser.parseVASDataForParameter(responseBytes, Parameter.VasExchangedMessageLog));
                    postResponseOnUiThread(responseHandler, data);
                    responseHandler = null;
                    break;
                case AddVasMerchant:
                case EnableVasModeForMerchant:
                    // Only a first byte of 3 is an error; any other value keeps Success.
                    if (responseBytes[0] == 3) {
                        data.put(Parameter.ResponseCode, ResponseCode.Error);
                        data.put(Parameter.ErrorCode, ErrorCode.VasBadLength);
                    }
                    postResponseOnUiThread(responseHandler, data);
                    responseHandler = null;
                    break;
                case EnableVasMode:
                case EnableVasPlseState:
                    if (responseBytes[0] == 2) {
                        data.put(Parameter.ResponseCode, ResponseCode.Error);
                        data.put(Parameter.ErrorCode, ErrorCode.VasBadValue);
                    }
                    postResponseOnUiThread(responseHandler, data);
                    responseHandler = null;
                    break;
                case GetFirmwareChecksumInfo:
                    data.put(Parameter.FirmwareChecksum,
                            StringUtils.replaceNonASCIICharacters(ByteUtils.byteArray2ASCIIString(responseBytes)));
                    postResponseOnUiThread(responseHandler, data);
                    responseHandler = null;
                    break;
                case GetVasDataForMerchant:
                    data.putAll(LandiResponseParser.parseVasData(responseBytes));
                    postResponseOnUiThread(responseHandler, data);
                    responseHandler = null;
                    break;
                case ClearVasMerchants:
                case GetVasDataWithTimer: {
                    // 0 is success, and 2 and 20 map to errors; any other non-zero value still
                    // reports Success.
                    byte status = responseBytes[0];
                    if (status != 0) {
                        if (status == 2) {
                            data.put(Parameter.ResponseCode, ResponseCode.Error);
                            data.put(Parameter.ErrorCode, ErrorCode.VasBadValue);
                        } else if (status == 20) {
                            data.put(Parameter.ResponseCode, ResponseCode.Error);
                            data.put(Parameter.ErrorCode, ErrorCode.VasParameterNotSet);
                        }
                    }
                    postResponseOnUiThread(responseHandler, data);
                    responseHandler = null;
                    break;
                }
                case StartVas: {
                    canCallCancelWait = true;
                    // A first byte other than 0 or 1 leaves VasShouldProceedWithPayment out of the
                    // map.
                    byte proceed = responseBytes[0];
                    if (proceed == 0) {
                        data.put(Parameter.VasShouldProceedWithPayment, Boolean.FALSE);
                    } else if (proceed == 1) {
                        data.put(Parameter.VasShouldProceedWithPayment, Boolean.TRUE);
                    }
                    data.put(Parameter.VasResponseCodeInfo, VasResponseCode.getEnum(responseBytes[1]));
                    postResponseOnUiThread(responseHandler, data);
                    responseHandler = null;
                    break;
                }
                case CollectZipCode:
                    data.put(Parameter.ZipCode, ByteUtils.byteArray2ASCIIString(responseBytes));
                    postResponseOnUiThread(responseHandler, data);
                    responseHandler = null;
                    break;
                case CollectTipAmount:
                    data.put(Parameter.TipAmount, ByteUtils.byteArray2ASCIIString(responseBytes));
                    postResponseOnUiThread(responseHandler, data);
                    responseHandler = null;
                    break;
                case CaptureKeyPress:
                    data.putAll(LandiResponseParser.parseKeyPressedCaptured(responseBytes));
                    postResponseOnUiThread(responseHandler, data);
                    responseHandler = null;
                    break;
                case ReadVersionExt:
                    data.put(Parameter.ReaderVersionInfoExt, ReaderVersionInfoExt.newInstance(responseBytes));
                    postResponseOnUiThread(responseHandler, data);
                    responseHandler = null;
                    break;
                case CardInsertionStatus:
                    data.put(Parameter.CardInsertionStatus,
                            LandiResponseParser.parseCardInsertionStatusResponse(responseBytes));
                    postResponseOnUiThread(responseHandler, data);
                    responseHandler = null;
                    break;
                case CardPresenceInRFFieldStatus:
                    data.put(Parameter.IsCardPresentInRFField,
                            Boolean.valueOf(LandiResponseParser.parseCardPresenceInRFFieldStatusResponse(responseBytes)));
                    postResponseOnUiThread(responseHandler, data);
                    responseHandler = null;
                    break;
                case CustomMenuSelection:
                    data.put(Parameter.CustomMenuSelectionResponse,
                            Integer.valueOf(LandiResponseParser.parseCustomMenuSelectionResponse(responseBytes)));
                    postResponseOnUiThread(responseHandler, data);
                    responseHandler = null;
                    break;
                case RetrieveLog: {
                    // Each page appends logKey. When logRemainingIndicatorKey is true, retrieveLog
                    // runs again with this handler, and this callback posts nothing.
                    Map logs = LandiResponseParser.parseDeviceLogsResponse(responseBytes);
                    deviceLogsBuffer.append(logs.get("logKey"));
                    // keep reading while the reader reports remaining log data
                    if ((Boolean) logs.get("logRemainingIndicatorKey")) {
                        getConfigurationManager().retrieveLog(responseHandler);
                        break;
                    }
                    data.put(Parameter.DeviceLogs, deviceLogsBuffer.toString());
                    postResponseOnUiThread(responseHandler, data);
                    responseHandler = null;
                    deviceLogsBuffer.setLength(0);
                    break;
                }
                case EchoCommand:
                    if (responseBytes != null && responseBytes.length > 0) {
                        data.put(Parameter.RawResponse, ByteUtils.byteArray2HexString(responseBytes));
                    }
                    postResponseOnUiThread(responseHandler, data);
                    responseHandler = null;
                    break;
                case UpdateRsaOaepPublicKeyDynamically:
                    data.putAll(LandiResponseParser.parseUpdateRsaOaepPublicKeyResponse(responseBytes));
                    postResponseOnUiThread(responseHandler, data);
                    responseHandler = null;
                    break;
                case SelectRsaOaepPublicKey:
                case DeleteRsaOaepPublicKey:
                    data.putAll(LandiResponseParser.parseSelectAndDeletePublicKeyResponse(responseBytes));
                    postResponseOnUiThread(responseHandler, data);
                    responseHandler = null;
                    break;
                case LoadRsaOaepCertificate:
                case LoadRsaOaepRootCertificate:
                case LoadRsaOaepIntermediateCertificate:
                case LoadRsaOaepPublicKey:
                    data.putAll(LandiResponseParser.parseLoadRsaOaepCertificateResponse(responseBytes));
                    postResponseOnUiThread(responseHandler, data);
                    responseHandler = null;
                    break;
                case ComputeMacMasterSession:
                    data.putAll(LandiResponseParser.parseComputeMacResponse(ByteUtils.byteArray2HexString(responseBytes)));
                    postResponseOnUiThread(responseHandler, data);
                    responseHandler = null;
                    break;
                case VerifyMacMasterSession:
                    data.put(Parameter.VerifyMacResult,
                            Boolean.valueOf(LandiResponseParser.parseVerifyMacResponse(responseBytes)));
                    postResponseOnUiThread(responseHandler, data);
                    responseHandler = null;
                    break;
                case GetE2EEConfig:
                    if (responseHandler != null) {
                        try {
                            // Keeps only digits and semicolons, splits on semicolons, and pairs
                            // value i with the i-th E2EEParameter in declaration order. Example:
                            // 1;0;3 sets the first three parameters, and any extra beyond the
                            // shorter list is ignored. An empty field, as in 1;;3, fails parseInt,
                            // and the whole reply becomes InvalidParameters.
                            String[] values = ByteUtils.byteArray2ASCIIString(responseBytes).replaceAll("[^0-9;]", "")
                                    .split(";");
                            HashMap config = new HashMap<>();
                            E2EEParameter[] parameters = E2EEParameter.values();
                            for (int i = 0; i < parameters.length && i < values.length; i++) {
                                int value = Integer.parseInt(values[i]);
                                E2EEParameter parameter = parameters[i];
                                config.put(parameter, parameter.getEnumValue(value));
                            }
                            data.put(Parameter.E2EEConfig, config);
                            postResponseOnUiThread(responseHandler, data);
                            responseHandler = null;
                        } catch (Exception e) {
                            LogUtils.write(TAG, e);
                            data.put(Parameter.ResponseCode, ResponseCode.Error);
                            data.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
                            postResponseOnUiThread(responseHandler, data);
                            responseHandler = null;
                        }
                    }
                    break;
                case GetRKIErrorCode:
                    data.putAll(LandiResponseParser.parseGetRKIErrorCodeResponse(responseBytes));
                    postResponseOnUiThread(responseHandler, data);
                    responseHandler = null;
                    break;
                case ReadModuleVersion:
                    data.putAll(LandiResponseParser.parseReadModuleVersionResponse(responseBytes));
                    postResponseOnUiThread(responseHandler, data);
                    responseHandler = null;
                    break;
                case GetSystemCounter:
                    data.putAll(LandiResponseParser.parseGetSystemCounterResponse(responseBytes));
                    postResponseOnUiThread(responseHandler, data);
                    responseHandler = null;
                    break;
                case LedControl:
                    data.putAll(LandiResponseParser.parseLedControlResponse(responseBytes));
                    postResponseOnUiThread(responseHandler, data);
                    responseHandler = null;
                    break;
                case GetBatteryInfo:
                    data.putAll(LandiResponseParser.parseGetBatteryInfoResponse(responseBytes));
                    postResponseOnUiThread(responseHandler, data);
                    responseHandler = null;
                    break;
                case EnableiAP:
                    data.putAll(LandiResponseParser.parseEnableiAPResponse(responseBytes));
                    postResponseOnUiThread(responseHandler, data);
                    responseHandler = null;
                    break;
                case ReadDeviceInfo:
                    try {
                        // Paged like RetrieveLog, with the keys deviceInfoKey and
                        // deviceInfoRemainingIndicatorKey. A parsing exception reports Error and
                        // discards the pages read so far.
                        Map info = LandiResponseParser.parseReadDeviceInfoResponse(responseBytes);
                        deviceInfoBuffer.append(info.get("deviceInfoKey"));
                        // keep reading while the reader reports remaining device info
                        if ((Boolean) info.get("deviceInfoRemainingIndicatorKey")) {
                            getConfigurationManager().readDeviceInfo(responseHandler);
                            break;
                        }
                        String deviceInfo = deviceInfoBuffer.toString();
                        data.put(Parameter.DeviceInfo, deviceInfo);
                        data.put(Parameter.ResponseCode, ResponseCode.Success);
                    } catch (Exception e) {
                        data.put(Parameter.ResponseCode, ResponseCode.Error);
                    }
                    postResponseOnUiThread(responseHandler, data);
                    responseHandler = null;
                    deviceInfoBuffer.setLength(0);
                    break;
                case TurnOffDevice:
                    try {
                        // The 50 ms pause runs on the callback thread before the post; an
                        // interrupt is rethrown as an unchecked exception.
                        Thread.sleep(50L);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    postResponseOnUiThread(responseHandler, data);
                    responseHandler = null;
                    break;
                default:
                    postResponseOnUiThread(responseHandler, data);
                    responseHandler = null;
                    break;
            }
        }

        @Override
        public void onError(Command cmd, ErrorCode code, String errorMessage, byte[] responseBytes) {
            // Two errors are dropped before anything else: the cancel-failed error after a
            // cancelWait was accepted, once, and CardReaderNotConnected while a reboot is under
            // way.
            if (cancelWaitPending && code == ErrorCode.CommandCancelFailedUponReceiptOfACancelWaitCommand) {
                cancelWaitPending = false;
                LogUtils.write(TAG, "Ignoring cancelWait error::" + code);
                return;
            }
            if (communicationManager.isRebooting() && code == ErrorCode.CardReaderNotConnected) {
                LogUtils.write(TAG, "Ignoring CardReaderNotConnected error : reader is rebooting");
                return;
            }
            // Any error that gets this far drops the OnGuard PAN and any device info read so far.
            mOnGuardEncryptedPan = "";
            // A failed page ends the device info reading, so the pages read so far are dropped.
            if (cmd == Command.ReadDeviceInfo) {
                deviceInfoBuffer.setLength(0);
            }
            if (LogUtils.isEnabled()) {
                if (responseBytes != null && responseBytes.length > 0) {
                    LogUtils.write(TAG, "LandiCommandCallback::onError::Command::" + cmd.toString() + "::errorCode::" + code
                            + "::message::" + errorMessage + "::response::" + ByteUtils.byteArray2HexString(responseBytes));
                } else {
                    LogUtils.write(TAG, "LandiCommandCallback::onError::Command::" + cmd.toString() + "::errorCode::" + code
                            + "::message::" + errorMessage);
                }
            }
            canCallCancelWait = false;
            EnumMap<Parameter, Object> data = new EnumMap<>(Parameter.class);
            // A failed EncryptedDataStatus query reports the original command and the earlier data
            // with no error code, so the app still gets the swipe or transaction data.
            if (Command.EncryptedDataStatus == cmd && previousData != null) {
                data.put(Parameter.Command, originalCommand);
                data.putAll(previousData);
            }
            if (Command.EncryptedDataStatus != cmd) {
                data.put(Parameter.Command, cmd);
                data.put(Parameter.ResponseCode, ResponseCode.Error);
                data.put(Parameter.ErrorCode, code);
            }
            // Loss of connection is posted, then the device is closed. On Bluetooth, a message
            // that does not mention the Bluetooth channel leaves the link as it is.
            if (ErrorCode.CardReaderNotConnected == code) {
                postResponseOnUiThread(responseHandler, data);
                responseHandler = null;
                if (getActivatedDeviceCommunicationType() == CommunicationType.Bluetooth
                        && !errorMessage.contains("Bluetooth channel")) {
                    return;
                }
                closeDevice(errorMessage);
            } else {
                switch (cmd) {
                    case EMVStartTransaction:
                    case StartMagStripeTransaction:
                    case EMVTransactionData:
                    case EMVContinueOnlineStartTransaction:
                    case EMVCompleteTransaction:
                    case EMVFinalApplicationSelection:
                    case EMVResumeTransaction:
                        try {
                            // Error replies may still carry DOL data, so parsing is attempted; a
                            // parse failure is logged and the error is posted anyway.
                            data.putAll(LandiResponseParser.parseEMVCommandResponse(cmd, amountDOL, responseDOL,
                                    onlineDOL, contactlessResponseDOL, contactlessOnlineDOL, responseBytes));
                        } catch (Exception e) {
                            LogUtils.write(TAG, e);
                        }
                        postResponseOnUiThread(responseHandler, data);
                        responseHandler = null;
                        break;
                    case WaitForMagneticCardSwipe:
                        data.put(Parameter.ResponseType, ResponseType.MAGNETIC_CARD_DATA);
                        // Swipe errors parse whatever card data came back, then go through
                        // handleSwipeError.
                        data.putAll(LandiResponseParser.parseReadMagneticCardDataCommandResponse(responseBytes));
                        handleSwipeError(data, code, errorMessage, cmd);
                        break;
                    case JsonProvisioning:
                        // JSON errors go straight to the provisioning handler, which posts them to
                        // the caller.
                        if (responseHandler != null) {
                            responseHandler.onResponse(data);
                        }
                        break;
                    case RawCommand:
                        if (responseBytes != null && responseBytes.length > 0) {
                            data.put(Parameter.RawResponse, ByteUtils.byteArray2HexString(responseBytes));
                            // Raw command errors return the reply hex, and the same hex with the
                            // error code value appended.
                            data.put(Parameter.RawResponseWithResponseCode,
                                    ByteUtils.byteArray2HexString(responseBytes) + code.getValue());
                        }
                        postResponseOnUiThread(responseHandler, data);
                        responseHandler = null;
                        break;
                    case CustomMenuSelection:
                        // An error code value of 65535 becomes the command's own aborted code; for
                        // example, CollectTipAmount gives TipEntryAborted. Other values are posted
                        // as received.
                        if (code.getErrorCodeValue() == 65535L) {
                            data.put(Parameter.ErrorCode, ErrorCode.CustomMenuSelectionAborted);
                        }
                        postResponseOnUiThread(responseHandler, data);
                        responseHandler = null;
                        break;
                    case CollectZipCode:
                        if (code.getErrorCodeValue() == 65535L) {
                            data.put(Parameter.ErrorCode, ErrorCode.CollectZipCodeAborted);
                        }
                        postResponseOnUiThread(responseHandler, data);
                        responseHandler = null;
                        break;
                    case CollectTipAmount:
                        if (code.getErrorCodeValue() == 65535L) {
                            data.put(Parameter.ErrorCode, ErrorCode.TipEntryAborted);
                        }
                        postResponseOnUiThread(responseHandler, data);
                        responseHandler = null;
                        break;
                    case UpdateRsaOaepPublicKeyDynamically:
                        data.putAll(LandiResponseParser.parseUpdateRsaOaepPublicKeyResponse(responseBytes));
                        postResponseOnUiThread(responseHandler, data);
                        responseHandler = null;
                        break;
                    case SelectRsaOaepPublicKey:
                    case DeleteRsaOaepPublicKey:
                        data.putAll(LandiResponseParser.parseSelectAndDeletePublicKeyResponse(responseBytes));
                        postResponseOnUiThread(responseHandler, data);
                        responseHandler = null;
                        break;
                    case LoadRsaOaepCertificate:
                    case LoadRsaOaepRootCertificate:
                    case LoadRsaOaepIntermediateCertificate:
                    case LoadRsaOaepPublicKey:
                        data.putAll(LandiResponseParser.parseLoadRsaOaepCertificateResponse(responseBytes));
                        postResponseOnUiThread(responseHandler, data);
                        responseHandler = null;
                        break;
                    default:
                        postResponseOnUiThread(responseHandler, data);
                        responseHandler = null;
                        break;
                }
            }
        }

        @Override
        public void onSuspended(Command command) {
            EnumMap<Parameter, Object> data = new EnumMap<>(Parameter.class);
            data.put(Parameter.Command, command);
            data.put(Parameter.ResponseCode, ResponseCode.Suspended);
            // JSON provisioning keeps its handler and calls it directly so the chunk chain
            // continues; other commands post Suspended once.
            if (command == Command.JsonProvisioning) {
                responseHandler.onResponse(data);
            } else {
                postResponseOnUiThread(responseHandler, data);
                responseHandler = null;
            }
        }
    }

    /**
     * Acts only on ACTION_HEADSET_PLUG. A missing state extra reads as -1 and, like any value
     * other than 0 or 1, changes nothing.
     */
    private class HeadsetPlugReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                final int plugStatus = intent.getIntExtra("state", -1);

                switch (plugStatus) {
                    //unplugged
                    case 0:
                        LogUtils.write(TAG, "Headset is unplugged");
                        headsetPlugged = false;
                        break;
                    //plugged
                    case 1:
                        LogUtils.write(TAG, "Headset is plugged");
                        headsetPlugged = true;
                        //Connect to the reader as soon as the headset is plugged in.
                        if (isInitialized()) {
                            // A new audio-jack Device is activated before the open, and the
                            // results go to the shared landiConnectionCallback.
                            final Device device = Device.newAudioJackDeviceInstance(getType());
                            activateDevice(device);
                            final DeviceConnectionInfo deviceConnectionInfo = new DeviceConnectionInfo(device, calibrationParams);
                            openDevice(deviceConnectionInfo, new AJConnectionBehavior(), landiConnectionCallback);

                        }
                        break;
                }
            }
        }
    }

    protected class LandiConnectionCallback implements ConnectionCallback {
        @Override
        public void onOpenSuccess() {
            LogUtils.write(TAG, "LandiConnectionCallback::onOpenSuccess::Open device in " + getActivatedDeviceCommunicationType() + " success");
            // A new connection starts with no OnGuard PAN.
            mOnGuardEncryptedPan = "";
            postDeviceStatusOnUiThread(currentDeviceStatusHandler, true,null);
        }

        @Override
        public void onOpenError(final DeviceStatus deviceStatus) {
            final String message = deviceStatus.toString();
            LogUtils.writeError(TAG, "LandiConnectionCallback::onOpenError::message::" + message);
            postDeviceStatusOnUiThread(currentDeviceStatusHandler, false, message);
        }

        @Override
        public void onClose(final String message) {
            LogUtils.write(TAG, "LandiConnectionCallback::onClose::message::" + message);
            LogUtils.write(TAG, "LandiConnectionCallback::onClose::isHeadsetPluggedIn::" + headsetPlugged);
            if (currentDeviceStatusHandler != null) {
                // The close message is forwarded only while a headset is plugged in; otherwise the
                // handler gets null.
                postDeviceStatusOnUiThread(currentDeviceStatusHandler, false, headsetPlugged ? message : null);
                if (message != null) {
                    // A non-null message on an audio-jack link starts a fresh initialize with the
                    // current handler, as an attempt to reconnect.
                    if (getActivatedDeviceCommunicationType() == CommunicationType.AudioJack) {
                        initialize(context, currentDeviceStatusHandler);
                    }
                }
            } else if (internalStatusHandler != null) {
                // After release, the current handler is null, so the saved handler is told once
                // and then forgotten.
                LogUtils.write(TAG, "posting status on internal release handler");
                postDeviceStatusOnUiThread(internalStatusHandler, false, headsetPlugged ? message : null);
                internalStatusHandler = null;
            }
            // The release handler, if set, runs after the status post.
            if (releaseHandler != null) {
                notifyReleaseHandler();
            }
        }

    }

    /**
     * Reports the turn-on result once through postTurnOnDeviceStatusOnUiThread. A close after a
     * success finds the callback already cleared and only logs.
     */
    private class TurnOnDeviceConnectionCallback implements ConnectionCallback {
        @Override
        public void onOpenSuccess() {
            postTurnOnDeviceStatusOnUiThread(true, true, null);
            LogUtils.write(TAG, "TurnOnDeviceLandiConnectionCallback::onOpenSuccess");
        }

        @Override
        public void onOpenError(final DeviceStatus deviceStatus) {
            final String message = deviceStatus.toString();
            // The failure text is the manager's current device status; the deviceStatus argument
            // is only logged.
            postTurnOnDeviceStatusOnUiThread(true, false, communicationManager.getDeviceStatus().toString());
            LogUtils.write(TAG, "TurnOnDeviceLandiConnectionCallback::onOpenError::message" + message);
        }

        @Override
        public void onClose(final String message) {
            LogUtils.write(TAG, "TurnOnDeviceLandiConnectionCallback::onClose::message::" + message);
            postTurnOnDeviceStatusOnUiThread(true, false, message);
        }
    }
}
