/*
 * Adapts a magnetic-stripe reader reached over the audio jack to the shared device-manager,
 * configuration and transaction interfaces, and answers most requests at once with a not-supported
 * error. The few live operations go to the communication manager's execute with the stored command
 * timeout and a fresh BbposCommandCallback. These are reading the version, retrieving the KSN, and
 * waiting for or stopping a swipe. The callback turns each reply into a Parameter-keyed EnumMap
 * and posts it to the caller's handler through the UI-thread helper. Connection events come back
 * through one ConnectionStatusCallback, which forwards them to whatever DeviceStatusHandler is
 * registered at that moment. initialize opens the communication manager, and release closes it and
 * clears the handler, the callback and the initialized flag.
 */
package com.valnetia.roamreaderunifiedapi.magstripereaders;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valnetia.roamreaderunifiedapi.BaseDeviceManager;
import com.valnetia.roamreaderunifiedapi.ConfigurationManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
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
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.communicationmanager.BaseCommunicationManager;
import com.valnetia.roamreaderunifiedapi.constants.APDUResponseType;
import com.valnetia.roamreaderunifiedapi.constants.ApplicationSelectionOption;
import com.valnetia.roamreaderunifiedapi.constants.CalibrationResult;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.E2EEMode;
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
import com.valnetia.roamreaderunifiedapi.constants.ScreenIndex;
import com.valnetia.roamreaderunifiedapi.constants.SmartCardType;
import com.valnetia.roamreaderunifiedapi.constants.VasMode;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;
import com.valnetia.roamreaderunifiedapi.data.RebootTime;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiCommunicationAdapter;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The same instance serves as its own ConfigurationManager and TransactionManager, so both getters
 * return this and share the connection state and command timeout held here.
 */
public final class G4XDeviceManager extends BaseDeviceManager implements ConfigurationManager, TransactionManager {
    private static final String LOG_TAG = "G4XDeviceManager";

    /**
     * Created fresh on each call to the two-argument initialize and dropped on release; it is the
     * only ConnectionCallback passed to open in this class.
     */
    private ConnectionStatusCallback connectionCallback;
    /**
     * Read by ConnectionStatusCallback at the moment each event arrives, so a handler swapped in
     * through registerDeviceStatusHandler receives later events; it is null after release, and
     * events are then only logged.
     */
    private DeviceStatusHandler statusHandler;
    /**
     * Set true by the two-argument initialize as soon as open has been called, before any
     * connection outcome is known, and false again in release; isReady does not consult it.
     */
    private boolean initialized;
    /**
     * Passed unchanged as the timeout argument of every execute call made here; setCommandTimeout
     * affects later calls only, because a command already started received the old Integer by
     * value.
     */
    private Integer commandTimeout = 30;

    /**
     * The communication manager field is inherited from the base class and set here first, because
     * the logging line below already calls into it; a null manager makes this constructor throw a
     * NullPointerException.
     */
    public G4XDeviceManager(BaseCommunicationManager manager) {
        communicationManager = manager;
        LogUtils.write(LOG_TAG, "BBPOS API version::" + communicationManager.getApiVersion());
    }

    /**
     * Builds a BbposCommunicationManager and routes through the other constructor, so the version
     * is logged in one place.
     */
    public G4XDeviceManager() {
        this(new BbposCommunicationManager());
    }

    @Override
    protected boolean isInitialized() {
        return initialized;
    }

    @Override
    public DeviceType getType() {
        return DeviceType.G4x;
    }

    /**
     * Every working initialize overload funnels into this one. It calls the base initialize with
     * the context, stores the handler, and only then opens, so a connection event raised during
     * open already finds a handler to notify. It returns true and sets initialized whether or not
     * the open later succeeds. The real outcome arrives asynchronously as onConnected or onError
     * through ConnectionStatusCallback.
     */
    @Override
    public boolean initialize(@NonNull Context ctx, @NonNull DeviceStatusHandler handler) {
        super.initialize(ctx);

        // A new callback per initialize; any previous one is simply replaced, and the earlier open
        // keeps whatever reference it was given.
        connectionCallback = new ConnectionStatusCallback();
        statusHandler = handler;

        // The two leading arguments are passed as null; only the connection callback carries
        // results back from the open.
        communicationManager.open(null, null, connectionCallback);

        initialized = true;
        return true;
    }

    /**
     * noDelay has no effect for this reader; the call behaves exactly like initialize(ctx,
     * handler).
     */
    @Override
    public boolean initialize(@NonNull Context ctx,
                              boolean noDelay,
                              @NonNull DeviceStatusHandler handler) {

        return initialize(ctx, handler);
    }

    /**
     * Both noDelay and connectionTimeout are ignored, and the call reduces to initialize(ctx,
     * handler).
     */
    @Override
    public boolean initialize(@NonNull Context ctx,
                              boolean noDelay,
                              int connectionTimeout,
                              @NonNull DeviceStatusHandler handler) {

        return initialize(ctx, handler);
    }

    /**
     * The JSON file path is never read, so this body raises no IOException despite the throws
     * clause; it reduces to the two-argument initialize.
     */
    @Override
    public boolean initialize(@NonNull Context ctx,
                              boolean noDelay,
                              int connectionTimeout,
                              @NonNull String jsonFile,
                              @NonNull DeviceStatusHandler handler) throws IOException {

        return initialize(ctx, handler);
    }

    /**
     * Neither the JSON file nor autoJsonProvisioning is used, so no provisioning takes place; the
     * call reduces to initialize(ctx, handler).
     */
    @Override
    public boolean initialize(@NonNull Context ctx,
                              boolean noDelay,
                              int connectionTimeout,
                              @NonNull String jsonFile,
                              boolean autoJsonProvisioning,
                              @NonNull DeviceStatusHandler handler) throws IOException {

        return initialize(ctx, handler);
    }

    /**
     * The calibration parameters are discarded, and the reader is opened the same way as without
     * them.
     */
    @Override
    public boolean initialize(@NonNull Context ctx,
                              @NonNull DeviceStatusHandler handler,
                              @NonNull CalibrationParameters parameters) {

        return initialize(ctx, handler);
    }

