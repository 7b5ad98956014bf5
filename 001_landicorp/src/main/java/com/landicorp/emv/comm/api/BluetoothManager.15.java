package com.landicorp.emv.comm.api;

import android.annotation.SuppressLint;
import android.os.ConditionVariable;
import android.os.Message;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.CRC16;
import com.landicorp.liu.comm.api.CommData;
import com.landicorp.liu.comm.api.CommFrame;
import com.landicorp.liu.comm.api.FrameUtil;
import com.landicorp.util.Util;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;

@SuppressLint("DefaultLocale")
public class BluetoothManager extends CommunicationManagerBase {

    /**
     * Must be assigned before any send, cancel or timer task runs. Every method here locks it
     * without a null check.
     */
    private Lock mSendingLock = null;

    private boolean mOpenState = false;
    private boolean mSendingState = false;

    private int mCancelCount = 0;
    private long mAckTimeout = 1000;
    private long mDataTimeout = 5000;

    private CommunicationCallBack mCallback = null;
    private ExchangeThread mExchangeThread = null;

    private ConditionVariable mDownloadSendCondVar = null;

    private CommData commdata = null;
    private Timer mWaitAckTimeoutTimer = null;
    private Timer mWaitDataTimeoutTimer = null;

    private long mTransferTimeStart = 0;
    private boolean isExchanging = false;
    private boolean needWaitDataTimeout = true;

    private boolean mCanSendFlag = false;

    private FrameUtil frameUtil = new FrameUtil();

    private List<Byte> dataArray = new ArrayList<Byte>();

    private ConditionVariable mDownLoadCondition = null;

    /**
     * Reply buffer for the download commands. downloadSuspend_internal zeroes all 512 bytes before
     * each send.
     */
    private byte[] downloadRcvData = new byte[512];
    private int downloadRcvLen = 0;

    private boolean downloadFlag = false;//表示正在下装，此时不能做其他任何操作
    private boolean downloadSendFramFlag = false;

    private DownloadCallback dlCallback = null;

    private DownLoadState mDownloadState = DownLoadState.DOWNLOAD_START;

    private enum DownLoadState {
        DOWNLOAD_START,
        DOWNLOAD_END,
        DOWNLOAD_SEND_OK,
        DOWNLOAD_RECEIVE,
        DOWNLOAD_TIMEOUT,
        DOWNLOAD_ERROR,
    }

    /**
     * Runs on the Timer thread. It takes mSendingLock so it cannot interleave with a send, and
     * posts only while the device state is still 3.
     */
    private class WaitAckTimeoutTask extends TimerTask {

        @Override
        public void run() {
            mSendingLock.lock();
            if (getDeviceState() == 3) {
                if (mCtrlHandler != null) {
                    BluetoothLog.w("BluetoothCommManager", "WaitAckTimeoutTask-send ack timeout error handle event");
                    Message updateMessage = mCtrlHandler.obtainMessage();
                    updateMessage.arg1 = 5;
                    updateMessage.obj = null;
                    updateMessage.sendToTarget();
                }
            }
            mSendingLock.unlock();
        }
    }

    /**
     * Takes reconnectObjectLock before mSendingLock. Code that holds both must take them in the
     * same order, or the two threads can deadlock. Unlike the ack task, this one posts whatever
     * the device state is.
     */
    private class WaitDataTimeoutTask extends TimerTask {

        @Override
        public void run() {
            synchronized (reconnectObjectLock) {
                mSendingLock.lock();
                if (mCtrlHandler != null) {
                    BluetoothLog.w("BluetoothCommManager", "WaitDataTimeoutTask-send data timeout error handle event");
                    Message updateMessage = mCtrlHandler.obtainMessage();
                    updateMessage.arg1 = 14;
                    updateMessage.obj = null;
                    updateMessage.sendToTarget();
                }
                mSendingLock.unlock();
            }
        }
    }

    /**
     * 下装暂停
     *
     * @return 0 成功 -1 失败
     */
    private int downloadSuspend_internal() {
        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "download suspend");
        int i = 0;
        int ret = 0;
        byte[] data = new byte[20];
        data[0] = (byte) 0XFF;
        data[1] = (byte) 0XFF;
        data[2] = (byte) 0XFF;
        data[3] = (byte) 0XFF;
        data[4] = (byte) 'S';

