/*
 * Pairs an RP450c reader with the phone over Bluetooth, using the audio jack as a side channel, on
 * top of the shared Landi reader behaviour. requestPairing stores a listener and starts PairTask
 * on a thread pool. The task sends the reader '#','1' over audio to get its Bluetooth MAC and
 * name, then opens a Bluetooth connection whose passkey callback runs pairFromAudio. pairFromAudio
 * sends '#','2', receives the reader's passkey, shows both passkeys to the listener and waits up
 * to 30 s for confirmPairing. Results reach the listener on the main thread after 100 ms. The
 * listener, the confirmation condition and the match flag are shared between the caller, the task
 * thread and the Bluetooth callback.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import android.bluetooth.BluetoothAdapter;
import android.os.AsyncTask;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.landicorp.emv.comm.api.AudioJackManager;
import com.landicorp.emv.comm.api.BluetoothManager;
import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice;
import com.valnetia.roamreaderunifiedapi.communicationmanager.BaseCommunicationManager;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiCommunicationManager;
import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Declares audio jack, Bluetooth, USB and NFC support, and reports the display and keypad as
 * unsupported. RKI is offered only when the activated communication type is not AudioJack.
 */
public final class RP450cDeviceManager extends AbstractLandiEmvReader {

    private static final String TAG3 = RP450cDeviceManager.class.getSimpleName();

    /**
     * Within this class it is only ever set to null, in release.
     */
    private static DeviceManager instance;
    /**
     * Typed Object so it can hold either listener type. A non-null value means a pairing is in
     * progress, and requestPairing ignores new requests until a success or failure notification
     * resets it to null.
     */
    private Object pairingListener;
    /**
     * Created anew by startPairing for each pairing and waited on by pairFromAudio. confirmPairing
     * opens it. While it is null, confirmPairing only forces passkeysMatch to false.
     */
    private ConditionVariable passkeyConfirmCondition;
    /**
     * Written by confirmPairing on the caller's thread and read on the pairing thread after the
     * wait returns. pairFromAudio resets it to false when it ends.
     */
    private boolean passkeysMatch;
    /**
     * Created at the start of doInBackground and opened at the end of pairFromAudio. This lets the
     * failure path wait, up to 30 s, for the audio passkey exchange to finish before it reports
     * failure and closes the channel.
     */
    private ConditionVariable notifyPairFailedCondition;

    /**
     * Uses a LandiCommunicationManager for normal communication.
     */
    public RP450cDeviceManager() {
        this(new LandiCommunicationManager());
    }

    public RP450cDeviceManager(BaseCommunicationManager communicationManager) {
        this.communicationManager = communicationManager;
    }

    /**
     * A context is needed because both AudioJackManager and BluetoothManager are built from it.
     * Without one, failure is reported at once with a null util, so no audio cleanup is attempted.
     */
    private void startPairing() {
        if (context != null) {
            passkeyConfirmCondition = new ConditionVariable();
            new PairTask().startPairTask();
        }
        else {
            LogUtils.write(TAG3, "notifyPairFailed::request pairing failed");
            notifyPairFailed(null);
        }
    }

