/*
 * Bridges the unified reader API to the link managers of the comm library. Open and close are
 * queued on one daemon worker thread. There a LandiConnectionBehavior blocks while it opens the
 * link, and the outcome goes to the ConnectionCallback. deviceStatus, activeType and
 * connectionCallback form the connection state: only worker tasks, through open and closeLink,
 * write them, while the volatile fields let commands and queries read them from other threads.
 * Commands go to the adapter's exchange once isConnected holds, and a lost link comes back through
 * onLinkLost, queued behind any pending open or close.
 */
package com.valnetia.roamreaderunifiedapi.landi.communicationadapter;

import android.content.Context;

import com.landicorp.download.download;
import com.landicorp.emv.comm.api.BluetoothManager;
import com.landicorp.emv.comm.api.CalibrateParamCallback;
import com.landicorp.emv.comm.api.CommParameter;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.emv.comm.api.DownloadCallback;
import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommandCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.communicationmanager.BaseCommunicationManager;
import com.valnetia.roamreaderunifiedapi.constants.CalibrationResult;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;
import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the commands of the Landi readers over the link a ConnectionBehavior opens. Opening and
 * closing run one at a time on a worker thread, since the links block while they do it. Commands
 * are sent on the caller's thread, and their results come on the link's threads.
 */
public class LandiCommunicationManager extends BaseCommunicationManager {

    private static final String TAG = LandiCommunicationManager.class.getSimpleName();

    /**
     * With a single thread, opens, closes and link-lost handling run in the order they were
     * queued, so a close queued after an open always sees that open's result. The thread is a
     * daemon, so a waiting task never keeps the process alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, TAG);
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Holds OPEN_DEVICE_SUCCESS only from a successful open until the next closeLink. After a
     * failed open it keeps the failure status. closeLink reads it to decide whether closeDevice is
     * needed.
     */
    private volatile DeviceStatus deviceStatus = DeviceStatus.STATE_IDLE;
    /**
     * Connection type of the open device, null while closed. updateFirmware reads it to set the
     * USB flag of the generic transfer.
     */
    private volatile CommunicationType activeType;
    /**
     * Callback of the successful open, kept so onLinkLost can report the drop. It is not volatile,
     * and it is read and written only inside worker tasks.
     */
    private ConnectionCallback connectionCallback;
    /**
     * Set only for the generic transfer and cleared when that transfer completes or fails.
     * cancelFirmwareUpdate uses it to choose which transfer to cancel.
     */
    private volatile download firmwareDownload;

    public LandiCommunicationManager() {
    }

    @Override
    public String getApiVersion() {
        // Reports the comm library's version.
        return CommunicationManagerBase.getLibVersion();
    }

    /**
     * The adapter in use. One is created when none was set, holding context if given.
     */
    private LandiCommunicationAdapter adapter(Context context) {
        // Reuses the adapter already set on the base class, so every caller works on one adapter
        // and its link state. A context the adapter already holds is never replaced. If context is
        // still null here, open later reports onOpenError.
        LandiCommunicationAdapter adapter = (LandiCommunicationAdapter) getCommunicationAdapter();
        if (adapter == null) {
            adapter = new LandiCommunicationAdapter();
            setCommunicationAdapter(adapter);
        }
        if (adapter.getContext() == null) {
            adapter.setContext(context);
        }
        // The owner is set on every call, which also covers an adapter that was set from outside.
        adapter.setOwner(this);
        return adapter;
    }

    @Override
    public void setContext(Context context) {
        super.setContext(context);
        // Creates the adapter at once, so it holds the context before any open or calibration.
        adapter(context);
    }

    @Override
    public void open(final DeviceConnectionInfo info, final ConnectionBehavior behavior, final ConnectionCallback callback) {
        // The adapter and its context are taken on the caller's thread. The open itself waits its
        // turn behind earlier opens and closes.
        final LandiCommunicationAdapter adapter = adapter(context);
        worker.execute(() -> {
            // A link still open is closed first, without a close report.
            closeLink(adapter);
            // Checked after the old link is closed, so a bad request leaves the manager idle. The
            // callback is required: it is called here without a null check.
            if (info == null || !(behavior instanceof LandiConnectionBehavior) || adapter.getContext() == null) {
                LogUtils.writeError(TAG, "open::no device, behavior or context");
                deviceStatus = DeviceStatus.STATE_IDLE;
                callback.onOpenError(deviceStatus);
                return;
            }
            LogUtils.write(TAG, "open::" + info.getDevice());
            // Blocks the worker until the link is up or has failed. Closes and link losses queued
            // meanwhile run only afterwards. cancelOpen is the way to cut it short.
            DeviceStatus result = ((LandiConnectionBehavior) behavior).open(adapter, info);
            deviceStatus = result;
            if (result == DeviceStatus.OPEN_DEVICE_SUCCESS) {
                // State is stored before onOpenSuccess, so a command sent from inside that
                // callback (as AJAutoDetectDeviceManager sends ReadVersion) already sees the
                // manager as open.
                activeType = info.getDevice().getConnectionType();
                connectionCallback = callback;
                callback.onOpenSuccess();
            } else {
                // deviceStatus keeps this failure status, which getDeviceStatus reports, until the
                // next closeLink.
                callback.onOpenError(result);
            }
        });
    }

