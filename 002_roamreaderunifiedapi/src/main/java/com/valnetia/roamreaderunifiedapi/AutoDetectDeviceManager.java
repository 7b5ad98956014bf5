/*
 * Puts a manager of the detected reader type behind a manager that watches for attachment. Until
 * updateDeviceManager has built that current manager, each call falls back: getters return null,
 * searches complete empty, pairing and power-on report not supported, and calibration runs on the
 * shared communication manager. While the detection flag is set, getType answers UNKNOWN. Both
 * release methods clear the current manager and the flag.
 */
package com.valnetia.roamreaderunifiedapi;

import android.content.Context;

import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice;
import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.ReleaseHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.callback.TurnOnDeviceCallback;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.Device;

import java.util.List;

/**
 * A device manager that waits for a reader to be attached, works out its type and then hands
 * every call to a manager of that type (the current manager), built on this manager's
 * communication manager. Subclasses watch one kind of attachment and call updateDeviceManager once
 * a preferred type is found.
 */
public abstract class AutoDetectDeviceManager extends BaseDeviceManager {

    /**
     * A status handler that is also told when detection of an attached reader starts and stops.
     */
    public interface DetectionStatusHandler extends DeviceStatusHandler {

        void onDetectionStarted();

        void onDetectionStopped();
    }

    /**
     * Kept for subclasses; nothing in this class reads it.
     */
    protected final List<DeviceType> preferredDeviceTypes;
    /**
     * Set by initialize or registerDeviceStatusHandler and handed to each manager that
     * updateDeviceManager builds, so a handler registered before detection still hears from the
     * detected reader.
     */
    protected DeviceStatusHandler statusHandler;
    /**
     * Null until updateDeviceManager runs, and null again after release; every delegating method
     * checks it.
     */
    protected DeviceManager currentDeviceManager;
    /**
     * Changed only by postOnDetectionStarted, postOnDetectionStopped and the release methods.
     * While it is true, getType answers UNKNOWN even when a current manager exists.
     */
    protected boolean isDetectionInProgress;
    /**
     * The application context from initialize(Context, DeviceStatusHandler). updateDeviceManager
     * passes it to the new manager, so that initialize must run first.
     */
    private Context context;

    protected AutoDetectDeviceManager(List<DeviceType> preferredDeviceTypes) {
        this.preferredDeviceTypes = preferredDeviceTypes;
    }

    /**
     * @return true if every preferred type can be attached the way this manager watches
     */
    public abstract boolean isCommunicationTypeSupportedByPreferredDevices();

    /**
     * Makes a manager of the detected type the current manager. It shares this manager's
     * communication manager, so a link already opened for detection stays usable; it gets the
     * device, now carrying the detected type, as its activated device, the context and the status
     * handler.
     */
    protected void updateDeviceManager(Device device, DeviceType detectedType) {
        // A new RoamReaderUnifiedAPI supplies the manager for the detected type, built on this
        // manager's communication manager rather than a new one.
        DeviceManager deviceManager = new RoamReaderUnifiedAPI().getDeviceManager(detectedType, communicationManager);
        // The Device is rebuilt rather than changed: every field carries over except the type,
        // which becomes detectedType. The cast that follows reaches the protected one-argument
        // initialize, which the DeviceManager type does not declare.
        deviceManager.getConfigurationManager().activateDevice(new Device(detectedType, device.getConnectionType(),
                device.getName(), device.getIdentifier(), device.getParams()));
        ((BaseDeviceManager) deviceManager).initialize(context);
        deviceManager.registerDeviceStatusHandler(statusHandler);
        // Assigned last, so the delegating methods reach the manager only after it has been
        // activated, initialized and given the handler.
        currentDeviceManager = deviceManager;
    }

    protected void postOnDetectionStarted() {
        // The flag changes before the handler is told, so getType already answers UNKNOWN by the
        // time onDetectionStarted runs.
        isDetectionInProgress = true;
        postDetectionStatus(true);
    }

