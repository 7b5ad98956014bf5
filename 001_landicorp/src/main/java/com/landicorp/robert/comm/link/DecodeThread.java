/*
 * Runs a loop that pulls recorded PCM blocks from a RecordThread, feeds them to the settings'
 * Decode object and queues each decoded byte array for readers of GetDataFromDecodeQueue. start
 * creates the recorder once as a daemon and starts it before this thread. run resets state, loops
 * until StopThread sets bExit, and on exit or exception stops the recorder and clears the queue.
 * Decoding and Reset both lock the decode object, so a reset from another thread cannot
 * reinitialise it mid-decode.
 */
package com.landicorp.robert.comm.link;

import com.landicorp.robert.comm.decode.Decode;
import com.landicorp.robert.comm.setting.CSetting;
import com.landicorp.usb.parser.SyncQueue;
import com.landicorp.util.LogFile;
import com.landicorp.util.Logger;
import com.landicorp.util.StringUtil;

import java.util.LinkedList;
import java.util.Queue;

@SuppressWarnings("unused")
public class DecodeThread extends Thread {

    private RecordThread recordThread = null;

    private boolean bExit = false;
    private SyncQueue<byte[]> decodeQueue = new SyncQueue<byte[]>();
    private CSetting setting;
    private Decode decode = null;

    //for DEBUG
    private Queue<short[]> debugQueue = new LinkedList<short[]>();             //for DEBUG

    private static final String LOG_FILENAME = "I-DecodeThread.txt";

    public DecodeThread(CSetting setting) {
        super();
        this.setting = setting;
        this.decode = setting.getDecode();
    }

    public byte[] GetDataFromDecodeQueue() {
        return decodeQueue.decrease();
    }

    /**
     * The Long is unboxed, so a null argument throws NullPointerException.
     */
    public byte[] GetDataFromDecodeQueue(Long waitForMilliSecond) {
        return decodeQueue.decrease(waitForMilliSecond.longValue());
    }

    public void Reset() {
        if (null != recordThread) recordThread.reset();
        if (null != decodeQueue) decodeQueue.clear();
        if (null != decode) {
            synchronized (decode) {
                decode.InitDecoder(this.setting);
            }
        }
    }

    /**
     * The recorder, queue and decoder are reset only when the recorder reports a successful
     * suspend; without a recorder this returns false.
     */
    public boolean SuspendDecode() {
        if (null != recordThread) {
            if (recordThread.SuspendRecord()) {
                Reset();
                return true;
            }
        }
        return false;
    }

    public boolean ResumeDecode() {
        if (null != recordThread) {
            return recordThread.ResumeRecord();
        }
        return false;
    }

    public void StopThread() {
        if (null != recordThread) recordThread.StopThread();
        bExit = true;

        // Wakes this thread if it is blocked in an interruptible wait, so the loop can see bExit.
        interrupt();            // 中断
    }

    private void init() {
        Reset();
    }

    private void release() {

        if (null != recordThread) recordThread.StopThread();
        if (null != decodeQueue) decodeQueue.clear();
    }

    @Override
    public synchronized void start() {
        bExit = false;
        if (null == recordThread) {
            recordThread = new RecordThread(setting);
            recordThread.setDaemon(true);
        }

        // The recorder starts before the decode loop, so audio is already being queued when run
        // begins.
        recordThread.start();

        super.start();
    }

    @Override
    public void run() {
        synchronized (this) {
            super.run();

            int resultDataCount = 0;
            byte[] byteStream = null;
            short[] st = null;
            try {
                init();

                while (!bExit) {
                    st = recordThread.GetDataFromRecordQueue();
                    if (null == st) continue;

                    Logger.shareInstance().writeLog("DecodeThread_RecordFile.pcm",
                            StringUtil.shortArrayToByteArray(st));

                    synchronized (decode) {
                        resultDataCount = decode.DecodeDataStream(st);

                        // A positive count means results are ready; they are drained until
                        // GetDecodeResult returns null, so one block can add several queue
                        // entries.
                        if (resultDataCount > 0) {
                            byteStream = null;
                            while (null != (byteStream = decode.GetDecodeResult())) {
                                decodeQueue.increase(byteStream);
                                Logger.shareInstance().writeLog(LOG_FILENAME,
                                        "Decode complete,length:" + byteStream.length);
                                Logger.shareInstance().writeLog(
                                        LOG_FILENAME,
                                        "Decode Stream:"
                                                + StringUtil.byte2HexStr(byteStream, true));

                                // The debug queue is written to a file named with the suffix and
                                // emptied when debug bits 2 or 4 are set, and otherwise only
                                // emptied.
                                writeDebugRecordFile(debugQueue, "SUCCESS");
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                release();
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }


  /* *****************************************************************
    * 以下函数用于DEBUG模式
	* *****************************************************************
	*/

    protected void cacheDebugRecordData(short[] data) {
        // debug levels 2 and 4 keep the recorded audio
        if (0 != (Logger.shareInstance().getCurrentDebugLevel() & 6)) {
            // Blocks pile up without limit while the debug bits stay set.
            debugQueue.offer(data);
        } else debugQueue.clear();
    }

    protected void writeDebugRecordFile(Queue<short[]> recordQueue, String suffix) {
        // Without those bits it empties debugQueue, not the queue passed in, and writes nothing.
        // Otherwise every queued block is appended in order to one file named with the suffix and
        // the current time in milliseconds.
        if (0 == (Logger.shareInstance().getCurrentDebugLevel() & 6)) {
            debugQueue.clear();
            return;
        }

        String fileName = "DecodeThread_RecordFile_" + suffix + "_" + System.currentTimeMillis() + ".pcm";
        short[] data = null;

        while (recordQueue.size() > 0) {
            data = recordQueue.poll();
            LogFile.writeLog(fileName, StringUtil.shortArrayToByteArray(data));
        }
    }
}