    @Override
    public void close(final String message, final ConnectionCallback callback) {
        final LandiCommunicationAdapter adapter = adapter(context);
        worker.execute(() -> {
            // An idle manager still reports onClose, so a caller waiting for it, such as a release
            // handler, always gets an answer. The callback may be null.
            closeLink(adapter);
            if (callback != null) {
                callback.onClose(message);
            }
        });
    }

    /**
     * Called by the adapter when the link goes down. Unless the link was closed meanwhile, the
     * callback of the open gets onClose with the link's message.
     */
    void onLinkLost(final LandiCommunicationAdapter adapter, final String message) {
        // Queued instead of run on the link's thread, so it can never overlap an open or close.
        worker.execute(() -> {
            // If a newer adapter is set, or close or a later open has already reset the state, the
            // loss does nothing. This way one link is never reported closed twice.
            if (adapter != getCommunicationAdapter() || deviceStatus != DeviceStatus.OPEN_DEVICE_SUCCESS) {
                return;
            }
            // Read before closeLink, which clears the field.
            ConnectionCallback callback = connectionCallback;
            closeLink(adapter);
            if (callback != null) {
                callback.onClose(message);
            }
        });
    }

    /**
     * Runs only inside worker tasks.
     */
    private void closeLink(LandiCommunicationAdapter adapter) {
        adapter.clearExchange();
        CommunicationManagerBase linkManager = adapter.getLinkManager();
        // closeDevice is called only after a successful open. After a failed or never-started
        // open, the link manager is left alone.
        if (linkManager != null && deviceStatus == DeviceStatus.OPEN_DEVICE_SUCCESS) {
            LogUtils.write(TAG, "close::" + activeType);
            linkManager.closeDevice();
        }
        // The state is reset in every case, so the next open starts from idle.
        connectionCallback = null;
        activeType = null;
        deviceStatus = DeviceStatus.STATE_IDLE;
    }

    @Override
    public void execute(Command command, String data, int timeout, CommandCallback callback) {
        LandiCommunicationAdapter adapter = (LandiCommunicationAdapter) getCommunicationAdapter();
        // isConnected checks both the stored status and the adapter's live link. A link that
        // dropped before onLinkLost has run is therefore refused here too.
        if (!isConnected()) {
            callback.onError(command, ErrorCode.CardReaderNotConnected, notConnectedMessage(), null);
            return;
        }
        // Null data sends an empty payload. Otherwise data is hex text that ByteUtils turns into
        // bytes.
        byte[] bytes = data == null ? new byte[0] : ByteUtils.hexString2Bytes(data);
        LogUtils.write(TAG, "execute::" + command + "::" + data);
        adapter.exchange(command, bytes, timeout, callback);
    }

    private String notConnectedMessage() {
        // LandiReader closes a Bluetooth reader only when the message names the Bluetooth channel.
        if (getActivatedDevice() != null && getActivatedDevice().getConnectionType() == CommunicationType.Bluetooth) {
            return "Bluetooth channel is not connected";
        }
        return "Reader is not connected";
    }

    @Override
    public boolean isConnected() {
        LandiCommunicationAdapter adapter = (LandiCommunicationAdapter) getCommunicationAdapter();
        // Both must hold: the open succeeded and the adapter still reports its link as up.
        return deviceStatus == DeviceStatus.OPEN_DEVICE_SUCCESS && adapter != null && adapter.isLinkConnected();
    }

    @Override
    public DeviceStatus getDeviceStatus() {
        // Example: an open succeeded and the reader then dropped, but onLinkLost has not yet run
        // on the worker. Here STATE_IDLE is returned while the stored status is still
        // OPEN_DEVICE_SUCCESS.
        if (deviceStatus == DeviceStatus.OPEN_DEVICE_SUCCESS && !isConnected()) {
            return DeviceStatus.STATE_IDLE;
        }
        return deviceStatus;
    }

    @Override
    public CommunicationType getActiveCommunicationType() {
        // Null whenever not connected, even while activeType still holds a value.
        return isConnected() ? activeType : null;
    }

    @Override
    public boolean cancelExecute() {
        LandiCommunicationAdapter adapter = (LandiCommunicationAdapter) getCommunicationAdapter();
        // The short-circuit means the adapter is used only when connected, which also proves it is
        // non-null.
        return isConnected() && adapter.cancelExchange();
    }

    @Override
    public void cancelOpen() {
        // Goes straight to the link manager, not through the worker, because the worker is blocked
        // inside the very open this cancels. Before a behavior has set a link manager, it does
        // nothing.
        LandiCommunicationAdapter adapter = (LandiCommunicationAdapter) getCommunicationAdapter();
        if (adapter != null && adapter.getLinkManager() != null) {
            adapter.getLinkManager().breakOpenProcess();
        }
    }