    protected void postOnDetectionStopped() {
        isDetectionInProgress = false;
        postDetectionStatus(false);
    }

    private void postDetectionStatus(final boolean started) {
        // Plain status handlers are not told about detection; only a DetectionStatusHandler is,
        // through runOnUiThreadIfSet.
        if (!(statusHandler instanceof DetectionStatusHandler)) {
            return;
        }
        final DetectionStatusHandler handler = (DetectionStatusHandler) statusHandler;
        runOnUiThreadIfSet(new Runnable() {
            @Override
            public void run() {
                if (started) {
                    handler.onDetectionStarted();
                } else {
                    handler.onDetectionStopped();
                }
            }
        });
    }

    @Override
    public boolean initialize(Context context, DeviceStatusHandler statusHandler) {
        // Only the application context is kept, but the caller's own context is what goes on to
        // the one-argument initialize.
        this.context = context.getApplicationContext();
        this.statusHandler = statusHandler;
        // Goes through the one-argument initialize, which a subclass may override, to mark the
        // manager initialized and give the communication manager its context.
        return initialize(context);
    }

    @Override
    public boolean release() {
        // true when no reader was detected; otherwise the detected manager's own result. The
        // result of super.release(), which only marks this manager uninitialized, is ignored.
        boolean released = currentDeviceManager == null || currentDeviceManager.release();
        currentDeviceManager = null;
        isDetectionInProgress = false;
        super.release();
        return released;
    }

    @Override
    public void release(ReleaseHandler releaseHandler) {
        // The field is cleared before the detected manager is released, so this manager no longer
        // delegates to it during the release. With no current manager, releaseHandler.done() is
        // called at once on the caller's thread.
        DeviceManager deviceManager = currentDeviceManager;
        currentDeviceManager = null;
        isDetectionInProgress = false;
        super.release();
        if (deviceManager != null) {
            deviceManager.release(releaseHandler);
        } else {
            releaseHandler.done();
        }
    }

    /**
     * UNKNOWN until a reader has been detected, and again while a new detection runs.
     */
    @Override
    public DeviceType getType() {
        if (isDetectionInProgress || currentDeviceManager == null) {
            return DeviceType.UNKNOWN;
        }
        return currentDeviceManager.getType();
    }

    @Override
    public boolean isReady() {
        // false before detection, whatever state the communication manager is in.
        return currentDeviceManager != null && currentDeviceManager.isReady();
    }

    @Override
    public ConfigurationManager getConfigurationManager() {
        // These four getters return null until a reader is detected, so callers must check the
        // result before using it.
        return currentDeviceManager == null ? null : currentDeviceManager.getConfigurationManager();
    }

    @Override
    public TransactionManager getTransactionManager() {
        return currentDeviceManager == null ? null : currentDeviceManager.getTransactionManager();
    }

    @Override
    public DisplayControl getDisplayControl() {
        return currentDeviceManager == null ? null : currentDeviceManager.getDisplayControl();
    }

    @Override
    public KeyPadControl getKeypadControl() {
        return currentDeviceManager == null ? null : currentDeviceManager.getKeypadControl();
    }

    @Override
    public void registerDeviceStatusHandler(DeviceStatusHandler handler) {
        // Stored even when it is forwarded, so a manager built later by updateDeviceManager gets
        // it too.
        statusHandler = handler;
        if (currentDeviceManager != null) {
            currentDeviceManager.registerDeviceStatusHandler(handler);
        }
    }

    /**
     * Readers are found by attaching them, so a search without a current manager finds nothing.
     */
    @Override
    public void searchDevices(Context ctx, SearchListener listener) {
        // The shorter overloads fill in defaults: bonded devices included,
        // DEFAULT_DISCOVERY_DURATION_IN_MILLISECONDS, and no RSSI bounds.
        searchDevices(ctx, true, listener);
    }