        // dataArray is a shared field, so anything left from an earlier send would be sent along
        // with the command.
        dataArray.clear();//必须首先清空
        for (i = 0; i < 5; i++) {
            dataArray.add(data[i]);
        }

        // The receive buffer and its length are zeroed, so the reply check below cannot match
        // bytes left over from an earlier exchange.
        downloadRcvLen = 0;
        for (i = 0; i < downloadRcvData.length; i++) {
            downloadRcvData[i] = 0;
        }
        downloadSendFramFlag = false;

        needWaitDataTimeout = true;

        ret = downloadSendData(dataArray, 10000);

        if (ret < 0) {
            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downloadSendData failed");
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;
            return -1;
        }
        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition block");
        // block() returns after 10000 ms even if no open() comes. mDownloadState is then whatever
        // it held before, so the switch below decides the result.
        mDownLoadCondition.block(10000);//"下装暂停"指令发送成功，阻塞，等待设备返回
        // Closing it again makes the next wait start closed. Otherwise the open() from this reply
        // would let the next block() return at once.
        mDownLoadCondition.close();
        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition close");
        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownloadState=" + mDownloadState);
        if (mDownloadState != DownLoadState.DOWNLOAD_RECEIVE) {
            switch (mDownloadState) {
                case DOWNLOAD_TIMEOUT:
                    BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_TIMEOUT");
                    dataArray.clear();
                    downloadFlag = false;
                    downloadSendFramFlag = false;
                    downloadRcvLen = 0;
                    needWaitDataTimeout = true;
                    mDownloadState = DownLoadState.DOWNLOAD_END;
                    return -1;
                case DOWNLOAD_ERROR:
                    BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_ERROR");
                    dataArray.clear();
                    downloadFlag = false;
                    downloadSendFramFlag = false;
                    downloadRcvLen = 0;
                    needWaitDataTimeout = true;
                    mDownloadState = DownLoadState.DOWNLOAD_END;
                    return -1;
                default:
                    BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "default--DOWNLOAD_ERROR");
                    dataArray.clear();
                    downloadFlag = false;
                    downloadSendFramFlag = false;
                    downloadRcvLen = 0;
                    needWaitDataTimeout = true;
                    mDownloadState = DownLoadState.DOWNLOAD_END;
                    return -1;
            }
        } else {
            // A wrong reply returns -1 but leaves downloadFlag and the other download fields as
            // they are.
            if (downloadRcvData[0] != 0X06 || downloadRcvData[1] != 'S') {
                BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "downloadRcvData[0]!=0x06||downloadRcvData[1]!='S'");
                return -1;
            } else {
                return 0;
            }
        }
    }

    /**
     * 将bin文件读取到字节数组中
     *
     * @param filePath bin文件路径
     * @return 成功 文件内容
     * 1 bin文件未找到
     * 2 bin文件读取异常
     */
    private byte[] file2Bytes(String filePath) {
        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "filePath=" + filePath);
        FileInputStream is;
        byte[] rawFileData;
        int size = 0;
        try {
            is = new FileInputStream(filePath);
            try {
                // available() is taken as the whole file size. A single read() must then fill the
                // array, or the call fails with {2}.
                size = is.available();
            } catch (IOException e) {
                e.printStackTrace();
                BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downLoad IOException--1");
                byte[] ret = new byte[1];
                try {
                    is.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                ret[0] = 2;
                return ret;
            }
            rawFileData = new byte[size];
            int readLen = 0;

            try {
                readLen = is.read(rawFileData);
            } catch (IOException e) {
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "is.read failed--IOException--");
                byte[] ret = new byte[1];
                try {
                    is.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                ret[0] = 2;
                return ret;
            }
            if (readLen != size) {
                BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()
                        + "file size!=readLen,size=" + size + ",readLen=" + readLen);
                byte[] ret = new byte[1];
                try {
                    is.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                ret[0] = 2;
                return ret;
            }
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downLoad FileNotFoundException--1");
            byte[] ret = new byte[1];
            ret[0] = 1;
            return ret;
        }

        try {
            is.close();
        } catch (IOException e1) {
            e1.printStackTrace();
            BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "is.close() failed--IOException--");
            byte[] ret = new byte[1];
            ret[0] = 2;
            return ret;
        }
        return rawFileData;
    }

    /**
     * 升级包过滤函数
     * 以文件头标记 hardconfig 区分某个文件的硬件版本，只保留与config匹配的子文件
     *
     * @param srcData 升级包数据
     * @param config  H1S1 / H2S2 / H3S3 硬件配置
     * @return 过滤后的升级包数据,
     * 1 config参数非法或未找到匹配的子文件
     */
    private byte[] unsFileFilter(byte[] srcData, String config) {
        BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "config=" + config);
        int i, j, readLen = srcData.length;
        if (readLen < 128) {
            BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "file header is incomplete,readLen=" + readLen);
            byte[] ret = new byte[1];
            ret[0] = 1;
            return ret;
        }
        int fileNum2 = (srcData[18] & 0xff) | ((srcData[19] & 0xff) << 8);
        BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "readLen=" + readLen + ",fileNum2=" + fileNum2);

        byte[] tempData = new byte[readLen];

        int newFileLen = 0;
        byte[] subFiles = new byte[readLen];
        int subFilesLen = 0;
        int subFileNum = 0;
        int addr = 0, singleFileLen = 0;
        int cfglen = 0;
        String strcfg = "";
        // The copy is safe because of the check above that readLen is at least 128.
        System.arraycopy(srcData, 0, tempData, newFileLen, 128);
        //拷贝128字节的文件头
        newFileLen += 128;

        if (config != null) {
            if (config.contains("H1S1")) {
                strcfg = "H1S1";
                cfglen = strcfg.length();
            } else if (config.contains("H2S2")) {
                strcfg = "H2S2";
                cfglen = strcfg.length();
            } else if (config.contains("H3S3")) {
                // Needing length 7 means substring(5) has at least 2 characters. A 2-character
                // tail is padded with a space to the 3 bytes compared. Example: "H3S3-AB" gives
                // "AB ".
                if (config.length() < 7) {
                    BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "the parameter config is illegal--config.length()<7");
                    byte[] ret = new byte[1];
                    ret[0] = 1;
                    return ret;
                }
                cfglen = 3;
                strcfg = config.substring(5);
                if (strcfg.length() < 3) {
                    strcfg = strcfg + " ";
                }
            } else {
                BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "the parameter config is illegal");
                byte[] ret = new byte[1];
                ret[0] = 1;
                return ret;
            }
        }
        BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "strcfg=" + strcfg);
        byte[] HardConfig = new byte[cfglen];
        for (i = 0; i < fileNum2; i++) {//查找不同硬件版本对应的主文件并拷贝数据
            //获得第 i + 1 个子文件所对应info的地址
            int subFileHead = 128 + i * 32;
            BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "subFileHead=" + subFileHead);
            // Each entry and each sub-file body is checked against readLen before any copy. The
            // long casts stop addr + length from wrapping past Integer.MAX_VALUE and passing the
            // check.
            if (subFileHead + 32 > readLen) {
                BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "sub file info out of range");
                byte[] ret = new byte[1];
                ret[0] = 1;
                return ret;
            }
            //获得第 i + 1 个子文件在bin包内的偏移
            addr = (int) ((srcData[subFileHead + 0] & 0xff) | ((srcData[subFileHead + 1] & 0xff) << 8)
                    | ((srcData[subFileHead + 2] & 0xff) << 16) | ((srcData[subFileHead + 3] & 0xff) << 24));
            BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "addr=" + addr);
            //获得第 i + 1 个子文件的长度
            singleFileLen = (int) ((srcData[subFileHead + 4] & 0xff) | ((srcData[subFileHead + 5] & 0xff) << 8)
                    | ((srcData[subFileHead + 6] & 0xff) << 16) | ((srcData[subFileHead + 7] & 0xff) << 24));
            BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "singleFileLen=" + singleFileLen);
            if (addr < 0 || singleFileLen < 0 || (long) addr + singleFileLen > readLen) {
                BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "sub file out of range");
                byte[] ret = new byte[1];
                ret[0] = 1;
                return ret;
            }
            //获得第 i + 1 个子文件的硬件版本号，用以区分处理
            int cfgAddr;
            // The hardconfig sits 5 bytes into the sub-file when config is exactly "H1S1" or
            // "H2S2", and 48 bytes in otherwise.
            if (config.compareTo("H1S1") == 0 || config.compareTo("H2S2") == 0) {
                cfgAddr = addr + 5;
            } else {
                cfgAddr = addr + 48;
            }
            if ((long) cfgAddr + cfglen > readLen) {
                BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "hardconfig out of range");
                byte[] ret = new byte[1];
                ret[0] = 1;
                return ret;
            }
            System.arraycopy(srcData, cfgAddr, HardConfig, 0, cfglen);
            try {
                String strFileName = new String(HardConfig, new String("UTF-8"));
                BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "strFileName=" + strFileName + ".");
                if (strFileName.compareTo(strcfg) == 0) {
                    // tempData and subFiles are both readLen long. This check keeps the header,
                    // the copied entries and the bodies collected so far inside that size.
                    if ((long) subFilesLen + singleFileLen > readLen
                            || (long) newFileLen + 32 + subFilesLen + singleFileLen > readLen) {
                        BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "sub files total length out of range");
                        byte[] ret = new byte[1];
                        ret[0] = 1;
                        return ret;
                    }
                    // The copied entry's offset is first overwritten with the sub-file's position
                    // inside subFiles. The remaining 28 bytes are kept, so 4 + 28 moves newFileLen
                    // past one whole 32-byte entry.
                    System.arraycopy(srcData, subFileHead, tempData, newFileLen, 32);
                    for (j = 0; j < 4; j++) {
                        //新的子文件的偏移地址
                        tempData[newFileLen] = (byte) ((subFilesLen >> (j * 8)) & 0xff);
                        newFileLen++;
                    }
                    newFileLen += 28;
                    //子文件主体拷贝
                    System.arraycopy(srcData, addr, subFiles, subFilesLen, singleFileLen);
                    //子文件总长度
                    subFilesLen += singleFileLen;
                    //子文件个数
                    subFileNum++;
                }
            } catch (UnsupportedEncodingException e) {
                BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "get hardconfig UnsupportedEncodingException");
                e.printStackTrace();
            }
        }

        // No matching sub-file means failure with {1}, so an output is never built with a count of
        // 0.
        if (subFileNum < 1) {
            BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "not find bin files");
            byte[] ret = new byte[1];
            ret[0] = 1;
            return ret;
        } else {
            //更新子文件个数
            tempData[18] = (byte) (subFileNum & 0xff);
            tempData[19] = (byte) ((subFileNum >> 8) & 0xff);
            BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "subFileNum=" + subFileNum + ",newFileData[18]="
                    + tempData[18] + ",newFileData[19]=" + tempData[19]);
        }
        //子文件拷贝
        System.arraycopy(subFiles, 0, tempData, newFileLen, subFilesLen);
        newFileLen += subFilesLen;
        BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "subFilesLen=" + subFilesLen);

        //更新子文件的首地址
        for (i = 0; i < subFileNum; i++) {
            int head = 128 + i * 32;
            //获得第 i + 1 个子文件在bin包内的偏移
            addr = (int) ((tempData[head + 0] & 0xff) | ((tempData[head + 1] & 0xff) << 8) |
                    ((tempData[head + 2] & 0xff) << 16) | ((tempData[head + 3] & 0xff) << 24));
            //第 i + 1 个子文件的长度
            int subfileLen = (int) ((tempData[head + 4] & 0xff) | ((tempData[head + 5] & 0xff) << 8)
                    | ((tempData[head + 6] & 0xff) << 16) | ((tempData[head + 7] & 0xff) << 24));
            //加上文件头和子文件信息区的长度
            addr += (128 + subFileNum * 32);
            BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "addr=" + addr + ",subfileLen=" + subfileLen);

            tempData[head + 3] = (byte) ((addr >> 24) & 0xff);
            tempData[head + 2] = (byte) ((addr >> 16) & 0xff);
            tempData[head + 1] = (byte) ((addr >> 8) & 0xff);
            tempData[head] = (byte) (addr & 0xff);
        }

        // The CRC covers byte 18 to the end, which includes the updated count and offsets. So it
        // must be computed after both are written. It is stored little-endian at 16-17, just
        // before the covered range.
        byte[] crcSrcData = new byte[newFileLen - 18];
        System.arraycopy(tempData, 18, crcSrcData, 0, newFileLen - 18);
        //更新bin文件校验值
        CRC16 verify_crc16 = new CRC16();
        short crc = verify_crc16.getCrc(crcSrcData);
        tempData[16] = (byte) (crc & 0xff);
        tempData[17] = (byte) ((crc >> 8) & 0xff);

        //裁剪掉tempData尾部的冗余长度
        byte[] dstData = new byte[newFileLen];
        System.arraycopy(tempData, 0, dstData, 0, newFileLen);

        return dstData;
    }

    /**
     * Function: exchange data
     *
     * @param data      数据
     * @param timeout   超时时间
     * @param cb        交换数据回调函数
     * @return int 0 成功
     * -1 失败，操作过程中不能再次操作
     * -2 连接设备未打开
     * -3 正在下装
     */
    @Override
    public int exchangeData(List<Byte> data, long timeout, CommunicationCallBack cb) {
        // This is checked before the lock is taken. Starting a send clears the flag. In the code
        // shown, only the packing-failure path sets it true again.
        if (mCanSendFlag == false) {
            BluetoothLog.e("BluetoothCommManager", "operating, you can't exchange data");
            return -1;
        }

        mSendingLock.lock();
        BluetoothLog.e("BluetoothCommManager", "exchange timeout:" + timeout);

        if (!mOpenState) {
            BluetoothLog.e("BluetoothCommManager", "exhangeData Device is not open");
            mSendingLock.unlock();
            return -2;
        }
        if (downloadFlag == true) {
            BluetoothLog.e("BluetoothCommManager", "exchangeData\uff1a is downloading state,you cann't do anything ");
            mSendingLock.unlock();
            return -3;
        }
        if (mSendingState) {
            BluetoothLog.e("BluetoothCommManager", "exchanging data,can't enter exchanging data");
            mSendingLock.unlock();
            return -1;
        }
        isExchanging = true;
        mTransferTimeStart = System.currentTimeMillis();
        mCallback = cb;
        BluetoothLog.w("BluetoothCommManager", "Enter Sending!");
        mSendingState = true;
        mCanSendFlag = false;
        setDeviceState(3);

        // Integer division adds 1000 ms for each full 3072 bytes on top of a 3000 ms base. An
        // empty list gives 3000 ms, and 10000 bytes give 3 * 1000 + 3000 = 6000 ms.
        mAckTimeout = ((data.size() / 3072) * 1000) + 3000;
        BluetoothLog.w("BluetoothCommManager", "mAckTimeout = " + mAckTimeout);
        // The old timer is cancelled first so that only one timeout task is left pending.
        if (mWaitAckTimeoutTimer != null) {
            mWaitAckTimeoutTimer.cancel();
            mWaitAckTimeoutTimer = null;
        }
        mWaitAckTimeoutTimer = new Timer();
        mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);
        // The data timeout is never shorter than the ack timeout.
        if (timeout > mAckTimeout) {
            mDataTimeout = timeout;
        } else {
            mDataTimeout = mAckTimeout;
        }
        // The data timer is armed only while needWaitDataTimeout is set. Otherwise a data timer
        // scheduled earlier is left running.
        if (needWaitDataTimeout) {
            if (mWaitDataTimeoutTimer != null) {
                mWaitDataTimeoutTimer.cancel();
                mWaitDataTimeoutTimer = null;
            }

            mWaitDataTimeoutTimer = new Timer();
            mWaitDataTimeoutTimer.schedule(new WaitDataTimeoutTask(), mDataTimeout);
        }
        commdata = new CommData((byte) 68, data);

        exchangeData(commdata);
        mSendingLock.unlock();
        return 0;
    }

    /**
     * 有控制流的数据交互函数
     *
     * @param data    数据
     * @param timeout 超时时间
     * @return int 0 成功
     * -1 失败，操作过程中不能再次操作
     * -2 连接设备未打开
     * -3 正在下装
     */
    @Override
    public int exchangeData(List<Byte> data, long timeout) {
        return exchangeData(data, timeout, mCallback);
    }

    /**
     * 下装暂停指令交换数据，发送后阻塞直到发送完成
     *
     * @return 0 成功 -1 正在发送 -2 连接设备未打开
     */
    private int downloadSendData(List<Byte> data, long timeout) {
        mSendingLock.lock();
        BluetoothLog.e("BluetoothCommManager", "downloadSendData timeout:" + timeout);

        if (!mOpenState) {
            BluetoothLog.e("BluetoothCommManager", "downloadSendData Device is not open");
            mSendingLock.unlock();
            return -2;
        }
        if (mSendingState) {
            BluetoothLog.e("BluetoothCommManager", "downloadSendData, can't enter exchanging data");
            mSendingLock.unlock();
            return -1;
        }
        mTransferTimeStart = System.currentTimeMillis();
        BluetoothLog.w("BluetoothCommManager", "Enter Sending!");
        mSendingState = true;
        mCanSendFlag = false;
        setDeviceState(3);

        mAckTimeout = ((data.size() / 3072) * 1000) + 3000;
        BluetoothLog.w("BluetoothCommManager", "mAckTimeout = " + mAckTimeout);
        if (mWaitAckTimeoutTimer != null) {
            mWaitAckTimeoutTimer.cancel();
            mWaitAckTimeoutTimer = null;
        }
        mWaitAckTimeoutTimer = new Timer();
        mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);
        if (timeout > mAckTimeout) {
            mDataTimeout = timeout;
        } else {
            mDataTimeout = mAckTimeout;
        }
        if (needWaitDataTimeout) {
            if (mWaitDataTimeoutTimer != null) {
                mWaitDataTimeoutTimer.cancel();
                mWaitDataTimeoutTimer = null;
            }

            mWaitDataTimeoutTimer = new Timer();
            mWaitDataTimeoutTimer.schedule(new WaitDataTimeoutTask(), mDataTimeout);
        }

        commdata = new CommData((byte) 68, data);

        exchangeData(commdata);
        // The lock is released before blocking, so mSendingLock is not held while this thread
        // waits.
        mDownloadSendCondVar.close();
        mSendingLock.unlock();
        BluetoothLog.w("BluetoothCommManager", "mDownloadSendCondVar block");
        mDownloadSendCondVar.block();
        BluetoothLog.e("BluetoothCommManager", "mDownloadSendCondVar block and close...");
        return 0;

    }

    /**
     * 有控制流打包，并发送
     *
     * @param commdata 通讯单元
     * @return int 0 (打包失败时异步通知下装错误)
     */
    private int exchangeData(CommData commdata) {
        try {
            CommFrame commframe = frameUtil.PackBluetoothFrame(commdata);
            mExchangeThread.write(commframe.toByteArray());
            return 0;
        } catch (NullPointerException e) {
            BluetoothLog.e("BluetoothCommManager", "exchangeData(CommData commdata)--NullPointerException");
            // After 200 ms this wakes any downloadSendData waiter, allows sending again and
            // reports error -100 to the download callback.
            new Thread() {
                @Override
                public void run() {
                    try {
                        sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mDownloadSendCondVar.open();
                    mCanSendFlag = true;
                    if (dlCallback != null) {
                        dlCallback.onDownloadError(-100);
                    }
                }
            }.start();
            return 0;
        }
    }

    /**
     * Function: cancel echange data
     * Name: cancelExchange
     *
     * @return int 0   成功
     * -2  连接未打开
     * -3  正在取消，不能再次取消
     * -4  正在下装
     */
    @Override
    public int cancelExchange() {
        mSendingLock.lock();
        BluetoothLog.d("BluetoothCommManager", "begin cancel exhangeData");
        if (!mOpenState) {
            BluetoothLog.e("BluetoothCommManager", "exhangeData Device is not open");
            mSendingLock.unlock();
            return -2;
        }
        if (downloadFlag) {
            BluetoothLog.e("BluetoothCommManager", "cancelExchange: is downloading state,you cann't do anything ");
            mSendingLock.unlock();
            return -4;
        }

        if (getDeviceState() == 5) {
            BluetoothLog.e("BluetoothCommManager", "canceling ,can't cancel exchange again");
            mSendingLock.unlock();
            return -3;
        }
        if (isExchanging) {
            isExchanging = false;
        }
        setDeviceState(5);
        mSendingState = true;
        mCancelCount = 0;
        mAckTimeout = 1000;
        if (mWaitAckTimeoutTimer != null) {
            mWaitAckTimeoutTimer.cancel();
            mWaitAckTimeoutTimer = null;
        }
        // The ack timer is rearmed with a fixed 1000 ms. WaitAckTimeoutTask posts only in device
        // state 3, so it does nothing while the state is still 5.
        mWaitAckTimeoutTimer = new Timer();
        mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);

        // The cancel frame is sent with a null payload.
        CommData cancelData = new CommData((byte) 67, null);
        exchangeData(cancelData);
        BluetoothLog.d("BluetoothCommManager", "cancel exhangeData end");
        mSendingLock.unlock();
        return 0;
    }

}