    /**
     * LED pairing is refused immediately: the callback hears notSupported and false is returned.
     * The communication manager is not opened and initialized keeps its previous value.
     */
    @Override
    public boolean initialize(@NonNull Context ctx,
                              @NonNull Boolean noDelay,
                              @NonNull DeviceStatusHandler handler,
                              @NonNull LedPairingCallback ledPairingCallback) {

        ledPairingCallback.notSupported();
        return false;
    }

    /**
     * Same refusal as the shorter LED-pairing overload; the JSON string and timeout are never
     * looked at, so a caller using this path gets no connection.
     */
    @Override
    public boolean initialize(@NonNull Context ctx,
                              @NonNull Boolean noDelay,
                              int connectionTimeout,
                              @NonNull String jsonString,
                              @NonNull DeviceStatusHandler handler,
                              @NonNull LedPairingCallback ledPairingCallback) throws IOException {

        ledPairingCallback.notSupported();
        return false;
    }

    /**
     * Tears down in a fixed order: close the transport, tell the current handler it is
     * disconnected, then clear initialized, the handler and the callback, and finally let the base
     * class release. Because statusHandler is cleared after the notification, the handler hears
     * onDisconnected here, and any ConnectionStatusCallback event that comes later is only logged.
     * Returns true even when nothing was initialized.
     */
    @Override
    public boolean release() {
        communicationManager.close(null, null);

        // Guarded because release can run before any initialize, or a second time, when no handler
        // is stored.
        if (statusHandler != null) {
            statusHandler.onDisconnected();
        }

        initialized = false;
        statusHandler = null;
        connectionCallback = null;
        // Base release runs last, after this class has dropped its own references.
        super.release();
        return true;
    }

    /**
     * Completion is reported synchronously: handler.done runs on the calling thread right after
     * release returns, not through the UI-thread helper.
     */
    @Override
    public void release(@NonNull final ReleaseHandler handler) {
        release();

        handler.done();
    }

    /**
     * Reflects only the communication manager's connection state; the initialized flag plays no
     * part.
     */
    @Override
    public boolean isReady() {
        return communicationManager.isConnected();
    }

    /**
     * Returns this instance rather than a separate object, so configuration calls share state with
     * the transaction side.
     */
    @Override
    public ConfigurationManager getConfigurationManager() {
        return this;
    }

    @Override
    public TransactionManager getTransactionManager() {
        return this;
    }