    /**
     * Pairing success notification.
     */
    private void notifyPairSuccess(final String name, final String identifier) {
        LogUtils.write(TAG3, "notifyPairSuccess");
        // Listener calls are posted to the main looper with a 100 ms delay, so they never run on
        // the pairing thread.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pairingListener instanceof AudioJackPairingListenerWithDevice)
                    ((AudioJackPairingListenerWithDevice)pairingListener).onPairSucceeded(createDevice(name, identifier));
                else if (pairingListener instanceof AudioJackPairingListener) {
                    ((AudioJackPairingListener) pairingListener).onPairSucceeded();
                }
                // Clearing the listener lets requestPairing accept the next request.
                pairingListener = null;
            }
        }, 100);
    }

    /**
     * Pairing failure notification.
     */
    private void notifyPairFailed(final AudioJackUtil audioUtil) {
        LogUtils.write(TAG3, "notifyPairFailed");
        // Clearing the condition makes any later confirmPairing set passkeysMatch to false instead
        // of opening a stale condition.
        passkeyConfirmCondition = null;
        if (audioUtil != null) {

            // Sends '#','3' followed by 0, where the match path in pairFromAudio sends 1 as the
            // last byte. Any exchange still in progress is cancelled first, and the reply gets 5
            // s. Both return codes are only logged.
            byte[] key = new byte[3];
            key[0] = (byte) '#';
            key[1] = (byte) '3';
            key[2] = (byte) 0;

            int ret;
            ret = audioUtil.cancelExchange();
            LogUtils.write(TAG3, "notifyPairFailed::cancelExchange, ret: " + ret);

            ret = audioUtil.exchangeData(key, 5000);
            LogUtils.write(TAG3, "notifyPairFailed::exchangeData, ret: " + ret);

            // The channel is closed here whatever the exchanges returned, because pairFromAudio
            // leaves it open on failure.
            audioUtil.closeAudioChannel();
            LogUtils.write(TAG3, "notifyPairFailed::close ");
        }

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Unlike the success path, the listener is reset only when one of the two listener
                // types is present; otherwise the call is only logged.
                if(pairingListener instanceof AudioJackPairingListenerWithDevice) {
                    LogUtils.write(TAG3, "notifyPairConfirmation with AudioJackPairingListenerWithDevice");
                    ((AudioJackPairingListenerWithDevice) pairingListener).onPairFailed();
                    pairingListener = null;
                } else if (pairingListener instanceof AudioJackPairingListener){
                    LogUtils.write(TAG3, "notifyPairConfirmation with AudioJackPairingListener");
                    ((AudioJackPairingListener) pairingListener).onPairFailed();
                    pairingListener = null;
                } else {
                    LogUtils.write(TAG3, "No pairingListener to call for onPairFailed");
                }
            }
        }, 100);
    }

    /**
     * Leaves the listener set because pairing is still running; the user's answer comes back
     * through confirmPairing.
     */
    private void notifyPairConfirmation(final String rp450Passkey, final String
            phonePasskey, final String name, final String identifier) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                LogUtils.write(TAG3, "notifyPairConfirmation");
                if(pairingListener instanceof AudioJackPairingListenerWithDevice)
                    ((AudioJackPairingListenerWithDevice)pairingListener).onPairConfirmation(rp450Passkey, phonePasskey,
                        createDevice(name, identifier));
                else if (pairingListener instanceof AudioJackPairingListener) {
                    ((AudioJackPairingListener) pairingListener).onPairConfirmation(rp450Passkey, phonePasskey);
                }
            }
        }, 100);
    }


    /**
     * Runs the whole pairing sequence on an AsyncTask pool thread. It is also the Bluetooth
     * passkey callback, registered only around the openDevice call, and onPasskey drives the audio
     * passkey exchange.
     */
    private class PairTask extends AsyncTask<Void, Void, Void> implements BluetoothManager.PasskeyCallBack {

        /**
         * Shared between pairFromAudio and the failure cleanup in notifyPairFailed. It is separate
         * from the short-lived util used by turnConnectedDeviceBluetoothOn.
         */
        AudioJackUtil audioUtil = new AudioJackUtil();

        private CommunicationManagerBase bluetoothManager = null;
        private String btName;
        private String macAddress;

        /**
         * Stays 0 until onPasskey stores a value. setupConnectionViaBluetooth treats 0 after a
         * successful open as "already paired".
         */
        private int passkey = 0;

        /**
         * Both strings are filled by pairFromAudio and passed to notifyPairConfirmation.
         */
        private String receivedPasskey = "";
        private String phonePasskey = "";

        /**
         * Set by pairFromAudio or doInBackground, and decides between the success and the failure
         * notification.
         */
        private boolean pairingSuccessful;

        /**
         * Any exception is swallowed, including the NullPointerException raised when
         * getDefaultAdapter returns null on a device without Bluetooth.
         */
        private void startBluetoothDiscovery() {
            try {
                BluetoothAdapter.getDefaultAdapter().startDiscovery();
            } catch (Exception ignored) {

            }
        }

        private void cancelBluetoothDiscovery() {
            try {
                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
            } catch (Exception ignored) {

            }
        }

        private void pairFromAudio(AudioJackUtil audioUtil) {
            LogUtils.write(TAG3, "pairFromAudio::started");

            // -999 marks a missing util, the same value openAudioChannel returns when it has no
            // manager.
            int ret = -999;
            if (audioUtil != null) {
                ret = audioUtil.openAudioChannel();
            }
            if (ret != 0) {
                LogUtils.write(TAG3, "pairFromAudio::cannot open audio channel, ret: " + ret);
            }
            else {
                LogUtils.write(TAG3, "pairFromAudio::audio open successful!");
                // Clears leftover bytes so the length read after the exchange counts only this
                // reply.
                audioUtil.clearReceivedData();

                ByteBuffer data;
                data = ByteBuffer.allocate(2);
                data.put((byte) '#');
                data.put((byte) '2');

                // Sends '#','2' and waits up to 10 s for a reply.
                ret = audioUtil.exchangeData(data.array(), 10000);
                if (ret != 0) {
                    LogUtils.write(TAG3, "pairFromAudio::audio exchangeData failed, ret:" + ret);
                }
                else {
                    LogUtils.write(TAG3, "pairFromAudio::audio exchangeData successful!");
                    int rcvLen = audioUtil.getReceivedDataLength();

                    if (rcvLen == 0) {
                        LogUtils.write(TAG3, "pairFromAudio::no data received");
                    }
                    else {
                        byte[] rcvData = audioUtil.readReceivedData(rcvLen);
                        LogUtils.write(TAG3, "pairFromAudio::rcvData: "
                                + ByteUtils.byteArray2HexString(rcvData)
                                + " = " + ByteUtils.byteArray2ASCIIString(rcvData));

                        // The whole reply is taken as the reader's passkey text.
                        receivedPasskey = new String(rcvData, 0, rcvData.length);
                        // Zero-pads the Bluetooth passkey to the reply's width. For example, a
                        // 6-character reply gives "%06d", and passkey 1234 becomes "001234". A
                        // passkey with more digits than that width is not shortened.
                        String fmt = "%0" + receivedPasskey.length() + "d";
                        phonePasskey = String.format(fmt, passkey);

                        notifyPairConfirmation(receivedPasskey, phonePasskey, btName, macAddress);

                        // A false return means the 30 s wait expired, which counts as a mismatch.
                        // If the condition was already cleared, there is no wait and the current
                        // passkeysMatch is used.
                        if (passkeyConfirmCondition != null && !passkeyConfirmCondition.block(30000)) {
                            passkeysMatch = false;
                            LogUtils.write(TAG3, "pairFromAudio::passkeyConfirmCondition.block timeout");
                        }
                        else if (passkeysMatch) {
                            LogUtils.write(TAG3, "pairFromAudio::passkeys match");
                        }
                        else {
                            LogUtils.write(TAG3, "pairFromAudio::passkeys DON'T match");
                        }

                        // Closing returns the condition to its blocking state.
                        if (passkeyConfirmCondition != null) {
                            passkeyConfirmCondition.close();
                        }

                        audioUtil.clearReceivedData();

                        // On a match it sends '#','3',1 with a 5 s timeout. An exchange result of
                        // 0 marks success whether or not any reply bytes arrive.
                        if (passkeysMatch) {
                            byte[] key = new byte[3];
                            key[0] = (byte) '#';
                            key[1] = (byte) '3';
                            key[2] = (byte) 1;

                            ret = audioUtil.exchangeData(key, 5000);
                            if (ret != 0) {
                                LogUtils.write(TAG3, "pairFromAudio::audio exchangeData failed, ret: " + ret);
                                LogUtils.write(TAG3, "pairFromAudio::cannot exchange data over audio channel");
                            }
                            else {
                                LogUtils.write(TAG3, "pairFromAudio::audio exchangeData successful!");
                                rcvLen = audioUtil.getReceivedDataLength();
                                if (rcvLen == 0) {
                                    LogUtils.write(TAG3, "pairFromAudio::no data receive::pairingSuccessful");
                                    pairingSuccessful = true;
                                }
                                else {
                                    rcvData = audioUtil.readReceivedData(rcvLen);
                                    LogUtils.write(TAG3, "pairFromAudio::rcvData="
                                            + ByteUtils.byteArray2HexString(rcvData)
                                            + " = " + ByteUtils.byteArray2ASCIIString(rcvData));

                                    LogUtils.write(TAG3, "pairFromAudio::audio help bt pair finish");
                                    if (passkeysMatch) {
                                        LogUtils.write(TAG3, "pairFromAudio::passkeyMatch::pairingSuccessful");
                                        pairingSuccessful = true;
                                    }
                                }
                            }
                        }
                        else {
                            LogUtils.write(TAG3, "pairFromAudio::passkeys do not match");
                        }
                    }
                }
            }

            // A failure closes the channel in notifyPairFailed, a success here.
            if (pairingSuccessful) {
                audioUtil.closeAudioChannel();
            }

            // Resets the shared state for the next pairing. Opening notifyPairFailedCondition
            // releases doInBackground if it is waiting on the failure path.
            passkeyConfirmCondition = null;
            passkeysMatch = false;
            LogUtils.write(TAG3, "pairFromAudio:: call notifyPairFailedCondition.open()");
            if(notifyPairFailedCondition != null) {
                notifyPairFailedCondition.open();
            }
            LogUtils.write(TAG3, "pairFromAudio:: ended");
        }

        /**
         * Opens its own audio channel and sends '#','1' with a 10 s timeout. The reply is parsed
         * as a length-prefixed MAC followed by a length-prefixed name, stored in macAddress and
         * btName. Every exit after a successful open closes the channel.
         */
        private boolean turnConnectedDeviceBluetoothOn() {
            AudioJackUtil audio = new AudioJackUtil();

            int ret;
            ret = audio.openAudioChannel();
            if (ret != 0) {
                LogUtils.write(TAG3, "turnConnectedDeviceBluetoothON--audio open failed,ret="+ret);
                return false;
            }
            LogUtils.write(TAG3, "turnConnectedDeviceBluetoothON--audio open successful!");

            audio.clearReceivedData();

            ByteBuffer data;
            data = ByteBuffer.allocate(2);
            data.put((byte) '#');
            data.put((byte) '1');

            ret = audio.exchangeData(data.array(), 10000);
            if (ret != 0) {
                LogUtils.write(TAG3, "turnConnectedDeviceBluetoothON--audio exchangeData failed,ret="+ret);
                audio.closeAudioChannel();
                return false;
            }

            LogUtils.write(TAG3, "turnConnectedDeviceBluetoothON--audio exchangeData successful!");
            int rcvLen = audio.getReceivedDataLength();

            if (rcvLen == 0) {
                LogUtils.write(TAG3, "turnConnectedDeviceBluetoothON--no data receive");
                audio.closeAudioChannel();
                return false;
            }

            byte[] rcvData = audio.readReceivedData(rcvLen);
            LogUtils.write(TAG3, "rcvData="
                    + ByteUtils.byteArray2HexString(rcvData)
                    + " = " + ByteUtils.byteArray2ASCIIString(rcvData));

            // parse received data
            int macLen = rcvData[0]&0xff;
            // rcvData[0] exists here because the length was checked to be non-zero. For example,
            // reply [3,a,b,c,2,x,y] of length 7 gives macLen 3 and passes the check because 5 ≤ 7.
            LogUtils.write(TAG3, "turnConnectedDeviceBluetoothON--macLen="+macLen);
            // The length byte, the MAC bytes and the name-length byte must fit in the reply.
            if (macLen+2 > rcvData.length) {
                LogUtils.write(TAG3, "turnConnectedDeviceBluetoothON--macLen+2>rcvData.length");
                audio.closeAudioChannel();
                return false;
            }
            byte[] macData = new byte[macLen];
            for (int i = 0, j = 1; i < macLen; i++, j++) {
                macData[i] = rcvData[j];
            }

            // In the example, the name length is at index macLen+1=4 and equals 2. The check
            // compares 3 with 7-3-1=3, so it passes, and the name is copied from index 5 to index
            // 6.
            int btNameLen = rcvData[macLen+1]&0xff;
            LogUtils.write(TAG3, "turnConnectedDeviceBluetoothON--macLen="+macLen);
            if (btNameLen+1 > rcvData.length-macLen-1) {
                LogUtils.write(TAG3, "turnConnectedDeviceBluetoothON--nameLen+1>rcvData.length-macLen-1");
                audio.closeAudioChannel();
                return false;
            }
            byte[] nameData = new byte[btNameLen];
            for (int i = 0, j = rcvData[0]+2; i < btNameLen; i++, j++) {
                nameData[i] = rcvData[j];
            }

            // Bytes are decoded with the platform default charset.
            btName = new String(nameData, 0, nameData.length);
            macAddress = new String(macData, 0, macData.length);

            LogUtils.write(TAG3, "turnConnectedDeviceBluetoothON ok");
            LogUtils.write(TAG3, "btNameStr="+ btName +",btMacStr="+macAddress);

            audio.closeAudioChannel();
            return true;
        }

        /**
         * connection setup via bluetooth
         */
        private int setupConnectionViaBluetooth() {
            // Returns 2 if openDevice fails, 1 if it succeeds while passkey is still 0, and 0 if
            // it succeeds after a passkey arrived. The passkey callback is registered only for the
            // open and unregistered afterwards.
            LogUtils.write(TAG3, "setupConnectionViaBluetooth::setPasskeyCallback to " + this);
            BluetoothManager.setPasskeyCallback(this);

            bluetoothManager = new BluetoothManager(context);

            long openTime = System.currentTimeMillis();

            int ret;
            int rc = 2;
            ret = bluetoothManager.openDevice(macAddress);
            if (ret == 0) {
                LogUtils.write(TAG3, "openTime="+(System.currentTimeMillis()-openTime));
                rc = 0;

                // already paired
                if (passkey == 0) {
                    pairingSuccessful = true;
                    rc = 1;
                }
            }

            LogUtils.write(TAG3, "setupConnectionViaBluetooth::setPasskeyCallback to NULL");
            BluetoothManager.setPasskeyCallback(null);

            return rc;
        }

        private int closeBluetoothManager() {
            if (bluetoothManager != null) {
                bluetoothManager.closeResource();
                return 0;
            }
            return 1;
        }

        @Override
        protected Void doInBackground(Void... params) {
            LogUtils.write(TAG3, "PairTask.doInBackground entered");

            // Created before any other step so pairFromAudio can open it.
            notifyPairFailedCondition = new ConditionVariable();

            boolean isBluetoothOn = turnConnectedDeviceBluetoothOn();
            LogUtils.write(TAG3, "isBluetoothOn::"+isBluetoothOn);

            if (isBluetoothOn) {
                startBluetoothDiscovery();
                int ret = setupConnectionViaBluetooth();
                LogUtils.write(TAG3, "setupConnectionViaBluetooth::"+ret);

                // Both 0 and 1 count as success; only a failed openDevice leads to the failure
                // path.
                if (ret == 0) {
                    LogUtils.write(TAG3, "setupConnectionViaBluetooth::Pairing Success");
                    pairingSuccessful = true;
                }
                else if (1 == ret) {
                    LogUtils.write(TAG3, "setupConnectionViaBluetooth::Already Paired");
                    pairingSuccessful = true;
                }
                else {
                    LogUtils.write(TAG3, "setupConnectionViaBluetooth::Pairing Failed");
                    pairingSuccessful = false;
                }

                // Discovery is stopped after the connection attempt, and the Bluetooth resources
                // are released before any notification.
                cancelBluetoothDiscovery();

                closeBluetoothManager();

                if (bluetoothManager != null)
                    bluetoothManager.closeDevice();
            }

            if (pairingSuccessful) {
                notifyPairSuccess(btName, macAddress);
            } else {
                LogUtils.write(TAG3, "PairTask.doInBackground block on notifyPairFailedCondition");
                // If pairFromAudio never ran, for example because turning Bluetooth on over audio
                // failed, this waits the full 30 s before failure is reported.
                notifyPairFailedCondition.block(30000);
                notifyPairFailed(audioUtil);

                // Closes the device only when the headset is no longer plugged in and the reader
                // reports ready.
                if(!isHeadsetPlugged() && isReady()) {
                    LogUtils.write(TAG3, "Call to startCloseDeviceTask to make ensure that" +
                            "onDisconnected is invoked when headset is not plugged in");
                    closeDevice(null);
                }
            }
            // Cleared so a late pairFromAudio finds null and skips opening it.
            notifyPairFailedCondition = null;
            LogUtils.write(TAG3, "PairTask.doInBackground exited");
            return null;
        }

        // on passkey
        public void onPasskey(int passKey) {
            // Storing the passkey first makes setupConnectionViaBluetooth see a non-zero value.
            // The 3 s sleep and the audio exchange then run on the calling thread, and an
            // interruption is only printed before continuing.
            passkey = passKey;
            LogUtils.write(TAG3, "onPassKey:: " + passKey + ", now sleep for " + 3000 + "ms");
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            pairFromAudio(audioUtil);
        }

        protected void startPairTask() {
            // The thread pool executor lets the task run in parallel instead of queueing behind
            // other AsyncTasks on the default serial executor.
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    // support audio device util
    private class AudioJackUtil {

        private final List<Byte> receivedBytes = new ArrayList<>();
        private AudioJackManager audioJackManager = null;
        private ConditionVariable dataReceived = null;
        private int callbackResult = 0; // 0: no response, 1: exception, 2: timeout

        /**
         * Guards receivedBytes between the callback thread and the readers.
         */
        private Lock receivedBytesLock = null;

        public AudioJackUtil() {
            this.audioJackManager = new AudioJackManager(context);
            this.dataReceived = new ConditionVariable();
            this.callbackResult = 0;
            this.receivedBytesLock = new ReentrantLock();
            receivedBytes.clear();
        }

        private final CommunicationCallBack callback = new CommunicationCallBack() {

            private final String tag = "audioCommunicationCallback";

            @Override
            public void onError(int code, String resean) {
                LogUtils.write(tag, "onError--code=" + code + ", description:" + resean);

                // For the four listed audio errors the device is closed, unless Bluetooth is the
                // active type. Every error records 1 and wakes the waiting exchange.
                ErrorCode errorCode = ErrorCode.getEnum(code);
                if (ErrorCode.AUDIO_STREAM_INTERRUPTED == errorCode
                        || ErrorCode.MEDIA_SERVICE_TERMINATED_OR_RESTARTED == errorCode
                        || ErrorCode.AUDIO_PLAYED_BY_ANOTHER_APPLICATION == errorCode
                        || ErrorCode.DEVICE_NOT_DETECTED == errorCode) {
                    if (getActiveCommunicationType() != CommunicationType.Bluetooth) {
                        closeDevice(resean);
                    }
                }
                callbackResult = 1;
                dataReceived.open();
            }

            @Override
            public void onProgress(byte[] data) {
                LogUtils.write(tag, "onProgress--data len=" + data.length);
                LogUtils.write(tag, "onProgress--data="
                        + ByteUtils.byteArray2HexString(data));
            }

            @Override
            public void onReceive(byte[] data) {
                LogUtils.write(tag, "audioUtil::onReceive--rcv data len=" + data.length);
                LogUtils.write(tag, "audioUtil::onReceive--rcv data="
                        + ByteUtils.byteArray2HexString(data));

                // Bytes are appended under the lock before the waiter is woken, so it sees them.
                // The first onReceive ends the wait, so later chunks may arrive after exchangeData
                // has returned.
                receivedBytesLock.lock();
                for (byte b : data) {
                    receivedBytes.add(b);
                }
                receivedBytesLock.unlock();
                dataReceived.open();
            }

            @Override
            public void onSendOK() {
                LogUtils.write(tag, "onSendOK");
            }

            @Override
            public void onTimeout() {
                LogUtils.write(tag, "onTimeout");
                callbackResult = 2;
                dataReceived.open();
            }
        };

        public int openAudioChannel() {
            if (audioJackManager == null) {
                return -999;
            }

            // Resets the result and the buffer on every call. It returns 0 without reopening when
            // the manager is already connected.
            callbackResult = 0;

            receivedBytesLock.lock();
            receivedBytes.clear();
            receivedBytesLock.unlock();

            if (audioJackManager.isConnected()) {
                return 0;
            }
            int ret = audioJackManager.openDevice("", callback,
                    CommunicationManagerBase.CommunicationMode.MODE_DUPLEX);
            if (ret == 0) {
                LogUtils.write(TAG3, "AudioJackManagerUtil::audio open successful!");
            } else {
                LogUtils.write(TAG3,"AudioJackManagerUtil::audio open failed,ret=" + ret);
            }
            return ret;
        }

        // 返回值0: 交换数据成功
        // >0: 错误码
        // -1: 交换数据超时
        public int exchangeData(byte[] data, int timeout) {
            List<Byte> sendData = new ArrayList<>();
            callbackResult = 0;
            for (byte b : data) {
                sendData.add(b);
            }
            // The manager's return value is replaced by -1 when no callback opens the condition
            // within the timeout. A recorded callback result then overrides it, so onTimeout
            // yields 2 and onError yields 1.
            int ret = audioJackManager.exchangeData(sendData, (long) timeout, callback);
            if (!dataReceived.block((long)timeout)) {
                ret = -1;
            }
            // Closing the condition makes the next exchange wait for a new event.
            dataReceived.close();
            if (callbackResult != 0) {
                ret = callbackResult;
            }
            return ret;
        }

        // 打断交换数据操作
        public int cancelExchange() {

            return audioJackManager.cancelExchange();
        }

        public void closeAudioChannel() {
            if (audioJackManager != null) {

                audioJackManager.closeResource();

                LogUtils.write(TAG3,"AudioJackManagerUtil::audio close successful!");
            }
        }

        /**
         * callcation received data length.
         */
        public int getReceivedDataLength() {
            int length = 0;
            receivedBytesLock.lock();
            length = receivedBytes.size();
            receivedBytesLock.unlock();
            return length;
        }

        /**
         * Removes and returns up to length bytes in arrival order. Asking for 8 bytes when 5 are
         * buffered returns those 5 and empties the buffer.
         */
        public byte[] readReceivedData(int length) {
            byte[] bytes;
            receivedBytesLock.lock();
            if (length > receivedBytes.size()) {
                bytes = new byte[receivedBytes.size()];
                for (int i = 0; i < receivedBytes.size(); i++) {
                    bytes[i] = receivedBytes.get(i);
                }
                receivedBytes.clear();
            } else {
                bytes = new byte[length];
                for (int i = 0; i < length; i++) {
                    bytes[i] = receivedBytes.remove(0);
                }
            }
            receivedBytesLock.unlock();
            return bytes;
        }

        public void clearReceivedData() {
            receivedBytesLock.lock();
            receivedBytes.clear();
            receivedBytesLock.unlock();
        }
    }

    /**
     * Always describes an RP450c over Bluetooth, using the name and MAC string read over audio.
     */
    private Device createDevice(String name, String identifier) {
        return new Device(DeviceType.RP450c, CommunicationType.Bluetooth, name, identifier);
    }

    @Override
    public boolean release() {
        instance = null;
        return super.release();
    }

    @Override
    protected boolean supportsAudioJackInterface() {
        return true;
    }

    @Override
    protected boolean supportsBluetoothInterface() {
        return true;
    }

    @Override
    protected boolean supportsUSBInterface() {
        return true;
    }

    @Override
    public DeviceType getType() {
        return DeviceType.RP450c;
    }

    @Override
    public DisplayControl getDisplayControl() {
        return getNotSupportedDisplayControl();
    }

    @Override
    public KeyPadControl getKeypadControl() {
        return getNotSupportedKeyPadControl();
    }

    @Override
    protected boolean supportsNFC() {
        return true;
    }


    @Override
    protected boolean supportsRKI() {
        // Remote key injection is refused when the reader is activated over the audio jack.
        return getActivatedDeviceCommunicationType() != CommunicationType.AudioJack;
    }

    @Override
    public void requestPairing(AudioJackPairingListener pairListener)
    {
        // While a pairing is pending, a new request is dropped and its listener is never called.
        if(pairingListener == null) {
            pairingListener = pairListener;
            startPairing();
        }
    }

    @Override
    public void requestPairing(@NonNull AudioJackPairingListenerWithDevice pairListener) {

        if(pairingListener == null) {
            pairingListener = pairListener;
            startPairing();
        }
    }


    @Override
    public void confirmPairing(@NonNull Boolean isMatching){

        // true means the passkeys matched. With no pending condition, the call only leaves
        // passkeysMatch false.
        if (passkeyConfirmCondition != null) {
            passkeysMatch = isMatching;
            passkeyConfirmCondition.open();
        }
        else {
            passkeysMatch = false;
        }
    }


}
