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
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.ClsUtils;
import com.landicorp.liu.comm.api.CommFrame;
import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@SuppressLint("DefaultLocale")
public class BluetoothManager extends CommunicationManagerBase {

    private BluetoothAdapter mBluetoothAdapter = null;
    private static Context mContext;
    private BluetoothAdapter mBtAdapter;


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
     * 0 makes openDevice skip bonding. needPair_adjust is set to 0 separately when a connection
     * goes ahead without a bond.
     */
    private short needPair = -1;
    private short needPair_adjust = -1;

    /**
     * 初始化连接线程
     */
    private SetupConnectionThread mSetupConnectionThread = null;

    private CtrlThread mCtrlThread = null;

    private UnpackDataThread mUnpackDataThread = null;

    private int mDeviceState_temp = -1;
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
    /**
     * Reset on every open and compared with 6 when a bond attempt ends without a bond.
     */
    private int creabBondCount = 0;
    private int bondState = 0;
    private boolean isOpenWithPara = false;
    private Timer mScanTimeoutTimer = null;
    private FrameState curUnpackState = FrameState.STX;
    private ArrayList<Byte> rawDataList = new ArrayList<>();
    private ArrayList<Byte> dataList = new ArrayList<>();
    private CommFrame commFrame = null;
    private byte calcLRC = 0;
    private Object unpackObjectLock_data = new Object();
    private boolean isBreakOpenProcess = false;
    private boolean pairing = false;
    /**
     * Start-of-frame byte, value 2, matching the STX parse state.
     */
    private static final byte STX = 2;
    private static boolean TestMode_notDelay = false;
    /**
     * In seconds; multiplied by 1000 for the connection wait in openDevice.
     */
    private static int mOpeningBreakTimeout = 60;
    private boolean sOpenBluetoothSuccess = false;
    private ConditionVariable sOpenBluetoothCondition = null;

    /**
     * 帧解析状态
     */
    private enum FrameState {

        /**
         * 未开始
         */
        STX,
        /**
         * 帧类型
         */
        FRAMETYPE,
        /**
         * 帧序号高字节
         */
        FRAMENUMBER_HI,
        /**
         * 帧序号低字节
         */
        FRAMENUMBER_LO,
        /***
         * 数据长度高字节
         */
        FRAMELENGTH_HI,
        /***
         * 数据长度低字节
         */
        FRAMELENGTH_LO,
        /**
         * 数据
         */
        FRAMEDATA,
        /**
         * LRC帧
         */
        FRAMELRC,
        /**
         * 结束符
         */
        FRAMEETX
    }

    private boolean mCanSendFlag = false;

    /**
     * Returns 0 when connected or already open, -1 for a malformed MAC, -2 for any setup failure,
     * and -3 when the connection wait ran out. mSendingLock is taken first and released by hand
     * before every return, so any new exit path must call unlock() itself.
     */
    @Override
    public synchronized int openDevice(String identifiers) {
        mSendingLock.lock();
        if (mOpenState) {
            mSendingLock.unlock();
            return 0;
        }
        BluetoothLog.w("BluetoothCommManager", "openDevice(String identifiers)");
        BluetoothLog.w("BluetoothCommManager", "mac=" + identifiers);
        BluetoothLog.w("BluetoothCommManager", "commMode = MODE_MASTERSLAVE");

        // Any running device search is stopped so it does not compete with the connection attempt.
        isSearchComplete = true;
        super.stopSearchDevices();
        BluetoothDevice btDev = null;
        this.identifiers = identifiers;

        // All per-connection flags are reset before the MAC is checked, so even a -1 return leaves
        // them in their initial state.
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
        isOpenWithPara = false;
        if (mScanTimeoutTimer != null) {
            BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--2");
            mScanTimeoutTimer.cancel();
            mScanTimeoutTimer = null;
        }

        // The frame parser is reset as one step under unpackObjectLock_data, so the parse state,
        // both buffers, the frame object and the LRC change together, and a new connection starts
        // at STX with nothing left over.
        synchronized (unpackObjectLock_data) {
            curUnpackState = FrameState.STX;
            rawDataList.clear();
            dataList.clear();
            commFrame = new CommFrame();
            calcLRC = (byte) 0x00;
        }

        // bluetooth mac is legal or not
        if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {
            BluetoothLog.e("BluetoothCommManager", "bluetooth device is not legal," + identifiers);
            mSendingLock.unlock();
            return -1;
        }

        mBtAdapter = mBluetoothAdapter;
        btDevice = btDev = mBtAdapter.getRemoteDevice(identifiers);
        btDeviceCmp = btDev;
        if (!mBtAdapter.isEnabled()) {
            BluetoothLog.e("BluetoothCommManager", "Bluetooth is not open,opening now!");
            HandlerThread hdthread = new HandlerThread("BluetoothOPThread");
            hdthread.start();
            Handler hd = new Handler(hdthread.getLooper());
            try {
                Thread.sleep(200);
            } catch (InterruptedException e3) {
                e3.printStackTrace();

            }
            try {
                // The state receiver is registered before enable() so the ACTION_STATE_CHANGED
                // broadcast cannot be missed. It runs on its own HandlerThread, so it can fire
                // while this thread blocks on sOpenBluetoothCondition.
                mContext.registerReceiver(sBluezStateReceiver,
                        new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), null, hd);
            } catch (IllegalStateException e3) {
                e3.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "IllegalStateException--1-1-");
                hdthread.quit();
                mSendingLock.unlock();
                return -2;
            } catch (Exception e3) {
                e3.printStackTrace();
                BluetoothLog.e("BluetoothCommManager",
                        "registerReceiver-unknow Exception catched--3--");
                hdthread.quit();
                mSendingLock.unlock();
                return -2;
            }

