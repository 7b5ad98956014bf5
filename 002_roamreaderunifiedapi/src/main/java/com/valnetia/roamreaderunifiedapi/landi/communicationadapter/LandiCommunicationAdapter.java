/*
 * Runs one command at a time over a com.landicorp link and turns the link's callbacks into
 * CommandCallback calls. exchange registers an Exchange and starts its timer, then hands the bytes
 * to the link manager. onReceive, onTimeout, onError and the scheduled timeout then race to end
 * the command, and finish lets exactly one of them win. The adapter's monitor guards the current
 * exchange, and each Exchange's own monitor guards its sent flag. setContext must come before a
 * manager is first fetched, and a link manager must be set before exchange is called.
 */
package com.valnetia.roamreaderunifiedapi.landi.communicationadapter;

import android.content.Context;

import com.landicorp.emv.comm.api.AudioJackManager;
import com.landicorp.emv.comm.api.BluetoothManager;
import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommandCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommunicationAdapter;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The bridge to the link managers of com.landicorp. It holds the Context, keeps the manager of the
 * link in use and receives that manager's events for the command in progress. A reply ends in its
 * two-byte status word: 9000 is success, 63F2 suspended, anything else an error.
 */
public class LandiCommunicationAdapter implements CommunicationAdapter, CommunicationCallBack {

    private static final String TAG = LandiCommunicationAdapter.class.getSimpleName();

    private static final String STATUS_SUCCESS = "9000";
    private static final String STATUS_SUSPENDED = "63F2";

    /**
     * The code of the last error a link reported. It is static, so every reader shares it.
     */
    public static int lastErrorCode;

    /**
     * One daemon thread serves every command's timeout, so it never keeps the process alive;
     * timeout callbacks run on it, not on the link's thread.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, TAG);
        thread.setDaemon(true);
        return thread;
    });

    private volatile Context context;
    /**
     * Volatile because it is set by a behaviour and read on link and timer threads without the
     * lock.
     */
    private volatile CommunicationManagerBase linkManager;
    private AudioJackManager audioJackManager;
    private BluetoothManager bluetoothManager;
    private volatile LandiCommunicationManager owner;
    /**
     * The only command in progress, null when idle; read and written only under this adapter's
     * lock.
     */
    private Exchange exchange;

