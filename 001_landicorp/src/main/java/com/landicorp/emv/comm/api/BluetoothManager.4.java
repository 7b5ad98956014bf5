package com.landicorp.emv.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;

import com.landicorp.liu.comm.api.BluetoothCommParam;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.ClsUtils;
import com.landicorp.liu.comm.api.CommFrame;
import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Opens a master-slave Bluetooth link to one device by MAC address and tracks pairing, connection
 * and frame-unpack state for it.
 */
@SuppressLint("DefaultLocale")
public class BluetoothManager extends CommunicationManagerBase {

    private android.bluetooth.BluetoothAdapter mBtAdapter;

    private static Context mContext;

    private Lock mSendingLock = null;

    private Lock msocketLock = null;

    private boolean mOpenState = false;
    private boolean mSendingState = false;

    private boolean mSetupConnectionSuccess = false;

    private ConditionVariable mSetupConnectionCondition = null;
    private ConditionVariable mSetupBondCondition = null;

    private HandlerThread broadcastThread = null;
    private Handler broadcastHandler = null;

    private HandlerThread broadcastThreadConnect = null;
    private Handler broadcastHandlerConnect = null;

    private boolean ConnectStateReceiverRegistered = false;

    private boolean readBlockFlag = false;
    private boolean openFailedReturned = false;
    private boolean bondedLastTime = false;

    private boolean lrcError = false;

    private boolean isSearchComplete = false;

    private boolean lastStateIsConnected = false;

    /**
     * Set to 0 to skip bonding. The initial -1 means bonding is attempted.
     */
    private short needPair = -1;
    private short needPair_adjust = -1;

    private SetupConnectionThread mSetupConnectionThread = null;
    private CtrlThread mCtrlThread = null;
    private UnpackDataThread mUnpackDataThread = null;
    private ConditionVariable mSetupThreadCancelCondition = null;

    private int repeatCount = 0;
    private String identifiers = null;
    private boolean reconnected = false;
    private int reconnectSendRepeatCount = 0;
    private boolean userCloseDevice = false;
    private boolean closeDevice = false;
    private int commMode = -1;
    private boolean isreconnectOpen = false;

    private BluetoothDevice btDevice = null;
    private BluetoothDevice btDeviceCmp = null;

    private int creabBondCount = 0;
    private int bondState = 0;

    private boolean isOpenWithPara = false;

    private Timer mScanTimeoutTimer = null;

    private FrameState curUnpackState = FrameState.STX;

    private ArrayList<Byte> rawDataList = new ArrayList<Byte>();
    private ArrayList<Byte> dataList = new ArrayList<Byte>();
    private CommFrame commFrame = null;

    private byte calcLRC = 0x00;
    private Object unpackObjectLock_data = new Object();

    private boolean isBreakOpenProcess = false;

    private boolean pairing = false;

    private static final byte STX = 0x02;

    /**
     * Opening timeout in seconds, multiplied by 1000 for the connection wait.
     */
    private static int mOpeningBreakTimeout = 60;

    private boolean mCanSendFlag = false;
    private int mDeviceState_temp = -1;
    private boolean sOpenBluetoothSuccess = false;
    private ConditionVariable sOpenBluetoothCondition = null;

    /**
     * Parser states in the order the frame bytes arrive. The HI byte comes before LO, so length
     * bytes 0x01 0x04 give 0x0104 = 260.
     */
    private enum FrameState {
        STX,
        FRAMETYPE,
        FRAMENUMBER_HI,
        FRAMENUMBER_LO,
        FRAMELENGTH_HI,
        FRAMELENGTH_LO,
        FRAMEDATA,
        FRAMELRC,
        FRAMEETX
    }

    private BluetoothAdapter mBluetoothAdapter = null;