            if (!mBtAdapter.enable()) {
                BluetoothLog.e("BluetoothCommManager", "Bluetooth is opening failed !");
                try {
                    mContext.unregisterReceiver(sBluezStateReceiver);
                } catch (IllegalArgumentException e) {
                    BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
                } catch (Exception e) {
                    BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--9--");
                }
                hdthread.quit();
                mSendingLock.unlock();
                return -2;
            }

            // Waits at most 10 s for the adapter to come up. close() re-arms the condition for the
            // next open. The outcome is read from sOpenBluetoothSuccess, not from the result of
            // block().
            sOpenBluetoothCondition.block(10 * 1000);
            sOpenBluetoothCondition.close();
            try {
                mContext.unregisterReceiver(sBluezStateReceiver);
            } catch (IllegalArgumentException e) {
                BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
            } catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--10--");
            }
            hdthread.quit();
            if (!sOpenBluetoothSuccess) {
                mSendingLock.unlock();
                return -2;
            }
        }


        // Discovery is cancelled before connecting and cancelled again just before the setup
        // thread starts.
        if (mBtAdapter.isDiscovering()) {
            BluetoothLog.e("BluetoothCommManager", "is discovering, cancelDisCovery");
            mBtAdapter.cancelDiscovery();
        }

        /**
         * regist pair request receiver
         */
        broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
        // The pairing receiver gets its own HandlerThread and maximum priority. It is registered
        // before createBond so pairing requests and bond-state changes are handled while this
        // method is blocked waiting.
        broadcastThread.start();
        broadcastHandler = new Handler(broadcastThread.getLooper());
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.setPriority(Integer.MAX_VALUE);
        try {
            mContext.registerReceiver(bluetoothPairingRequest, filter, null,
                    broadcastHandler);
        } catch (IllegalStateException e2) {
            e2.printStackTrace();
            BluetoothLog.e("BluetoothCommManager", "IllegalStateException--2-1-");
            broadcastThread.quit();
            mSendingLock.unlock();
            return -2;
        } catch (Exception e2) {
            e2.printStackTrace();
            BluetoothLog.e("BluetoothCommManager",
                    "registerReceiver-unknow Exception catched--4--");
            broadcastThread.quit();
            mSendingLock.unlock();
            return -2;
        }


        userCloseDevice = false;
        BluetoothLog.w("BluetoothCommManager", "opendevice()--ConnectStateReceiverRegistered="
                + ConnectStateReceiverRegistered);
        // The connect-state receiver is registered only once across opens. Any leftover
        // registration is removed first; IllegalArgumentException just means none existed.
        if (ConnectStateReceiverRegistered == false) {
            try {
                mContext.unregisterReceiver(bluetoothConnectStateRequest);
                ConnectStateReceiverRegistered = false;
            } catch (IllegalArgumentException e) {
                BluetoothLog.w("BluetoothCommManager", "Receiver not registered--7--");
            } catch (Exception e2) {
                BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--11--");
            }
            /**
             * regist connect state receiver
             */
            broadcastThreadConnect = new HandlerThread(
                    "landibluetoothmangerbroadcastthreadconnect");
            broadcastThreadConnect.start();
            broadcastHandlerConnect = new Handler(broadcastThreadConnect.getLooper());

            IntentFilter _filterConnect = new IntentFilter();
            _filterConnect.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            _filterConnect.setPriority(Integer.MAX_VALUE);

            try {
                mContext.registerReceiver(bluetoothConnectStateRequest, _filterConnect, null,
                        broadcastHandlerConnect);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "IllegalStateException--3-1-");
                // The pairing thread and pairing receiver were already set up, so both are
                // released before returning -2.
                broadcastThread.quit();
                try {
                    mContext.unregisterReceiver(bluetoothPairingRequest);
                } catch (IllegalArgumentException e1) {
                    BluetoothLog.e("BluetoothCommManager",
                            "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
                } catch (Exception e1) {
                    BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--12--");
                }
                broadcastThreadConnect.quit();
                mSendingLock.unlock();
                return -2;

            } catch (Exception e) {
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--5--");
                broadcastThread.quit();
                try {
                    mContext.unregisterReceiver(bluetoothPairingRequest);
                } catch (IllegalArgumentException e1) {
                    BluetoothLog.e("BluetoothCommManager",
                            "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
                } catch (Exception e1) {
                    BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--12--");
                }
                broadcastThreadConnect.quit();
                mSendingLock.unlock();
                return -2;
            }
            ConnectStateReceiverRegistered = true;
        }

        mSetupConnectionSuccess = false;
        // start to connect
        mSetupConnectionThread = new SetupConnectionThread(btDev);
        BluetoothLog.w("BluetoothCommManager", "opendevice()--cancelDiscovery");
        mBtAdapter.cancelDiscovery();

        String phoneModel = Build.MODEL; // 手机型号
        BluetoothLog.w("BluetoothCommManager", "phone model=" + phoneModel);
        // needPair 0 skips bonding entirely and connects straight away.
        if (needPair == 0) {
            BluetoothLog.w("BluetoothCommManager",
                    "par file indicate this phone can not pair here.");
            mSetupConnectionThread.setDaemon(true);
            mSetupConnectionThread.start();

            setDeviceState(1);
        } else {
            //check to see if paired before.
            if (btDev.getBondState() == BluetoothDevice.BOND_NONE) {
                bondedLastTime = false;
                // have not paired, start to pair
                try {
                    boolean returnValue = ClsUtils.createBond(btDev.getClass(), btDev);
                    // A false return from createBond is not fatal; the connection is still tried.
                    if (returnValue == false) {
                        BluetoothLog.e("BluetoothCommManager", "ClsUtils.createBond fail.");
                        mSetupConnectionThread.setDaemon(true);
                        mSetupConnectionThread.start();
                        setDeviceState(1);
                    } else {
                        BluetoothLog.w("BluetoothCommManager", "opendevice()--wait pair");

                        // Waits up to 40 s for bonding, and ret is false on timeout. The condition
                        // is cleared afterwards, so it serves this one wait only.
                        boolean ret = mSetupBondCondition.block(40 * 1000);
                        mSetupBondCondition.close();
                        mSetupBondCondition = null;

                        if (btDev.getBondState() == BluetoothDevice.BOND_BONDED) {
                            // paired
                            mSetupConnectionThread.setDaemon(true);
                            mSetupConnectionThread.start();
                            setDeviceState(1);
                        } else {
                            BluetoothLog
                                    .d("BluetoothCommManager", "pairing=" + pairing + ",block ret="
                                            + ret + ",creabBondCount=" + creabBondCount);

                            // The bond wait timed out (ret false) and no pairing was seen, so the
                            // connection is tried without bonding and needPair_adjust records
                            // that.
                            if (!pairing && !ret) {
                                // no pairing happened and the wait timed out: connect without pairing
                                needPair_adjust = 0;
                                mSetupConnectionThread.setDaemon(true);
                                mSetupConnectionThread.start();
                                setDeviceState(1);
                            } else {
                                // This branch is reached when pairing was seen or the 40 s wait
                                // was signalled. If pairing was seen, or the signal came with
                                // creabBondCount below 6, the open aborts with -2. Only a signal
                                // with creabBondCount at 6 or more falls through to connect
                                // without bonding.
                                if (pairing || creabBondCount < 6) {
                                    // pair wrong
                                    broadcastThread.quit();
                                    try {
                                        mContext.unregisterReceiver(bluetoothPairingRequest);
                                    } catch (IllegalArgumentException e2) {
                                        BluetoothLog.e("BluetoothCommManager",
                                                "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
                                    } catch (Exception e2) {
                                        BluetoothLog.w("BluetoothCommManager",
                                                "--unknown Exception catched--13--");
                                    }

                                    if (broadcastThreadConnect != null) {
                                        broadcastThreadConnect.quit();
                                        broadcastThreadConnect = null;
                                    } else {
                                        BluetoothLog
                                                .w("BluetoothCommManager", "broadcastThreadConnect=null");
                                    }
                                    try {
                                        mContext.unregisterReceiver(bluetoothConnectStateRequest);
                                        ConnectStateReceiverRegistered = false;
                                    } catch (IllegalArgumentException e) {
                                        BluetoothLog.w("BluetoothCommManager",
                                                "Receiver not registered--133--");
                                    } catch (Exception e) {
                                        BluetoothLog.w("BluetoothCommManager",
                                                "--unknown Exception catched--14--");
                                    }

                                    // Device state 0 marks a failed open. State 1 is set while the
                                    // setup thread connects, and 2 once the link is up.
                                    setDeviceState(0);

                                    if (mSetupConnectionThread != null) {
                                        mSetupConnectionThread.cancel();

                                        final SetupConnectionThread thread_temp = mSetupConnectionThread;
                                        try {
                                            thread_temp.interrupt();
                                        } catch (Exception e1) {
                                            BluetoothLog
                                                    .w("BluetoothCommManager",
                                                            "Exception-1-thread_temp.interrupt Exception:"
                                                                    + e1);
                                        }
                                        mSetupConnectionThread = null;
                                    }

                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e1) {
                                        e1.printStackTrace();
                                    }

                                    BluetoothLog.e("BluetoothCommManager",
                                            "opendevice--pair timeout or pinCode wrong");

                                    mSendingLock.unlock();
                                    return -2;
                                }

                                needPair_adjust = 0;
                                mSetupConnectionThread.setDaemon(true);
                                mSetupConnectionThread.start();
                                setDeviceState(1);
                            }
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    BluetoothLog.e("BluetoothCommManager", "Exception e--ClsUtils.createBond fail.");

                    // A createBond exception fails the open only if the setup thread reference is
                    // gone. Otherwise it falls back to connecting directly.
                    if (mSetupConnectionThread == null) {
                        BluetoothLog.e("BluetoothCommManager", "mSetupConnectionThread=null--1--");

                        broadcastThread.quit();
                        try {
                            mContext.unregisterReceiver(bluetoothPairingRequest);
                        } catch (IllegalArgumentException e1) {
                            BluetoothLog.e("BluetoothCommManager",
                                    "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
                        } catch (Exception e1) {
                            BluetoothLog.w("BluetoothCommManager",
                                    "--unknown Exception catched--13--");
                        }

                        if (broadcastThreadConnect != null) {
                            broadcastThreadConnect.quit();
                            broadcastThreadConnect = null;
                        } else {
                            BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
                        }
                        try {
                            mContext.unregisterReceiver(bluetoothConnectStateRequest);
                            ConnectStateReceiverRegistered = false;
                        } catch (IllegalArgumentException e1) {
                            BluetoothLog.w("BluetoothCommManager",
                                    "Receiver not registered--133--");
                        } catch (Exception e1) {
                            BluetoothLog.w("BluetoothCommManager",
                                    "--unknown Exception catched--14--");
                        }

                        setDeviceState(0);

                        if (mSetupConnectionThread != null) {
                            mSetupConnectionThread.cancel();

                            final SetupConnectionThread thread_temp = mSetupConnectionThread;
                            try {
                                thread_temp.interrupt();
                            } catch (Exception e2) {
                                BluetoothLog
                                        .w("BluetoothCommManager",
                                                "Exception-1-thread_temp.interrupt Exception:"
                                                        + e2);
                            }
                            mSetupConnectionThread = null;
                        }

                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        BluetoothLog.e("BluetoothCommManager",
                                "opendevice--mSetupConnectionThread=null,return -2");
                        mSendingLock.unlock();
                        return -2;
                    }

                    mSetupConnectionThread.setDaemon(true);
                    mSetupConnectionThread.start();
                    setDeviceState(1);
                }
            }
            else { // bond before, connectting now
                bondedLastTime = true;
                BluetoothLog.w("BluetoothCommManager", "bonded last time, connect directly");
                mSetupConnectionThread.setDaemon(true);
                mSetupConnectionThread.start();
                setDeviceState(1);
            } // end of bond before connect
        }// end of if need bond

        long tmp_time1 = System.currentTimeMillis();
        // Blocks up to mOpeningBreakTimeout seconds for the setup thread to report; with 60 that
        // is 60000 ms. The elapsed time decides between -2 and -3 below.
        mSetupConnectionCondition.block(mOpeningBreakTimeout * 1000);
        mSetupConnectionCondition.close();
        long tmp_time2 = System.currentTimeMillis();
        long diffTime = tmp_time2 - tmp_time1;

        // The pairing receiver and its thread are needed only while connecting and are released on
        // both outcomes. The ACL-disconnect receiver stays registered after a successful open and
        // is removed only on failure.
        TestMode_notDelay = false;
        broadcastThread.quit();
        try {
            mContext.unregisterReceiver(bluetoothPairingRequest);
        } catch (IllegalArgumentException e2) {
            BluetoothLog.e("BluetoothCommManager",
                    "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3");
        } catch (Exception e2) {
            BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--15--");
        }

        if (mSetupConnectionSuccess) {
            // A break request raised during the wait wins over a successful connection: resources
            // are closed and -2 is returned.
            if (isBreakOpenProcess == true) {
                BluetoothLog.e("BluetoothCommManager",
                        "connecting bluetooth failed,beacuse user BreakOpenProcess--1");
                closeResourceInner();
                mSendingLock.unlock();
                return -2;
            }
            BluetoothLog.e("BluetoothCommManager", "creat CtrlThread");
            // The control and unpack threads are started, then a 100 ms pause, and only then are
            // mOpenState and mCanSendFlag set. Sending is therefore enabled only after both
            // threads exist.
            mCtrlThread = new CtrlThread();
            mCtrlThread.start();

            BluetoothLog.e("BluetoothCommManager", "creat UnpackDataThread");
            mUnpackDataThread = new UnpackDataThread();
            mUnpackDataThread.start();

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            mOpenState = true;
            mSendingState = false;
            mCanSendFlag = true;
            mSetupConnectionThread = null;
            setDeviceState(2);
            BluetoothLog.e("BluetoothCommManager", "connecting bluetooth success");

            mSendingLock.unlock();
            return 0;
        } else {
            BluetoothLog.e("BluetoothCommManager",
                    "mSetupConnectionSuccess=" + mSetupConnectionSuccess);

            if (broadcastThreadConnect != null) {
                broadcastThreadConnect.quit();
                broadcastThreadConnect = null;
            } else {
                BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
            }
            try {
                mContext.unregisterReceiver(bluetoothConnectStateRequest);
                ConnectStateReceiverRegistered = false;
            } catch (IllegalArgumentException e) {
                BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
            } catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--16--");
            }
            openFailedReturned = true;

            setDeviceState(0);

            // The cancel runs on a throwaway thread and is waited for at most 10 s. The setup
            // thread is then interrupted and dropped whether or not the cancel finished.
            if (mSetupConnectionThread != null) {
                // cancel on a separate thread so a hanging socket close cannot block forever
                new Thread() {

                    @Override
                    public void run() {
                        mSetupConnectionThread.cancel();
                        mSetupThreadCancelCondition.open();
                    }

                }.start();
                mSetupThreadCancelCondition.block(10 * 1000);
                mSetupThreadCancelCondition.close();
                final SetupConnectionThread thread_temp = mSetupConnectionThread;
                try {
                    thread_temp.interrupt();
                } catch (Exception e) {
                    BluetoothLog.w("BluetoothCommManager",
                            "Exception-1-thread_temp.interrupt Exception:" + e);
                }
                mSetupConnectionThread = null;
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed");

            mSendingLock.unlock();
        }
        // Only the failure path reaches here. A wait that lasted more than 59000 ms means the
        // 60000 ms connection wait nearly or fully ran out, which is reported as -3. An earlier
        // failure signal is reported as -2.
        if (diffTime > 59000) {
            return -3;
        }
        return -2;
    }
}
