/*
 * Manages one reader from search to release. Every initialize overload returns a boolean and takes
 * the DeviceStatusHandler that gets status changes, and registerDeviceStatusHandler sets one on
 * its own. Searching, pairing, calibration and turning on the reader report through listeners or
 * callbacks instead of return values. Overloads of initialize and searchDevices add trailing
 * options, and only the JSON-taking initialize forms declare IOException.
 */
package com.valnetia.roamreaderunifiedapi;

import android.content.Context;

import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice;
import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.LedPairingCallback;
import com.valnetia.roamreaderunifiedapi.callback.ReleaseHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.callback.TurnOnDeviceCallback;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;

import java.io.IOException;
import java.util.List;

/**
 * A reader as the app sees it: finding it, connecting to it and releasing it. Its commands are
 * reached through getConfigurationManager, getTransactionManager, getDisplayControl and
 * getKeypadControl.
 */
public interface DeviceManager {
    /**
     * How long searchDevices looks for readers when the caller gives no duration.
     */
    Long DEFAULT_DISCOVERY_DURATION_IN_MILLISECONDS = 10000L;

    DeviceType getType();

    boolean initialize(Context ctx, DeviceStatusHandler handler);

    /**
     * noDelay is a primitive here, while the LedPairingCallback overloads take a boxed Boolean
     * that can be null.
     */
    boolean initialize(Context ctx, boolean noDelay, DeviceStatusHandler handler);

    boolean initialize(Context ctx, DeviceStatusHandler handler, CalibrationParameters parameters);

    boolean initialize(Context ctx, boolean noDelay, int connectionTimeout, DeviceStatusHandler handler);

    boolean initialize(Context ctx, Boolean noDelay, DeviceStatusHandler handler, LedPairingCallback ledPairingCallback);

    /**
     * Adds connectionTimeout and a JSON file path to the plain initialize form, which is why it
     * declares IOException.
     */
    boolean initialize(Context ctx, boolean noDelay, int connectionTimeout, String jsonFile, DeviceStatusHandler handler) throws IOException;

    /**
     * Adds autoJsonProvisioning after the file path of the overload above.
     */
    boolean initialize(Context ctx, boolean noDelay, int connectionTimeout, String jsonFile, boolean autoJsonProvisioning, DeviceStatusHandler handler) throws IOException;

    boolean initialize(Context ctx, Boolean noDelay, int connectionTimeout, String jsonString, DeviceStatusHandler handler, LedPairingCallback ledPairingCallback) throws IOException;

    /**
     * Returns a boolean directly, while the overload below reports through a ReleaseHandler
     * instead.
     */
    boolean release();

    void release(ReleaseHandler handler);

    boolean isReady();

    ConfigurationManager getConfigurationManager();

    TransactionManager getTransactionManager();

    DisplayControl getDisplayControl();

    KeyPadControl getKeypadControl();

    void registerDeviceStatusHandler(DeviceStatusHandler handler);

    void searchDevices(Context ctx, SearchListener listener);

    void searchDevices(Context ctx, Boolean includeBondedDevices, SearchListener listener);

    /**
     * Without this argument the shorter searchDevices forms use
     * DEFAULT_DISCOVERY_DURATION_IN_MILLISECONDS.
     */
    void searchDevices(Context ctx, Boolean includeBondedDevices, Long durationInMilliseconds, SearchListener listener);

    /**
     * lowRssi and highRssi are boxed Shorts and come only as a pair in this overload and the one
     * below.
     */
    void searchDevices(Context ctx, Boolean includeBondedDevices, Long durationInMilliseconds, Short lowRssi, Short highRssi, SearchListener listener);

    /**
     * The only form that limits the search to a List of CommunicationType values.
     */
    void searchDevices(Context ctx, Boolean includeBondedDevices, Long durationInMilliseconds, Short lowRssi, Short highRssi, List<CommunicationType> communicationTypes, SearchListener listener);

    void cancelSearch();

    void getAlreadyPairedDevices(Context ctx, String name, DeviceResponseHandler responseHandler);

    void requestPairing(AudioJackPairingListener listener);

    void requestPairing(AudioJackPairingListenerWithDevice listener);

    /**
     * Takes a boxed Boolean, so null compiles; the signature does not fix what null means.
     */
    void confirmPairing(Boolean isMatching);

    void startCalibration(Context context, CalibrationListener listener);

    /**
     * Needs only a Context, while startCalibration above also takes the CalibrationListener.
     */
    void stopCalibration(Context context);

    void turnOnDeviceViaAudioJack(Context context, TurnOnDeviceCallback turnOnDeviceCallback);

    void stopInitialization();

    CommunicationType getActiveCommunicationType();
}