    /**
     * The pattern used by most methods below: the named Command is answered with a not-supported
     * error through the base helper, and the communication manager is never touched.
     */
    @Override
    public void resetDevice(@NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.ResetDevice, responseHandler);
    }

    /**
     * Sends ReadVersion only when the communication manager reports STATE_IDLE; any other state
     * yields ERROR_READING_VERSION without contacting the device. Unlike retrieveKSN, there is no
     * separate connection or reboot check, so whatever getDeviceStatus returns decides the
     * outcome. On success, BbposCommandCallback decodes the reply bytes into
     * Parameter.ReaderVersion.
     */
    @Override
    public void readVersion(@NonNull DeviceResponseHandler responseHandler) {
        if (communicationManager.getDeviceStatus() == DeviceStatus.STATE_IDLE) {
            // Null data means the command carries no payload; the reply comes back through a new
            // BbposCommandCallback bound to this handler.
            communicationManager.execute(Command.ReadVersion,
                    null,
                    commandTimeout,
                    new BbposCommandCallback(responseHandler));
        } else {
            notifyHandlerOfError(Command.ReadVersion,
                    ErrorCode.ERROR_READING_VERSION,
                    responseHandler);
        }
    }

    @Override
    public void readKeyMappingInfo(@NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.ReadKeyMappingInfo, responseHandler);
    }

    @Override
    public void generateBeep(@NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.GenerateBeep, responseHandler);
    }

    @Override
    public void getDeviceCapabilities(@NonNull DeviceResponseHandler responseHandler) {
        // Capabilities are not reported for this reader, so callers cannot learn its feature set
        // through this call.
        sendCommandNotSupportedError(Command.ReadCapabilities, responseHandler);
    }

    @Override
    public void getFirmwareChecksumInfo(@NonNull FirmwareChecksumType checksumType,
                                        @NonNull DeviceResponseHandler responseHandler) {

        sendCommandNotSupportedError(Command.GetFirmwareChecksumInfo, responseHandler);
    }

    @Override
    @Deprecated
    public void configureBeep(@NonNull Boolean disableReadMagneticCardBeep,
                              @NonNull Boolean disableRemoveCardBeep,
                              @NonNull Boolean disableEMVStartTransactionBeep,
                              @NonNull DeviceResponseHandler responseHandler) {

        sendCommandNotSupportedError(Command.ConfigureBeep, responseHandler);
    }

    @Override
    @Deprecated
    public void setFirmwareVersion(@NonNull FirmwareComponentType firmwareComponentType,
                                   @NonNull String version,
                                   @NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.SetFirmwareVersion, responseHandler);
    }

    @Override
    public void getFirmwareVersion(@NonNull FirmwareComponentType firmwareComponentType,
                                   @NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.GetFirmwareVersion, responseHandler);
    }

    @Override
    @Deprecated
    public void clearPublicKeys(@NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.ClearPublicKeys, responseHandler);
    }

    @Override
    public void bluetoothPairing(@NonNull PairingBluetoothMode pairingBluetoothMode,
                                 @Nullable String pairingCode,
                                 @NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.BluetoothPairing, responseHandler);
    }

    @Override
    @Deprecated
    public void submitAIDList(@NonNull Set<ApplicationIdentifier> aidList,
                              @NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.SubmitAIDsList, responseHandler);
    }

    @Override
    @Deprecated
    public void submitAIDWithTLVDataList(@NonNull Set<ApplicationIdentifier> applicationIdentifiers,
                                         @NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.SubmitAIDsWithTLVDataList, responseHandler);
    }

    @Override
    @Deprecated
    public void submitPublicKey(@NonNull PublicKey key,
                                @NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.SubmitPublicKey, responseHandler);
    }

    @Override
    public void revokePublicKey(@NonNull PublicKey key,
                                @NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.RevokePublicKey, responseHandler);
    }

    @Override
    @Deprecated
    public void setAmountDOL(@NonNull List<Parameter> dolParams,
                             @NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.ConfigureAmountDOLData, responseHandler);
    }

    @Override
    @Deprecated
    public void setOnlineDOL(@NonNull List<Parameter> dolParams,
                             @NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.ConfigureOnlineDOLData, responseHandler);
    }

    @Override
    @Deprecated
    public void setResponseDOL(@NonNull List<Parameter> dolParams,
                               @NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.ConfigureResponseDOLData, responseHandler);
    }

    @Override
    @Deprecated
    public void setMagStripeDOL(@NonNull List<Parameter> dolParams,
                                @NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.ConfigureMagStripeDOL, responseHandler);
    }

    @Override
    @Deprecated
    public void clearAIDSList(@NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.ClearAIDsList, responseHandler);
    }

    /**
     * Checks run in a fixed order, and the first failure decides the error: not connected gives
     * ReaderNotInitialized, a non-idle status gives ReaderGeneralError, and a reboot in progress
     * gives WaitForReboot. For example, a disconnected reader that also reports a non-idle status
     * is told ReaderNotInitialized, because the connection test comes first. RetrieveKSN is
     * executed only when all three checks pass.
     */
    @Override
    public void retrieveKSN(@NonNull DeviceResponseHandler responseHandler) {
        LogUtils.write(LOG_TAG, "retrieveKSN");

        if (!communicationManager.isConnected()) {
            notifyHandlerOfError(Command.RetrieveKSN, ErrorCode.ReaderNotInitialized, responseHandler);
        } else if (communicationManager.getDeviceStatus() != DeviceStatus.STATE_IDLE) {
            notifyHandlerOfError(Command.RetrieveKSN, ErrorCode.ReaderGeneralError, responseHandler);
        } else if (communicationManager.isRebooting()) {
            notifyHandlerOfError(Command.RetrieveKSN, ErrorCode.WaitForReboot, responseHandler);
        } else {
            // On success the callback turns the reply bytes into a String under Parameter.KSN.
            communicationManager.execute(Command.RetrieveKSN,
                    null,
                    commandTimeout,
                    new BbposCommandCallback(responseHandler));
        }
    }

    /**
     * The indexed variant is not supported, even though the plain retrieveKSN works; the key
     * location index is ignored.
     */
    @Override
    public void retrieveKSN(@NonNull Integer keyLocationIndex,
                            @NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.RetrieveKSN, responseHandler);
    }

    @Override
    public void readCertificateFilesVersion(@NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.ReadCertificateFilesVersion, responseHandler);
    }

    /**
     * Stored for later execute calls only; no range check is applied, so zero or negative values
     * reach the communication manager as given.
     */
    @Override
    public void setCommandTimeout(@NonNull Integer timeout) {
        commandTimeout = timeout;
    }

    /**
     * Passes the device to the communication manager and reports true unconditionally, whatever
     * device type it describes.
     */
    @Override
    public Boolean activateDevice(@NonNull Device device) {
        communicationManager.setActivatedDevice(device);
        return true;
    }

    /**
     * Returns a new empty list on each call; the single audio-jack entry is produced only by
     * searchDevices.
     */
    @Override
    public List<Device> getAvailableDevices() {
        return new ArrayList<>();
    }

    @Override
    public void changeSystemLanguage(@NonNull LanguageCode languageCode, @NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.ChangeSystemLanguage, responseHandler);
    }

    /**
     * Starts a swipe wait with an empty-string payload and no state or connection checks, unlike
     * readVersion and retrieveKSN. The result and any progress events arrive through a
     * BbposCommandCallback bound to this handler.
     */
    @Override
    public void waitForMagneticCardSwipe(@NonNull DeviceResponseHandler responseHandler) {
        LogUtils.write(LOG_TAG, "wait for magnetic card swipe");

        communicationManager.execute(Command.WaitForMagneticCardSwipe,
                "",
                commandTimeout,
                new BbposCommandCallback(responseHandler));
    }

    /**
     * Cancelling always sends the stop-swipe command, whatever command is actually pending.
     */
    @Override
    public void cancelLastCommand() {
        stopWaitingForMagneticCardSwipe();
    }

    /**
     * The stop command's callback is built with a null handler, so no caller-supplied handler is
     * tied to the stop command's own reply.
     */
    @Override
    public void stopWaitingForMagneticCardSwipe() {
        LogUtils.write(LOG_TAG, "stop waiting for magnetic card swipe");

        communicationManager.execute(Command.StopWaitingForMagneticCardSwipe,
                "",
                commandTimeout,
                new BbposCommandCallback(null));
    }

    /**
     * Reports not supported under whatever the map holds for Parameter.Command; if that key is
     * missing, get returns null and null is passed as the command.
     */
    @Override
    public void sendCommand(@NonNull Map<Parameter, Object> commandData,
							@NonNull DeviceResponseHandler responseHandler) {
        notifyHandlerOfError(commandData.get(Parameter.Command), ErrorCode.NOT_SUPPORTED_BY_READER, responseHandler);
    }

    @Override
    @Deprecated
    public void setUserInterfaceOptions(@NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.ConfigureUserInterfaceOptions, responseHandler);
    }

    @Override
    @Deprecated
    public void setEnergySaverModeTime(@NonNull Integer timeInSeconds, @NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.EnergySaverModeTime, responseHandler);
    }

    @Override
    @Deprecated
    public void setShutDownModeTime(@NonNull Integer timeInSeconds, @NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.ShutDownModeTime, responseHandler);
    }


    ///////// Pairing /////////

    @Override
    public void requestPairing(AudioJackPairingListener listener) {
        // The listener is told synchronously that pairing is not supported; nothing is started, so
        // no confirmation is ever expected.
        listener.onPairNotSupported();
    }

    @Override
    public void requestPairing(@NonNull AudioJackPairingListenerWithDevice listener) {
        listener.onPairNotSupported();
    }

    /**
     * Because requestPairing never starts a pairing, there is nothing for the confirmation to act
     * on and it is ignored.
     */
    @Override
    public void confirmPairing(@NonNull Boolean isMatching) {

    }
    ///////// End Pairing /////////

    @Override
    public void searchDevices(@NonNull Context ctx,
                              @NonNull Boolean includeBondedDevices,
                              @NonNull Long durationInMilliseconds,
                              @NonNull SearchListener listener) {
        // Every search overload ends in the three-argument form with includeBondedDevices forced
        // to true; the duration is ignored.
        searchDevices(ctx, true, listener);
    }

    /**
     * Discovery is synchronous: on the calling thread, before this returns, the listener gets
     * exactly one Device of this type over AudioJack and then onDiscoveryComplete. Nothing is
     * scanned, so includeBondedDevices and the context have no effect.
     */
    @Override
    public void searchDevices(@NonNull Context ctx,
                              @NonNull Boolean includeBondedDevices,
                              @NonNull SearchListener listener) {
        // The name and description strings are fixed, so every call produces an identical entry.
        listener.onDeviceDiscovered(new Device(getType(), CommunicationType.AudioJack, "G4x", "Audio Jack"));

        listener.onDiscoveryComplete();
    }

    @Override
    public void searchDevices(@NonNull Context ctx, @NonNull SearchListener listener) {
        searchDevices(ctx, true, listener);
    }

    /**
     * Replaces the handler that ConnectionStatusCallback notifies; unlike initialize, it opens
     * nothing, and a later release clears it again.
     */
    @Override
    public void registerDeviceStatusHandler(@NonNull DeviceStatusHandler handler) {
        statusHandler = handler;
    }

    /**
     * Display and keypad requests are routed to the base class's not-supported controls, so
     * callers get an object rather than null.
     */
    @Override
    public DisplayControl getDisplayControl() {
        return getNotSupportedDisplayControl();
    }

    @Override
    public KeyPadControl getKeypadControl() {
        return getNotSupportedKeyPadControl();
    }

    @Override
    public void sendRawcommand(@NonNull String rawCommand, @NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.RawCommand, responseHandler);
    }

    /**
     * The expected-DOL setters store nothing, so later responses are not shaped by these lists.
     */
    @Override
    public void setExpectedAmountDOL(@NonNull List<Parameter> dolData) {

    }

    @Override
    public void setExpectedOnlineDOL(@NonNull List<Parameter> dolData) {

    }

    @Override
    public void setExpectedResponseDOL(@NonNull List<Parameter> dolData) {

    }

    @Override
    public void setExpectedMagStripeDOL(@NonNull List<Parameter> dolData) {

    }

    @Override
    public void loadSessionKey(@NonNull Integer keyLength,
                               @NonNull String sessionKeyLocator,
                               @NonNull String masterKeyLocator,
                               @NonNull String encryptedKey,
                               @NonNull String checkValue,
                               @NonNull String id,
                               @NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.LoadSessionKey, responseHandler);
    }

    @Override
    public void loadSessionKey(@NonNull Integer keyLength,
                               @NonNull KeyUsage keyUsage,
                               @NonNull String sessionKeyLocator,
                               @NonNull String masterKeyLocator,
                               @NonNull String encryptedKey,
                               @NonNull String id,
                               @NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.LoadSessionKey, responseHandler);
    }

    /**
     * Searches finish synchronously inside searchDevices, so by the time this can be called there
     * is nothing to cancel.
     */
    @Override
    public void cancelSearch() {

    }

    @Override
    @Deprecated
    public void setUserInterfaceOptions(@NonNull Integer cardInsertionTimeout,
                                        @NonNull LanguageCode merchantLanguageCode,
                                        @NonNull Byte pinPadOptions,
                                        @NonNull Byte backlightControl,
                                        @NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.ConfigureUserInterfaceOptions, responseHandler);
    }

    @Override
    @Deprecated
    public void setUserInterfaceOptions(@NonNull Integer cardInsertionTimeout,
                                        @NonNull LanguageCode merchantLanguageCode,
                                        @NonNull Set<LanguageCode> supportedLanguages,
                                        Boolean allowCardholderLanguageSelection,
                                        @NonNull Byte pinPadOptions,
                                        @NonNull Byte backlightControl,
                                        @NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.ConfigureUserInterfaceOptions, responseHandler);
    }

    @Override
    @Deprecated
    public void setContactlessOnlineDOL(@NonNull List<Parameter> dolParams,
                                        @NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.ConfigureContactlessOnlineDOLData, responseHandler);
    }

    @Override
    @Deprecated
    public void setContactlessResponseDOL(@NonNull List<Parameter> dolParams,
                                          @NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.ConfigureContactlessResponseDOLData, responseHandler);
    }

    @Override
    public void setExpectedContactlessOnlineDOL(@NonNull List<Parameter> dolData) {

    }

    @Override
    public void setExpectedContactlessResponseDOL(@NonNull List<Parameter> dolData) {

    }

    @Override
    @Deprecated
    public void submitContactlessAIDList(@NonNull Set<ApplicationIdentifier> aidList,
                                         @NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.SubmitContactlessAIDsList, responseHandler);
    }

    /**
     * Delegates with retryCount 0, which ends in the same not-supported error as the
     * three-argument form.
     */
    @Override
    public void updateFirmware(@NonNull String filePath,
							   @NonNull DeviceResponseHandler responseHandler) {
        updateFirmware(filePath, 0, responseHandler);
    }

    @Override
    public void updateFirmware(@NonNull String filePath,
							   @NonNull Integer retryCount,
							   @NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.UpdateFirmware, responseHandler);
    }

    @Override
    public void getBatteryStatus(@NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.BatteryInfo, responseHandler);
    }

    @Override
    public void getBatteryLevelWithChargingStatus(@NonNull DeviceResponseHandler responseHandler) {
        // Reports under Command.BatteryInfo, the same command as getBatteryStatus, so a handler
        // cannot tell the two requests apart by their Command entry.
        sendCommandNotSupportedError(Command.BatteryInfo, responseHandler);
    }

    @Override
    public void getDeviceStatistics(@NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.DeviceStatistics, responseHandler);
    }

    @Override
    public void enableContactless(@NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.EnableContactless, responseHandler);
    }

    @Override
    public void disableContactless(@NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.DisableContactless, responseHandler);
    }

    @Override
    public void enableFirmwareUpdateMode(@NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.EnableFirmwareUpdateMode, responseHandler);
    }

    /**
     * Start of a chain of deprecated overloads. This ten-flag form fills
     * contactlessOutcomeDisplayTime with -1 and delegates, and each longer overload adds defaults
     * in turn. For example, a call here passes -1, then false and false for the DPAS flags, then
     * false for disableIssuerScript. It ends in the fourteen-argument form reporting
     * ConfigureContactlessTransaction as not supported.
     */
    @Override
    @Deprecated
    public void configureContactlessTransactionOptions(@NonNull Boolean isCVMSupported,
                                                       @NonNull Boolean isAMEXSupported,
                                                       @NonNull Boolean enableCryptogram17,
                                                       @NonNull Boolean enableOnlineCryptogram,
                                                       @NonNull Boolean enableOnline,
                                                       @NonNull Boolean enableMagStripe,
                                                       @NonNull Boolean enableMagChip,
                                                       @NonNull Boolean enableQVSDC,
                                                       @NonNull Boolean enableMSD,
                                                       @NonNull DeviceResponseHandler responseHandler) {
        configureContactlessTransactionOptions(isCVMSupported,
                isAMEXSupported,
                enableCryptogram17,
                enableOnlineCryptogram,
                enableOnline,
                enableMagStripe,
                enableMagChip,
                enableQVSDC,
                enableMSD,
                -1,
                responseHandler);
    }

    /**
     * Supplies false for both DPAS flags before delegating.
     */
    @Override
    @Deprecated
    public void configureContactlessTransactionOptions(@NonNull Boolean isCVMSupported,
                                                       @NonNull Boolean isAMEXSupported,
                                                       @NonNull Boolean enableCryptogram17,
                                                       @NonNull Boolean enableOnlineCryptogram,
                                                       @NonNull Boolean enableOnline,
                                                       @NonNull Boolean enableMagStripe,
                                                       @NonNull Boolean enableMagChip,
                                                       @NonNull Boolean enableQVSDC,
                                                       @NonNull Boolean enableMSD,
                                                       @NonNull Integer contactlessOutcomeDisplayTime,
                                                       @NonNull DeviceResponseHandler responseHandler) {
        configureContactlessTransactionOptions(isCVMSupported,
                isAMEXSupported, enableCryptogram17, enableOnlineCryptogram,
                enableOnline,
                enableMagStripe,
                enableMagChip,
                enableQVSDC,
                enableMSD,
                false,
                false,
                contactlessOutcomeDisplayTime,
                responseHandler);
    }

    /**
     * Adds disableIssuerScript as false on the way to the last overload of the chain.
     */
    @Override
    @Deprecated
    public void configureContactlessTransactionOptions(@NonNull Boolean isCVMSupported,
                                                       @NonNull Boolean isAMEXSupported,
                                                       @NonNull Boolean enableCryptogram17,
                                                       @NonNull Boolean enableOnlineCryptogram,
                                                       @NonNull Boolean enableOnline,
                                                       @NonNull Boolean enableMagStripe,
                                                       @NonNull Boolean enableMagChip,
                                                       @NonNull Boolean enableQVSDC,
                                                       @NonNull Boolean enableMSD,
                                                       @NonNull Boolean isDPASEmvSupported,
                                                       @NonNull Boolean isDPASMsrSupported,
                                                       @NonNull Integer contactlessOutcomeDisplayTime,
                                                       @NonNull DeviceResponseHandler responseHandler) {
        // the DPAS flags are not forwarded; both are passed as false
        configureContactlessTransactionOptions(isCVMSupported,
                isAMEXSupported,
                enableCryptogram17,
                enableOnlineCryptogram,
                enableOnline,
                enableMagStripe,
                enableMagChip,
                enableQVSDC,
                enableMSD,
                false,
                false,
                contactlessOutcomeDisplayTime,
                false,
                responseHandler);
    }

    /**
     * Last step of the chain; every flag is ignored and ConfigureContactlessTransaction is
     * reported as not supported.
     */
    @Override
    @Deprecated
    public void configureContactlessTransactionOptions(@NonNull Boolean isCVMSupported,
                                                       @NonNull Boolean isAMEXSupported,
                                                       @NonNull Boolean enableCryptogram17,
                                                       @NonNull Boolean enableOnlineCryptogram,
                                                       @NonNull Boolean enableOnline,
                                                       @NonNull Boolean enableMagStripe,
                                                       @NonNull Boolean enableMagChip,
                                                       @NonNull Boolean enableQVSDC,
                                                       @NonNull Boolean enableMSD,
                                                       @NonNull Boolean isDPASEmvSupported,
                                                       @NonNull Boolean isDPASMsrSupported,
                                                       @NonNull Integer contactlessOutcomeDisplayTime,
                                                       @NonNull Boolean disableIssuerScript,
                                                       @NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.ConfigureContactlessTransaction, responseHandler);
    }

    /**
     * Calibration completes at once with CalibrationResult.Ignored and no parameters, on the
     * calling thread, so the listener receives onComplete before startCalibration returns.
     */
    @Override
    public void startCalibration(@NonNull Context context, @NonNull CalibrationListener listener) {
        listener.onComplete(CalibrationResult.Ignored, null);
    }

    /**
     * Nothing is left running after startCalibration, so stopping has no effect.
     */
    @Override
    public void stopCalibration(@NonNull Context context) {

    }

    @Override
    public void waitForCardRemoval(@NonNull Integer cardRemovalTimeout,
                                   @NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.WaitForCardRemoval, responseHandler);
    }

    @Override
    public void waitForCardRemoval(@NonNull Integer cardRemovalTimeout, PaymentInterface paymentInterface, @NonNull DeviceResponseHandler responseHandler) {
        // The payment interface is ignored; both waitForCardRemoval forms give the same
        // not-supported error.
        sendCommandNotSupportedError(Command.WaitForCardRemoval, responseHandler);
    }

    @Override
    public void getVasVersion(@NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.GetVasVersion, responseHandler);
    }

    @Override
    public void getVasMerchantCount(@NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.GetVasMerchantCount, responseHandler);
    }

    @Override
    public void clearVasMerchants(@NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.ClearVasMerchants, responseHandler);
    }

    @Override
    public void getVasErrorMessage(@NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.GetVasErrorMessage, responseHandler);
    }

    @Override
    public void getVasExchangedMessageLog(@NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.GetVasExchangedMessageLog, responseHandler);
    }

    @Override
    public void enableVasMode(@NonNull VasMode vasMode,
                              @NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.EnableVasMode, responseHandler);
    }

    @Override
    public void enableVasPlseState(@NonNull Boolean isEnabled,
                                   @NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.EnableVasPlseState, responseHandler);
    }

    @Override
    public void getVasDataForMerchant(@NonNull Integer merchantIndex,
                                      @NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.GetVasDataForMerchant, responseHandler);
    }

    @Override
    public void enableVasModeForMerchant(@NonNull VasMode vasMode,
                                         @NonNull String merchantID,
                                         @NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.EnableVasModeForMerchant, responseHandler);
    }

    @Override
    public void addVasMerchant(@NonNull VasMode vasMode,
                               @NonNull String merchantId,
                               @NonNull String merchantUrl,
                               @NonNull String categoryFilter,
                               @NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.AddVasMerchant, responseHandler);
    }

    @Override
    public void startVas(@NonNull Integer timeout,
                         @NonNull Boolean canMagneticSwipeEventThatInteruptVASInDualMode,
                         @NonNull Boolean canChipCardInsertedEventThatInteruptVASInDualMode,
                         @NonNull Boolean canKeyPressEventThatInteruptVASInDualMode,
                         @NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.StartVas, responseHandler);
    }

    @Override
    public void enableRkiMode(@NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.EnableRkiMode, responseHandler);
    }

    @Override
    public void triggerRki(@NonNull String deviceGroupName, @NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.TriggerRki, responseHandler);
    }

    /**
     * Always AudioJack, regardless of whether a connection exists.
     */
    @Override
    public CommunicationType getActiveCommunicationType() {
        return CommunicationType.AudioJack;
    }

    /**
     * The callback hears notSupported synchronously, and no audio signal is sent.
     */
    @Override
    public void turnOnDeviceViaAudioJack(@NonNull Context context,
                                         @NonNull TurnOnDeviceCallback turnOnDeviceCallback) {
        turnOnDeviceCallback.notSupported();
    }

    /**
     * The RSSI bounds are ignored along with the duration; results are the same single fixed
     * entry.
     */
    @Override
    public void searchDevices(@NonNull Context ctx,
                              @NonNull Boolean includeBondedDevices,
                              @NonNull Long durationInMilliseconds,
                              @Nullable Short lowRssi,
                              @Nullable Short highRssi,
                              @NonNull SearchListener listener) {
        searchDevices(ctx, true, listener);
    }

    /**
     * The communication-type filter is ignored, so the audio-jack entry is reported even if
     * AudioJack is not in the list.
     */
    @Override
    public void searchDevices(@NonNull Context ctx,
                              @NonNull Boolean includeBondedDevices,
                              @NonNull Long durationInMilliseconds,
                              @Nullable Short lowRssi,
                              @Nullable Short highRssi,
                              @NonNull List<CommunicationType> communicationTypes,
                              @NonNull SearchListener listener) {
        searchDevices(ctx, true, listener);
    }

    /**
     * initialize finishes its own work before returning, and only the connection outcome arrives
     * later, so there is no pending step to stop.
     */
    @Override
    public void stopInitialization() {

    }

    /**
     * Firmware updates never start here, so there is nothing to cancel.
     */
    @Override
    public void cancelFirmwareUpdate() {

    }

    @Override
    @Deprecated
    public void setApplicationSelectionFlag(@NonNull ApplicationSelectionOption applicationSelectionOption,
                                            @NonNull DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.SetApplicationSelectionFlag, deviceResponseHandler);
    }

    @Override
    public void readVersionExt(@NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.ReadVersionExt, responseHandler);
    }

    @Override
    public void selectE2EKey(@NonNull Integer keyLocationIndex, @NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.SelectE2EKey, responseHandler);
    }

    @Override
    @Deprecated
    public void getCardInsertionStatus(@NonNull DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.CardInsertionStatus, deviceResponseHandler);
    }

    @Override
    public void getCardInsertionStatus(SmartCardType cardType, @NonNull DeviceResponseHandler deviceResponseHandler) {
        // The card type is ignored; both getCardInsertionStatus forms give the same not-supported
        // error.
        sendCommandNotSupportedError(Command.CardInsertionStatus, deviceResponseHandler);
    }

    @Override
    @Deprecated
    public void getCardPresenceInRFFieldStatus(@NonNull DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.CardPresenceInRFFieldStatus, deviceResponseHandler);
    }

    @Override
    public void startLogRecord(@NonNull DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.StartLogRecord, deviceResponseHandler);
    }

    @Override
    public void startLogRecord(Boolean transactionLogsOnly,
                               @NonNull DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.StartLogRecord, deviceResponseHandler);
    }

    @Override
    public void stopLogRecord(@NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.StopLogRecord, responseHandler);
    }

    @Override
    public void startLogRecordViaUSB(@NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.StartLogRecordViaUSB, responseHandler);
    }

    @Override
    public void stopLogRecordViaUSB(@NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.StopLogRecordViaUSB, responseHandler);
    }

    @Override
    public void retrieveLog(@NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.RetrieveLog, responseHandler);
    }

    @Override
    public void deleteLog(@NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.DeleteLog, responseHandler);
    }

    @Override
    public void resetLog(@NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.ResetLog, responseHandler);
    }

    @Override
    public void deleteRsaOaepPublicKey(@NonNull String keyName,
                                       @NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.DeleteRsaOaepPublicKey, responseHandler);
    }

    @Override
    public void selectRsaOaepPublicKey(@NonNull String keyName,
                                       @NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.SelectRsaOaepPublicKey, responseHandler);
    }

    @Override
    public void updateRsaOaepPublicKeyDynamically(@NonNull String keyName,
                                                  @NonNull String keyFile,
                                                  @NonNull String signature,
                                                  @NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.UpdateRsaOaepPublicKeyDynamically, responseHandler);
    }

    @Override
    public void waitForInsertion(@NonNull Integer insertionTimeout, @NonNull PaymentInterface paymentInterface, @NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.WaitForInsertion, responseHandler);
    }

    @Override
    public void powerUpCard(@NonNull PaymentInterface paymentInterface, @NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.PowerUpCard, responseHandler);
    }

    @Override
    public void powerDownCard(@NonNull PaymentInterface paymentInterface, @NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.PowerDownCard, responseHandler);
    }

    @Override
    public void exchangeAPDU(@NonNull APDUResponseType apduResponseType, @NonNull PaymentInterface paymentInterface,
                             @NonNull Integer page, @NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.APDUExchange, responseHandler);
    }

    @Override
    public void displayPredefinedScreen(@NonNull ScreenIndex screenIndex, LanguageCode languageCode,
										@NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.DisplayPredefinedScreens, responseHandler);
    }

    @Override
    public void computeMacWithMasterSessionEncryption(@NonNull MacAlgorithm algorithm, @NonNull String keyLocator,
                                                      @NonNull String macData, @NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.ComputeMacMasterSession, responseHandler);
    }

    @Override
    public void computeMacWithMasterSessionEncryption(@NonNull MacAlgorithm algorithm, @NonNull String keyLocator,
                                                      @NonNull Boolean isEncryptedPANIncludedInMacData, @NonNull Integer encryptedPANOffset,
                                                      @NonNull Integer encryptedPANLength, @NonNull String macData, @NonNull DeviceResponseHandler responseHandler) {
        // The encrypted-PAN offset, length and flag are ignored along with the MAC data.
        sendCommandNotSupportedError(Command.ComputeMacMasterSession, responseHandler);
    }

    @Override
    public void verifyMacWithMasterSessionEncryption(@NonNull MacAlgorithm algorithm, @NonNull String keyLocator,
                                                     @NonNull String mac, @NonNull String macInputData, @NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.VerifyMacMasterSession, responseHandler);
    }

    @Override
    public void performJsonProvisioning(@NonNull String jsonFilePath, @NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.JsonProvisioning, responseHandler);
    }

    /**
     * Both full-provisioning forms, by file or by string, report Command.JsonProvisioning, so the
     * handler cannot tell them apart by command.
     */
    @Override
    public void performJsonProvisioningString(@NonNull String jsonString, @NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.JsonProvisioning, responseHandler);
    }

    @Override
    public void partialJsonProvisioning(@NonNull String jsonFilePath, @NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.PartialJsonProvisioning, responseHandler);
    }

    @Override
    public void partialJsonProvisioningString(@NonNull String jsonFileString, @NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.PartialJsonProvisioning, responseHandler);
    }

    /**
     * The reboot times are discarded.
     */
    @Override
    public void scheduleReboots(List<RebootTime> rebootTimes) {

    }

    /**
     * Returns null rather than an empty list, so callers must check for null before iterating.
     */
    @Override
    public List<RebootTime> getScheduledReboots() {
        return null;
    }

    @Override
    public void launchEchoCommand(@NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.EchoCommand, responseHandler);
    }

    /**
     * One of the few methods that answer with Success, and it sends nothing to the device. The
     * reported value is the static lastErrorCode held on LandiCommunicationAdapter, which is
     * shared class state rather than a value read from this reader.
     */
    @Override
    public void getLastErrorCode(@NonNull DeviceResponseHandler responseHandler) {
        EnumMap<Parameter, Object> result = new EnumMap<>(Parameter.class);
        result.put(Parameter.Command, Command.LastErrorCode);
        result.put(Parameter.ResponseCode, ResponseCode.Success);
        result.put(Parameter.LastErrorCode, LandiCommunicationAdapter.lastErrorCode);

        // Delivered through the same UI-thread posting helper that command results use.
        postResponseOnUiThread(responseHandler, result);
    }

    @Override
    public void getE2EEConfig(@NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.GetE2EEConfig, responseHandler);
    }

    @Override
    public void setE2EECustomConfig(E2EEMode e2EEMode, int nBin, boolean extensiveFlag,
                                    EndPanEncryptionType endPanEncryptionType, EncryptionType encryptionType,
                                    PaddingType paddingType, MSRFormat msrFormat, EMVFormat emvFormat,
                                    @NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.SetE2EECustomConfig, responseHandler);
    }

    @Override
    public void resetE2EECustomConfig(@NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.ResetE2EECustomConfig, responseHandler);
    }

    @Override
    public void setE2EEObfuscationLevel(int obfuscationLevel, @NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.E2EEObfuscationLevel, responseHandler);
    }

    @Override
    public void destroyDeviceConfig(@NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.DestroyDeviceConfig, responseHandler);
    }

    /**
     * The context and name are ignored.
     */
    @Override
    public void getAlreadyPairedDevices(Context ctx, @NonNull String name, @NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.alreadyPairedDevices, responseHandler);
    }

    @Override
    public void turnOffDevice(@NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.TurnOffDevice, responseHandler);
    }

    @Override
    public void readMifareUltraLight(DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.ReadMifareUltralight, deviceResponseHandler);
    }

    @Override
    public void getRKIErrorCode(@NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.GetRKIErrorCode, responseHandler);
    }

    @Override
    public void readModuleVersion(@NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.ReadModuleVersion, responseHandler);
    }

    @Override
    public void getSystemCounter(@NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.GetSystemCounter, responseHandler);
    }

    @Override
    public void ledControl(LEDMode blue, LEDMode yellow, LEDMode green, LEDMode red, @NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.LedControl, responseHandler);
    }

    @Override
    public void getBatteryInfo(@NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.GetBatteryInfo, responseHandler);
    }

    @Override
    public void enableiAP(Boolean enable, @NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.EnableiAP, responseHandler);
    }

    @Override
    public void readDeviceInfo(@NonNull DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.ReadDeviceInfo, responseHandler);

    }

    /**
     * Bridges transport connection events to the outer statusHandler, reading the field at the
     * moment of each event. When no handler is set, for example after release, each event is
     * logged instead of forwarded.
     */
    private class ConnectionStatusCallback implements ConnectionCallback {
        @Override
        public void onOpenSuccess() {
            if (statusHandler != null) {
                statusHandler.onConnected();
            } else {
                LogUtils.writeInfo(LOG_TAG, "onOpenSuccess::null status handler cannot post status");
            }
        }

        @Override
        public void onOpenError(DeviceStatus status) {
            if (statusHandler != null) {
                statusHandler.onError("Swiper is in invalid state");
            } else {
                LogUtils.writeInfo(LOG_TAG, "onOpenError::null status handler cannot post status");
            }
        }

        /**
         * The transport's error text is dropped, so a close with or without an error reaches the
         * handler the same way, as onDisconnected.
         */
        @Override
        public void onClose(String errorMsg) {
            if (statusHandler != null) {
                statusHandler.onDisconnected();
            } else {
                LogUtils.writeInfo(LOG_TAG, "onClose::null status handler cannot post status");
            }
        }
    }

    /**
     * One instance is created per executed command and holds the caller's handler until the final
     * outcome. Both onSuccess variants and onError post a Parameter-keyed EnumMap and then null
     * the handler. A single instance therefore delivers its final result to the caller's handler
     * once, and progress events after that are dropped.
     */
    protected class BbposCommandCallback implements CommandCallback {
        /**
         * Cleared after the final result; it is null from the start for the stop-swipe command.
         */
        private DeviceResponseHandler responseHandler;

        BbposCommandCallback(DeviceResponseHandler handler) {
            responseHandler = handler;
        }

        /**
         * Every success map carries the Command and ResponseCode.Success. Payload is added only
         * for ReadVersion and RetrieveKSN, whose raw bytes become a String in the platform default
         * charset. Any other command, such as StopWaitingForMagneticCardSwipe, gets just those two
         * entries.
         */
        @Override
        public void onSuccess(Command command, byte[] paramData) {
            EnumMap<Parameter, Object> responseData = new EnumMap<>(Parameter.class);
            responseData.put(Parameter.Command, command);
            responseData.put(Parameter.ResponseCode, ResponseCode.Success);

            // The switch has no default branch, so other commands fall through without payload
            // instead of failing.
            switch (command) {
                case ReadVersion:
                    responseData.put(Parameter.ReaderVersion, new String(paramData));
                    break;
                case RetrieveKSN:
                    responseData.put(Parameter.KSN, new String(paramData));
                    break;
            }

            // Posting happens before the field is cleared, because postResponseOnUiThread needs
            // the reference; swapping these two lines would hand it null.
            postResponseOnUiThread(responseHandler, responseData);
            responseHandler = null;
        }

        public void onSuccess(Command command, HashMap<String, String> data) {
            EnumMap<Parameter, Object> responseData = new EnumMap<>(Parameter.class);
            responseData.put(Parameter.Command, command);
            responseData.put(Parameter.ResponseCode, ResponseCode.Success);
            // The packed and separate encrypted-track values are copied as strings, with no
            // decoding or validation.
            responseData.put(Parameter.PackedEncryptedTrack, data.get("packedEncryptedTrack"));
            responseData.put(Parameter.EncryptedTrack, data.get("encTrack"));
            responseData.put(Parameter.FormatID, data.get("formatID"));
            responseData.put(Parameter.PartialTrackData, data.get("partialTrack"));
            responseData.put(Parameter.Track1Status, data.get("track1Status"));
            responseData.put(Parameter.Track2Status, data.get("track2Status"));
            responseData.put(Parameter.KSN, data.get("ksn"));
            responseData.put(Parameter.PAN, data.get("maskedPAN"));
            responseData.put(Parameter.CardHolderName, data.get("cardholderName"));
            responseData.put(Parameter.CardExpDate, data.get("expiryDate"));
            // Uses the same post-then-clear order as the byte-array variant.
            postResponseOnUiThread(responseHandler, responseData);
            responseHandler = null;
        }

        /**
         * A suspended command posts nothing and keeps the handler, so a later success or error can
         * still reach it.
         */
        @Override
        public void onSuspended(Command command) {
            //do nothing
        }

        /**
         * Error maps carry the ErrorCode and message; the byte-array data argument is not copied
         * into the response.
         */
        @Override
        public void onError(Command command, ErrorCode errorCode, String message, byte[] data) {
            EnumMap<Parameter, Object> responseData = new EnumMap<>(Parameter.class);
            responseData.put(Parameter.Command, command);
            responseData.put(Parameter.ResponseCode, ResponseCode.Error);
            responseData.put(Parameter.ErrorCode, errorCode);
            responseData.put(Parameter.ErrorDetails, message);

            postResponseOnUiThread(responseHandler, responseData);
            responseHandler = null;
        }

        @Override
        public void onCommandSent(Command command, String rawData) {
            //do nothing
        }

        /**
         * A timeout notice posts nothing from this method, so the handler hears about it only
         * through another callback such as onError.
         */
        @Override
        public void onCommandTimeout(Command command, String msg) {
            //do nothing
        }

        /**
         * Progress goes straight to the handler on the calling thread rather than through the
         * UI-thread helper. It is forwarded only while the handler is still set, so progress
         * arriving after the final result is dropped.
         */
        @Override
        public void onProgress(Command command, ProgressMessage progressMessage, String additionalMessage) {
            if (responseHandler != null) {
                responseHandler.onProgress(progressMessage, additionalMessage);
            }
        }
    }
}