    /**
     * Sends a firmware or UNS file. Bluetooth uses its own transfer, the other links the generic
     * one. When the file is in, the reader restarts, so the link is closed and connectionCallback
     * gets onClose.
     */
    @Override
    public void updateFirmware(final String path, Integer maxMissedPingResponses, final CommandCallback callback,
                               final ConnectionCallback connectionCallback) {
        if (!isConnected()) {
            callback.onError(Command.UpdateFirmware, ErrorCode.CardReaderNotConnected, notConnectedMessage(), null);
            return;
        }
        final LandiCommunicationAdapter adapter = (LandiCommunicationAdapter) getCommunicationAdapter();
        final CommunicationManagerBase linkManager = adapter.getLinkManager();
        // One callback serves both transfers. Progress is reported as current/total, for example
        // 3/10.
        final DownloadCallback downloadCallback = new DownloadCallback() {
            @Override
            public void onDownloadProgress(int current, int total) {
                callback.onProgress(Command.UpdateFirmware, ProgressMessage.CommandSent, current + "/" + total);
            }

            @Override
            public void onDownloadComplete() {
                // Cleared before reporting, so a later cancel no longer reaches the finished
                // transfer.
                firmwareDownload = null;
                callback.onSuccess(Command.UpdateFirmware, new byte[0]);
                // The close is queued on the worker, so it follows any open or close already
                // waiting there.
                close("Reader restarts after the firmware update", connectionCallback);
            }

            @Override
            public void onDownloadError(int code) {
                firmwareDownload = null;
                // The raw code is kept on the adapter class and mapped through ErrorCode.getEnum
                // for the callback.
                LandiCommunicationAdapter.lastErrorCode = code;
                callback.onError(Command.UpdateFirmware, ErrorCode.getEnum(code), "Firmware update failed (" + code + ")", null);
            }
        };
        callback.onCommandSent(Command.UpdateFirmware, path);
        // Both transfers block until they end, so each gets a thread of its own.
        if (linkManager instanceof BluetoothManager) {
            // firmwareDownload stays null on this path, so cancelFirmwareUpdate falls back to the
            // link manager's own cancel.
            new Thread(() -> linkManager.downLoad(path, downloadCallback), TAG).start();
        } else {
            final download transfer = new download();
            // Read now, before the thread starts, because a close would set activeType to null.
            final boolean byUsb = activeType == CommunicationType.Usb;
            // Stored before the thread starts, so cancelFirmwareUpdate can reach the transfer at
            // once.
            firmwareDownload = transfer;
            new Thread(() -> transfer.downLoad(linkManager, path, downloadCallback, byUsb), TAG).start();
        }
    }

    @Override
    public void cancelFirmwareUpdate() {
        LandiCommunicationAdapter adapter = (LandiCommunicationAdapter) getCommunicationAdapter();
        download transfer = firmwareDownload;
        // A running generic transfer is cancelled on its own object. Otherwise, as during a
        // Bluetooth transfer, the link manager's cancel is used.
        if (transfer != null) {
            transfer.cancelDownload();
        } else if (adapter != null && adapter.getLinkManager() != null) {
            adapter.getLinkManager().cancelDownload();
        }
    }

    /**
     * No exchange for remote key injection is known, so the reader is not asked; see README.
     */
    @Override
    public void triggerRki(String deviceGroupName, CommandCallback callback) {
        // A reader that is not connected gets CardReaderNotConnected, not NOT_SUPPORTED_BY_READER.
        if (!isConnected()) {
            callback.onError(Command.TriggerRki, ErrorCode.CardReaderNotConnected, notConnectedMessage(), null);
            return;
        }
        callback.onError(Command.TriggerRki, ErrorCode.NOT_SUPPORTED_BY_READER, "Remote key injection is not available", null);
    }

    /**
     * Tunes the audio link; the parameters found go to listener and can be given to initialize.
     */
    @Override
    public void startCalibration(final CalibrationListener listener) {
        // Needs no open link: the adapter is created if needed, and its audio jack manager
        // calibrates directly.
        LandiCommunicationAdapter adapter = adapter(context);
        adapter.getAudioJackManager().calibrateCommParameter("", new CalibrateParamCallback() {
            @Override
            public void onProgress(double percent) {
                LogUtils.write(TAG, "calibration::" + percent);
            }

            @Override
            public void onInformation(String info) {
                LogUtils.write(TAG, "calibration::" + info);
            }

            @Override
            public void onComplete(int result, CommParameter parameter) {
                // CalibrationResult names no outcome, so a failed calibration gives no parameters.
                listener.onComplete(CalibrationResult.Ignored,
                        result == 0 && parameter != null ? new CalibrationParameters(parameter) : null);
            }
        });
    }

    @Override
    public void stopCalibration() {
        LandiCommunicationAdapter adapter = (LandiCommunicationAdapter) getCommunicationAdapter();
        // Only an existing adapter is asked. startCalibration always creates one, so with none no
        // calibration was started here.
        if (adapter != null) {
            adapter.getAudioJackManager().stopCalibrate();
        }
    }
}