    public LandiCommunicationAdapter() {
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * The audio jack manager of this adapter, created on first use.
     */
    public synchronized AudioJackManager getAudioJackManager() {
        // Uses the context as it is at that moment; a manager created before setContext keeps
        // whatever context it got.
        if (audioJackManager == null) {
            audioJackManager = new AudioJackManager(context);
        }
        return audioJackManager;
    }

    /**
     * The Bluetooth manager of this adapter, created on first use. It is kept, since it holds the
     * Bluetooth receivers.
     */
    public synchronized BluetoothManager getBluetoothManager() {
        if (bluetoothManager == null) {
            bluetoothManager = new BluetoothManager(context);
        }
        return bluetoothManager;
    }

    /**
     * The link manager a behaviour opened, or is opening. Events of any other manager are
     * ignored.
     */
    public CommunicationManagerBase getLinkManager() {
        return linkManager;
    }

    public void setLinkManager(CommunicationManagerBase linkManager) {
        this.linkManager = linkManager;
    }

    /**
     * The status for the result of a link manager's openDevice, 0 being success.
     */
    public DeviceStatus openStatus(int result) {
        if (result == 0) {
            return DeviceStatus.OPEN_DEVICE_SUCCESS;
        }
        LogUtils.writeError(TAG, "openDevice failed::" + result);
        // Written to the shared static, overwriting any earlier error of any reader.
        lastErrorCode = result;
        // DeviceStatus names no failure, so a failed open leaves the link idle.
        return DeviceStatus.STATE_IDLE;
    }

    void setOwner(LandiCommunicationManager owner) {
        this.owner = owner;
    }

    boolean isLinkConnected() {
        // A null manager counts as disconnected.
        return linkManager != null && linkManager.isConnected();
    }

    /**
     * Sends data and reports the result to callback. At most one command is in progress: a new one
     * replaces the previous, whose callback then hears nothing more. The timeout starts again on
     * every progress frame.
     */
    void exchange(Command command, byte[] data, int timeout, CommandCallback callback) {
        // Built outside the lock; only publishing it and starting its timer need the lock.
        Exchange started = new Exchange(command, timeout, callback);
        synchronized (this) {
            if (exchange != null) {
                // Only the replaced command's timer is cancelled. From now on, finish rejects
                // every event for it.
                exchange.cancelTimer();
            }
            exchange = started;
            // The timer starts before sending, so a link that never answers still ends the
            // command.
            started.startTimer();
        }
        // The link takes a List<Byte>, so the array is boxed one byte at a time.
        List<Byte> bytes = new ArrayList<>(data.length);
        for (byte b : data) {
            bytes.add(b);
        }
        // The link may answer on this thread before exchangeData returns, so the command is
        // registered first.
        int result = linkManager.exchangeData(bytes, timeout, this);
        // A non-zero result is reported only if finish still finds this command current. If a
        // callback has already ended it, that path has reported and this one stays silent.
        if (result != 0 && finish(started)) {
            LogUtils.writeError(TAG, "exchangeData failed::" + result);
            lastErrorCode = result;
            // While the link is down, any send failure is reported as CardReaderNotConnected;
            // otherwise the result goes through ErrorCode.getEnum.
            ErrorCode code = isLinkConnected() ? ErrorCode.getEnum(result) : ErrorCode.CardReaderNotConnected;
            callback.onError(command, code, "Sending failed (" + result + ")", null);
        }
    }

    /**
     * Sends the cancel-wait. The command in progress then ends with the error the reader gives.
     */
    boolean cancelExchange() {
        synchronized (this) {
            // The lock covers only this check; it is released before calling the link, so the
            // link's own callbacks can take it meanwhile.
            if (exchange == null || linkManager == null) {
                return false;
            }
        }
        // Zero or more counts as sent, negative as refused. The command stays current until the
        // reader's reply or another ending arrives.
        return linkManager.cancelExchange() >= 0;
    }

    /**
     * Drops the command in progress without telling its callback, as when the link is closed on
     * purpose.
     */
    void clearExchange() {
        synchronized (this) {
            if (exchange != null) {
                exchange.cancelTimer();
                exchange = null;
            }
        }
    }

    private synchronized Exchange current() {
        return exchange;
    }

    /**
     * Ends ended if it is still the command in progress. Only the caller that gets true may call
     * its terminal callback.
     */
    private synchronized boolean finish(Exchange ended) {
        // Identity check: a late event for a replaced or finished command finds another exchange
        // or none and gets false. Null also gives false, so callers can pass current() unchecked.
        if (ended == null || exchange != ended) {
            return false;
        }
        ended.cancelTimer();
        exchange = null;
        return true;
    }

    @Override
    public void onSendOK() {
        // Confirms the send of whatever command is current at that moment; with none, nothing
        // happens.
        reportSent(current());
    }

    /**
     * Calls onCommandSent the first time only. A link may deliver progress or the reply before it
     * confirms the send, and those prove the send as well; they wait until it has been reported.
     */
    private void reportSent(Exchange exchange) {
        if (exchange == null) {
            return;
        }
        // Locked on the exchange, so a send confirmation and a progress frame arriving together
        // report the send once.
        synchronized (exchange) {
            if (!exchange.sent) {
                exchange.sent = true;
                exchange.callback.onCommandSent(exchange.command, "Command sent");
            }
        }
    }

    @Override
    public void onProgress(byte[] data) {
        Exchange current = current();
        String code = ByteUtils.byteArray2HexString(data);
        LogUtils.write(TAG, "onProgress::" + code);
        if (current == null) {
            return;
        }
        synchronized (this) {
            // Rechecked under the lock, so a frame arriving after the command ended or was
            // replaced restarts no timer for it.
            if (exchange != current) {
                return;
            }
            // Each progress frame restarts the full timeout. With 30000 ms and a frame at 25000
            // ms, the deadline moves to 55000 ms.
            current.startTimer();
        }
        reportSent(current);
        // Called outside the adapter's lock, so the callback may itself start a new exchange.
        current.callback.onProgress(current.command, progressMessage(code), code);
    }

    /**
     * The message of a progress code. Only the application selection codes are known; any other
     * is passed on as CommandSent, with the code as the additional message.
     */
    private static ProgressMessage progressMessage(String code) {
        if (code.startsWith("C001")) {
            return ProgressMessage.ApplicationSelectionStarted;
        }
        if (code.startsWith("C002")) {
            return ProgressMessage.ApplicationSelectionCompleted;
        }
        return ProgressMessage.CommandSent;
    }

    @Override
    public void onReceive(byte[] data) {
        Exchange current = current();
        // finish runs first, so the reply ends the command and stops its timer before any callback
        // runs; a reply with no current command is only logged.
        if (!finish(current)) {
            LogUtils.write(TAG, "onReceive::no command waits for " + ByteUtils.byteArray2HexString(data));
            return;
        }
        // A reply also proves the send, so onCommandSent still comes before the result when the
        // link skipped onSendOK.
        reportSent(current);
        // With fewer than two bytes there is no status word, so the raw data goes along with the
        // error.
        if (data == null || data.length < 2) {
            current.callback.onError(current.command, ErrorCode.InvalidCommandResponse, "Reply without status word", data);
            return;
        }
        // Example: bytes 01 02 90 00 give payload 01 02 and status "9000", so onSuccess receives
        // 01 02.
        byte[] payload = Arrays.copyOf(data, data.length - 2);
        String status = ByteUtils.byteArray2HexString(Arrays.copyOfRange(data, data.length - 2, data.length));
        if (STATUS_SUCCESS.equals(status)) {
            current.callback.onSuccess(current.command, payload);
        } else if (STATUS_SUSPENDED.equals(status)) {
            current.callback.onSuspended(current.command);
        } else {
            // Any other status word is read as a 16-bit number for ErrorCode; for example, "6A82"
            // becomes 0x6A82, which is 27266.
            ErrorCode code = ErrorCode.getEnum(Integer.parseInt(status, 16));
            current.callback.onError(current.command, code, "Reader answered " + status, payload);
        }
    }

    @Override
    public void onTimeout() {
        // The link's own timeout; like every other ending it goes through finish, so only one of
        // this, the scheduled timer and a late reply reports.
        Exchange current = current();
        if (finish(current)) {
            current.callback.onCommandTimeout(current.command, "No reply from the reader");
        }
    }

    @Override
    public void onError(int code, String msg) {
        LogUtils.writeError(TAG, "onError::" + code + "::" + msg);
        // Stored first, even when no command is in progress.
        lastErrorCode = code;
        ErrorCode errorCode = ErrorCode.getEnum(code);
        Exchange current = current();
        if (finish(current)) {
            current.callback.onError(current.command, errorCode, msg == null ? "" : msg, null);
        }
        // The link going down is reported after the command's error, so a close the command's
        // callback asks for comes first and the loss is then not reported again.
        LandiCommunicationManager listener = owner;
        // The loss is also reported for some other code when the link is no longer connected.
        if (listener != null && (errorCode == ErrorCode.CardReaderNotConnected || !isLinkConnected())) {
            listener.onLinkLost(this, msg);
        }
    }

    private void onExchangeTimeout(Exchange timedOut) {
        // Runs on the timer thread; if a reply won the race, finish returns false and nothing is
        // reported.
        if (finish(timedOut)) {
            timedOut.callback.onCommandTimeout(timedOut.command, "No reply within " + timedOut.timeout + " ms");
        }
    }

    /**
     * One command in progress.
     */
    private final class Exchange {
        private final Command command;
        private final int timeout;
        private final CommandCallback callback;
        /**
         * Touched only under the adapter's lock, since startTimer and cancelTimer are called only
         * from code holding it.
         */
        private ScheduledFuture<?> timeoutTask;
        /**
         * Guarded by this Exchange's own monitor in reportSent.
         */
        private boolean sent;

        Exchange(Command command, int timeout, CommandCallback callback) {
            this.command = command;
            this.timeout = timeout;
            this.callback = callback;
        }

        void startTimer() {
            cancelTimer();
            // A timeout of zero or less schedules nothing, so only a reply, a link error or the
            // link's onTimeout can end the command.
            if (timeout > 0) {
                timeoutTask = timer.schedule(() -> onExchangeTimeout(this), timeout, TimeUnit.MILLISECONDS);
            }
        }

        void cancelTimer() {
            if (timeoutTask != null) {
                // cancel(false) does not interrupt a timeout task already running; that task then
                // loses at finish.
                timeoutTask.cancel(false);
                timeoutTask = null;
            }
        }
    }
}