    @Override
    public void searchDevices(Context ctx, Boolean includeBondedDevices, SearchListener listener) {
        searchDevices(ctx, includeBondedDevices, DEFAULT_DISCOVERY_DURATION_IN_MILLISECONDS, listener);
    }

    @Override
    public void searchDevices(Context ctx, Boolean includeBondedDevices, Long durationInMilliseconds, SearchListener listener) {
        searchDevices(ctx, includeBondedDevices, durationInMilliseconds, null, null, listener);
    }

    @Override
    public void searchDevices(Context ctx, Boolean includeBondedDevices, Long durationInMilliseconds, Short lowRssi, Short highRssi, SearchListener listener) {
        if (currentDeviceManager != null) {
            currentDeviceManager.searchDevices(ctx, includeBondedDevices, durationInMilliseconds, lowRssi, highRssi, listener);
        } else {
            // With no current manager, the listener gets onDiscoveryComplete at once on the
            // caller's thread, with nothing found.
            listener.onDiscoveryComplete();
        }
    }

    @Override
    public void searchDevices(Context ctx, Boolean includeBondedDevices, Long durationInMilliseconds, Short lowRssi, Short highRssi, List<CommunicationType> communicationTypes, SearchListener listener) {
        // The overload with communication types behaves the same way and passes the types on
        // unchanged.
        if (currentDeviceManager != null) {
            currentDeviceManager.searchDevices(ctx, includeBondedDevices, durationInMilliseconds, lowRssi, highRssi, communicationTypes, listener);
        } else {
            listener.onDiscoveryComplete();
        }
    }

    @Override
    public void cancelSearch() {
        if (currentDeviceManager != null) {
            currentDeviceManager.cancelSearch();
        }
    }

    @Override
    public void requestPairing(AudioJackPairingListener listener) {
        if (currentDeviceManager != null) {
            currentDeviceManager.requestPairing(listener);
        } else {
            // Pairing is reported as not supported until a reader is detected, and confirmPairing
            // is ignored in that state.
            listener.onPairNotSupported();
        }
    }

    @Override
    public void requestPairing(AudioJackPairingListenerWithDevice listener) {
        if (currentDeviceManager != null) {
            currentDeviceManager.requestPairing(listener);
        } else {
            listener.onPairNotSupported();
        }
    }

    @Override
    public void confirmPairing(Boolean isMatching) {
        if (currentDeviceManager != null) {
            currentDeviceManager.confirmPairing(isMatching);
        }
    }

    /**
     * Before a reader is detected, calibration runs on this manager's own link.
     */
    @Override
    public void startCalibration(Context context, CalibrationListener listener) {
        if (currentDeviceManager != null) {
            currentDeviceManager.startCalibration(context, listener);
        } else {
            // The application context is given to the communication manager first, so calibration
            // has a context even if initialize has not run.
            communicationManager.setContext(context.getApplicationContext());
            communicationManager.startCalibration(listener);
        }
    }

    @Override
    public void stopCalibration(Context context) {
        if (currentDeviceManager != null) {
            currentDeviceManager.stopCalibration(context);
        } else {
            communicationManager.stopCalibration();
        }
    }

    @Override
    public void turnOnDeviceViaAudioJack(Context context, TurnOnDeviceCallback turnOnDeviceCallback) {
        if (currentDeviceManager != null) {
            currentDeviceManager.turnOnDeviceViaAudioJack(context, turnOnDeviceCallback);
        } else {
            // Turning a reader on through the audio jack is reported as not supported before
            // detection.
            turnOnDeviceCallback.notSupported();
        }
    }

    /**
     * Stops an open in progress, the detection's own included.
     */
    @Override
    public void stopInitialization() {
        // Always goes to the shared communication manager, which the detected manager also uses.
        communicationManager.cancelOpen();
    }

    @Override
    public CommunicationType getActiveCommunicationType() {
        return communicationManager.getActiveCommunicationType();
    }
}