    /**
     * Returns 0 when connected or already open, -1 for an address Android rejects, -3 when the
     * connection wait ran nearly the whole opening timeout, and -2 for every other failure.
     * mSendingLock is held from entry to return, so every exit path must unlock it.
     */
    public synchronized int tryOpenDevice(String identifiers, BluetoothCommParam bluetoothParam) {
        mSendingLock.lock();
        // An already open link returns 0 without comparing the new address with the connected one.
        if (mOpenState) {
            mSendingLock.unlock();
            return 0;
        }

        BluetoothLog.w("BluetoothCommManager", "tryOpenDevice(String identifiers,BluetoothCommParam bluetoothParam)");
        BluetoothLog.w("BluetoothCommManager", "mac=" + identifiers);
        BluetoothLog.w("BluetoothCommManager", "commMode = MODE_MASTERSLAVE");

        // Device search is stopped before connecting, since a running search competes with the
        // connection.
        isSearchComplete = true;
        super.stopSearchDevices();
        this.identifiers = identifiers;
        reconnected = false;
        repeatCount = 0;
        reconnectSendRepeatCount = 0;
        commMode = 0;

        mDeviceState_temp = -1;

        isreconnectOpen = false;

        mSetupBondCondition = new ConditionVariable();
        creabBondCount = 0;

        isBreakOpenProcess = false;

        readBlockFlag = false;
        pairing = false;

        msocketLock = new ReentrantLock();
        closeDevice = false;
        openFailedReturned = false;
        lrcError = false;

        lastStateIsConnected = false;
        bondState = 0;

        needPair_adjust = -1;
        isOpenWithPara = true;
        if (mScanTimeoutTimer != null) {
            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice--cancel mScanTimeoutTimer--2");
            mScanTimeoutTimer.cancel();
            mScanTimeoutTimer = null;
        }

        // The unpack state is reset under unpackObjectLock_data so the frame parser starts the new
        // link at STX with empty buffers and LRC 0.
        synchronized (unpackObjectLock_data) {
            curUnpackState = FrameState.STX;

            rawDataList.clear();
            dataList.clear();

            commFrame = new CommFrame();

            calcLRC = 0x00;
        }
        // getRemoteDevice throws on a malformed address, so the format is checked first. Android
        // accepts only upper-case "00:11:22:33:AA:BB" form.
        if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--bluetooth device is not legal," + identifiers);
            mSendingLock.unlock();
            return -1;
        }
        // mBluetoothAdapter must already be set before this call; it is dereferenced on the next
        // line.
        mBtAdapter = mBluetoothAdapter;
        BluetoothDevice btDev = mBtAdapter.getRemoteDevice(identifiers);
        btDevice = btDev;
        btDeviceCmp = btDev;

