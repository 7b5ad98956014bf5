package com.valnetia.roamreaderunifiedapi.magstripereaders;

import com.valnetia.roamreaderunifiedapi.communicationadapter.CommandCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.communicationmanager.BaseCommunicationManager;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;

/**
 * The link to the G4x swiper on the audio jack, through the swiper SDK binding that
 * java.util.ServiceLoader finds for Swiper; without one, every open fails. It knows the version,
 * the KSN and the swipe wait; timeouts given to execute are in seconds, as G4XDeviceManager sets
 * them.
 */
public class BbposCommunicationManager extends BaseCommunicationManager {
    private static final String LOG_TAG = "BbposCommunicationManager";

    private final Swiper swiper;
    private final SwiperListener swiperListener = new SwiperListener();
    private ConnectionCallback connectionCallback;
    private volatile boolean connected;
    /**
     * The callback of the WaitForMagneticCardSwipe in progress, if any.
     */
    private CommandCallback swipeCallback;

    public BbposCommunicationManager() {
        Iterator<Swiper> bindings = ServiceLoader.load(Swiper.class).iterator();
        swiper = bindings.hasNext() ? bindings.next() : null;
    }

    @Override
    public String getApiVersion() {
        return swiper == null ? null : swiper.getApiVersion();
    }

    /**
     * Starts the swiper; no device or behaviour is needed, as there is one swiper on the audio jack.
     */
    @Override
    public void open(DeviceConnectionInfo connectionInfo, ConnectionBehavior behavior, ConnectionCallback callback) {
        connectionCallback = callback;
        if (swiper == null) {
            LogUtils.write(LOG_TAG, "No swiper SDK binding found");
            callback.onOpenError(getDeviceStatus());
        } else {
            swiper.start(context, swiperListener);
        }
    }

    @Override
    public void close(String message, ConnectionCallback callback) {
        if (connected) {
            connected = false;
            swiper.stop();
            failPendingSwipe(ErrorCode.CardReaderNotConnected, "Swiper stopped");
        }
        connectionCallback = null;
        if (callback != null) {
            callback.onClose(message);
        }
    }

    @Override
    public void execute(Command command, String data, int timeoutInSeconds, CommandCallback callback) {
        if (!connected) {
            callback.onError(command, ErrorCode.CardReaderNotConnected, "Swiper is not started", null);
            return;
        }
        switch (command) {
            case ReadVersion:
                callback.onSuccess(command, swiper.getVersion().getBytes());
                break;
            case RetrieveKSN:
                callback.onSuccess(command, swiper.getKsn().getBytes());
                break;
            case WaitForMagneticCardSwipe:
                synchronized (this) {
                    swipeCallback = callback;
                }
                swiper.waitForSwipe(timeoutInSeconds);
                break;
            case StopWaitingForMagneticCardSwipe:
                // The waiting swipe ends through the swiper's onSwipeCancelled.
                swiper.stopWaitingForSwipe();
                callback.onSuccess(command, new byte[0]);
                break;
            default:
                callback.onError(command, ErrorCode.NOT_SUPPORTED_BY_READER, "Not supported by the swiper", null);
                break;
        }
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    /**
     * STATE_IDLE when started and not waiting for a swipe, OPEN_DEVICE_SUCCESS while waiting, and
     * null when not started.
     */
    @Override
    public synchronized DeviceStatus getDeviceStatus() {
        if (!connected) {
            return null;
        }
        return swipeCallback == null ? DeviceStatus.STATE_IDLE : DeviceStatus.OPEN_DEVICE_SUCCESS;
    }

    private synchronized CommandCallback takeSwipeCallback() {
        CommandCallback callback = swipeCallback;
        swipeCallback = null;
        return callback;
    }

    private void failPendingSwipe(ErrorCode errorCode, String message) {
        CommandCallback callback = takeSwipeCallback();
        if (callback != null) {
            callback.onError(Command.WaitForMagneticCardSwipe, errorCode, message, null);
        }
    }

    private class SwiperListener implements Swiper.Listener {

        @Override
        public void onStarted() {
            connected = true;
            if (connectionCallback != null) {
                connectionCallback.onOpenSuccess();
            }
        }

        @Override
        public void onStartFailed(String reason) {
            LogUtils.write(LOG_TAG, "Swiper start failed::" + reason);
            if (connectionCallback != null) {
                connectionCallback.onOpenError(getDeviceStatus());
            }
        }

        @Override
        public void onStopped(String reason) {
            connected = false;
            failPendingSwipe(ErrorCode.CardReaderNotConnected, reason);
            if (connectionCallback != null) {
                connectionCallback.onClose(reason);
            }
        }

        /**
         * The decode data goes to the HashMap overload of G4XDeviceManager's callback.
         */
        @Override
        public void onSwipeDecoded(Map<String, String> decodeData) {
            CommandCallback callback = takeSwipeCallback();
            if (callback != null) {
                ((G4XDeviceManager.BbposCommandCallback) callback)
                        .onSuccess(Command.WaitForMagneticCardSwipe, new HashMap<>(decodeData));
            }
        }

        @Override
        public void onSwipeFailed(String reason) {
            failPendingSwipe(ErrorCode.TRACK_READ_ERROR, reason);
        }

        @Override
        public void onSwipeTimeout() {
            CommandCallback callback = takeSwipeCallback();
            if (callback != null) {
                callback.onCommandTimeout(Command.WaitForMagneticCardSwipe, "No swipe in time");
            }
        }

        @Override
        public void onSwipeCancelled() {
            failPendingSwipe(ErrorCode.CommandCancelledUponReceiptOfACancelWaitCommand, "Swipe wait stopped");
        }
    }
}