        if (!mBtAdapter.isEnabled()) {
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--Bluetooth is not open,opening now!");
            HandlerThread hdthread = new HandlerThread("BluetoothOPThread");
            hdthread.start();
            Handler hd = new Handler(hdthread.getLooper());
            try {
                Thread.sleep(200);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }

            // The receiver is registered before enable() so the STATE_CHANGED broadcast cannot
            // arrive unheard. It runs on hdthread because this thread is blocked in the wait
            // below.
            try {
                mContext.registerReceiver(sBluezStateReceiver, new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"), null, hd);
            } catch (IllegalStateException ise) {
                ise.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--IllegalStateException--1-1-");
                hdthread.quit();
                mSendingLock.unlock();
                return -2;
            } catch (Exception ex) {
                ex.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--registerReceiver-unknow Exception catched--3--");
                hdthread.quit();
                mSendingLock.unlock();
                return -2;
            }
            if (!mBtAdapter.enable()) {
                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--Bluetooth is opening failed !");
                try {
                    mContext.unregisterReceiver(sBluezStateReceiver);
                } catch (IllegalArgumentException iae) {
                    BluetoothLog.w("BluetoothCommManager", "tryOpenDevice--IllegalArgumentException");
                } catch (Exception ex) {
                    BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--9--");
                }
                hdthread.quit();
                mSendingLock.unlock();
                return -2;
            }
            // block() also returns on timeout, so success is judged only by sOpenBluetoothSuccess.
            // close() rearms the condition for the next wait.
            sOpenBluetoothCondition.block(10000);
            sOpenBluetoothCondition.close();

            try {
                mContext.unregisterReceiver(sBluezStateReceiver);
            } catch (IllegalArgumentException iae) {
                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice--IllegalArgumentException");
            } catch (Exception ex) {
                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--10--");
            }
            hdthread.quit();

            if (!sOpenBluetoothSuccess) {
                mSendingLock.unlock();
                return -2;
            }

        }

        // An ongoing discovery is cancelled because it slows connection setup. cancelDiscovery is
        // called again just before the setup thread starts.
        if (mBtAdapter.isDiscovering()) {
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--is discovering, cancelDisCovery");
            mBtAdapter.cancelDiscovery();
        }

        // Pairing and bond broadcasts are delivered on their own looper because this thread blocks
        // on mSetupBondCondition and mSetupConnectionCondition while they are expected.
        broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
        broadcastThread.start();
        broadcastHandler = new Handler(broadcastThread.getLooper());

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // ACTION_PAIRING_REQUEST is an ordered broadcast, so maximum priority lets this receiver
        // see it first.
        filter.setPriority(Integer.MAX_VALUE);
        try {
            mContext.registerReceiver(bluetoothPairingRequest, filter, null, broadcastHandler);
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--IllegalStateException--2-1-");
            broadcastThread.quit();
            mSendingLock.unlock();
            return -2;
        } catch (Exception ex) {
            ex.printStackTrace();
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--registerReceiver-unknow Exception catched--4--");

            broadcastThread.quit();
            mSendingLock.unlock();
            return -2;
        }

        userCloseDevice = false;

        BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----ConnectStateReceiverRegistered=" + ConnectStateReceiverRegistered);
        // The ACL-disconnect receiver stays registered between opens. It is set up only when the
        // flag says it is not registered.
        if (!ConnectStateReceiverRegistered) {
            try {
                // Clears any leftover registration first. The IllegalArgumentException for a
                // receiver that is not registered is expected and only logged.
                mContext.unregisterReceiver(bluetoothConnectStateRequest);
                ConnectStateReceiverRegistered = false;
            } catch (IllegalArgumentException iae) {
                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice--Receiver not registered--7--");
            } catch (Exception ex) {
                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--11--");
            }

            broadcastThreadConnect = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
            broadcastThreadConnect.start();
            broadcastHandlerConnect = new Handler(broadcastThreadConnect.getLooper());

            IntentFilter filterConnect = new IntentFilter();
            filterConnect.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filterConnect.setPriority(Integer.MAX_VALUE);
            try {
                mContext.registerReceiver(bluetoothConnectStateRequest, filterConnect, null, broadcastHandlerConnect);
            } catch (IllegalStateException ise) {
                ise.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--IllegalStateException--3-1-");
                // On this failure the pairing receiver and both broadcast threads are released, so
                // -2 leaves nothing registered from this call.
                broadcastThread.quit();
                try {
                    mContext.unregisterReceiver(bluetoothPairingRequest);
                } catch (IllegalArgumentException iae) {
                    BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
                } catch (Exception ex) {
                    BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--12--");
                }
                broadcastThreadConnect.quit();
                mSendingLock.unlock();
                return -2;
            } catch (Exception ex2) {
                ex2.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--registerReceiver-unknow Exception catched--5--");
                broadcastThread.quit();
                try {
                    mContext.unregisterReceiver(bluetoothPairingRequest);
                } catch (IllegalArgumentException iae2) {
                    BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
                } catch (Exception ex) {
                    BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--12--");
                }
                broadcastThreadConnect.quit();
                mSendingLock.unlock();
                return -2;
            }
            ConnectStateReceiverRegistered = true;
        }

        setTestBluetoothParameter(true, bluetoothParam.bluetoothParamNumber);

        mSetupConnectionSuccess = false;

        mSetupConnectionThread = new SetupConnectionThread(btDev);
        BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----cancelDiscovery");
        mBtAdapter.cancelDiscovery();

        BluetoothLog.w("BluetoothCommManager", "phone model=" + Build.MODEL);

        // needPair 0 skips bonding and connects at once. Any other value, including the initial
        // -1, goes through the bond-state check.
        if (needPair == 0) {
            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice--par file indicate this phone can not pair here.");

            mSetupConnectionThread.setDaemon(true);
            mSetupConnectionThread.start();

            setDeviceState(1);
        } else {
            // Only BOND_NONE triggers createBond. BOND_BONDING and BOND_BONDED go straight to
            // connecting in the else branch.
            if (btDev.getBondState() == BluetoothDevice.BOND_NONE) {
                bondedLastTime = false;

                try {
                    // A createBond that returns false does not abort. The connection is still
                    // attempted.
                    if (!ClsUtils.createBond(btDev.getClass(), btDev)) {
                        BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--ClsUtils.createBond fail.");

                        mSetupConnectionThread.setDaemon(true);
                        mSetupConnectionThread.start();
                        setDeviceState(1);
                    } else {
                        BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----wait pair");
                        // Waits up to 40 s for pairing. The bond state is read again afterwards
                        // because block() also returns on timeout.
                        mSetupBondCondition.block(40000);

                        mSetupBondCondition.close();
                        mSetupBondCondition = null;

                        if (btDev.getBondState() != BluetoothDevice.BOND_BONDED) {
                            broadcastThread.quit();
                            try {
                                mContext.unregisterReceiver(bluetoothPairingRequest);
                            } catch (IllegalArgumentException iae) {
                                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
                            } catch (Exception ex) {
                                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--13--");
                            }

                            if (broadcastThreadConnect != null) {
                                broadcastThreadConnect.quit();
                                broadcastThreadConnect = null;
                            } else {
                                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice--broadcastThreadConnect=null");
                            }

                            try {
                                mContext.unregisterReceiver(bluetoothConnectStateRequest);
                                ConnectStateReceiverRegistered = false;
                            } catch (IllegalArgumentException iae) {
                                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice--Receiver not registered--133--");
                            } catch (Exception ex) {
                                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--14--");
                            }
                            setDeviceState(0);

                            // The setup thread has not been started on this path. It is still
                            // cancelled and interrupted before the reference is dropped.
                            if (mSetupConnectionThread != null) {
                                mSetupConnectionThread.cancel();
                                SetupConnectionThread thread_temp = mSetupConnectionThread;
                                try {
                                    thread_temp.interrupt();
                                } catch (Exception ex) {
                                    BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + ex);
                                }
                                mSetupConnectionThread = null;
                            }

                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ie) {
                                ie.printStackTrace();
                            }

                            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice----pair timeout or pinCode wrong");
                            mSendingLock.unlock();
                            return -2;
                        } else {
                            mSetupConnectionThread.setDaemon(true);
                            mSetupConnectionThread.start();
                            setDeviceState(1);
                        }
                    }
                } catch (Exception e) {
                    // An exception from createBond is handled like a false return: the connection
                    // is still attempted.
                    e.printStackTrace();
                    BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--Exception e--ClsUtils.createBond fail.");

                    if (mSetupConnectionThread != null) {
                        mSetupConnectionThread.setDaemon(true);
                        mSetupConnectionThread.start();
                        setDeviceState(1);
                    } else {
                        BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--mSetupConnectionThread=null--1--");
                        broadcastThread.quit();

                        try {
                            mContext.unregisterReceiver(bluetoothPairingRequest);
                        } catch (IllegalArgumentException iae) {
                            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
                        } catch (Exception ex) {
                            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--13--");
                        }

                        if (broadcastThreadConnect != null) {
                            broadcastThreadConnect.quit();
                            broadcastThreadConnect = null;
                        } else {
                            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice--broadcastThreadConnect=null");
                        }

                        try {
                            mContext.unregisterReceiver(bluetoothConnectStateRequest);
                            ConnectStateReceiverRegistered = false;
                        } catch (IllegalArgumentException iae) {
                            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice--Receiver not registered--133--");
                        } catch (Exception ex) {
                            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--14--");
                        }

                        setDeviceState(0);

                        if (mSetupConnectionThread != null) {
                            mSetupConnectionThread.cancel();
                            SetupConnectionThread thread_temp = mSetupConnectionThread;
                            try {
                                thread_temp.interrupt();
                            } catch (Exception ex) {
                                BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + ex);
                            }
                            mSetupConnectionThread = null;
                        }

                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ie) {
                            ie.printStackTrace();
                        }

                        BluetoothLog.e("BluetoothCommManager", "tryOpenDevice----mSetupConnectionThread=null,return -2");
                        mSendingLock.unlock();
                        return -2;
                    }
                }
            } else {
                bondedLastTime = true;

                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice--bonded last time, connect directly");
                mSetupConnectionThread.setDaemon(true);
                mSetupConnectionThread.start();

                setDeviceState(1);
            }
        }

        // The wait is timed so a failure can be told apart as a timeout below. With the default 60
        // s, the block lasts at most 60000 ms.
        long tmp_time1 = System.currentTimeMillis();
        mSetupConnectionCondition.block(mOpeningBreakTimeout * 1000);
        mSetupConnectionCondition.close();
        long tmp_time2 = System.currentTimeMillis();
        long diffTime = tmp_time2 - tmp_time1;
        broadcastThread.quit();
        try {
            mContext.unregisterReceiver(bluetoothPairingRequest);
        } catch (IllegalArgumentException iae) {
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3");
        } catch (Exception ex) {
            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--15--");
        }

        // A break requested during the wait turns a successful connection into a failure, and the
        // link is closed again.
        if (mSetupConnectionSuccess) {
            if (isBreakOpenProcess) {
                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--connecting bluetooth failed,beacuse user BreakOpenProcess--1");
                closeResourceInner();
                mSendingLock.unlock();
                return -2;
            } else {
                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--creat CtrlThread");
                // The control and unpack threads are started before mOpenState and mCanSendFlag
                // are set, so the open state is reported only after both threads exist.
                mCtrlThread = new CtrlThread();
                mCtrlThread.start();
                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--creat UnpackDataThread");

                mUnpackDataThread = new UnpackDataThread();
                mUnpackDataThread.start();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
                mOpenState = true;
                mSendingState = false;
                mCanSendFlag = true;

                // The setup thread finished its work. Dropping it here keeps the failure and
                // cancel paths from touching it later.
                mSetupConnectionThread = null;
                setDeviceState(2);
                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--connecting bluetooth success");
                mSendingLock.unlock();
                return 0;
            }
        } else {
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--mSetupConnectionSuccess=" + mSetupConnectionSuccess);

            if (broadcastThreadConnect != null) {
                broadcastThreadConnect.quit();
                broadcastThreadConnect = null;
            } else {
                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice--broadcastThreadConnect=null");
            }
            try {
                mContext.unregisterReceiver(bluetoothConnectStateRequest);
                ConnectStateReceiverRegistered = false;
            } catch (IllegalArgumentException iae) {
                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice--Receiver not registered--133--");
            } catch (Exception ex) {
                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--16--");
            }

            // Marks that this call already returned a failure. The setup thread may still be
            // finishing at this point.
            openFailedReturned = true;
            setDeviceState(0);
            if (mSetupConnectionThread != null) {

                // cancel() runs on its own thread so that a cancel that blocks cannot hold this
                // call, and mSendingLock, for more than the 10 s wait below.
                new Thread() {
                    @Override
                    public void run() {
                        mSetupConnectionThread.cancel();
                        mSetupThreadCancelCondition.open();
                    }
                }.start();

                mSetupThreadCancelCondition.block(10000);
                mSetupThreadCancelCondition.close();

                SetupConnectionThread thread_temp = mSetupConnectionThread;
                try {
                    thread_temp.interrupt();
                } catch (Exception ex) {
                    BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + ex);
                }
                mSetupConnectionThread = null;
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }

            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--connecting bluetooth failed");
            mSendingLock.unlock();

            // a wait of nearly the whole opening timeout is reported as a timeout
            if (diffTime > 59000) {
                // -3 separates a wait that ran to the timeout from the other failures, which
                // return -2.
                return -3;
            }
            return -2;
        }
    }
}
