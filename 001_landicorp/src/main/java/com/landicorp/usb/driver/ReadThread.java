/*
 * Runs a receive loop on its own thread. Each pass queues one asynchronous read on the bulk-in
 * endpoint, blocks in requestWait until a request on the connection completes, and forwards the
 * received bytes to the ParserThread's handler as message 105. The constructor binds the
 * UsbRequest to the connection and endpoint, and run() owns the loop. cancel(), called from
 * another thread, stops the loop by clearing running and cancelling the pending request so that
 * requestWait returns. The parser flags and timer tasks share mParser and mInParser with code that
 * calls the setters.
 */
package com.landicorp.usb.driver;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;
import android.os.Message;
import android.util.Log;

import com.landicorp.usb.parser.ParserThread;

import java.nio.ByteBuffer;
import java.util.TimerTask;

/**
 * 该线程从 USB 读取数据，并以消息形式发送给
 * parser 线程(ParserHandler)，进行对每一帧 USB 的帧解析
 **/
public class ReadThread extends Thread {

    private static final String TAG = "UsbManager_ReadThread";

    @Override
    public void run() {
        running = true;
        // One buffer is reused on every pass, and clear() at the top of the loop resets its
        // position before each new read is queued.
        ByteBuffer m_bufRead = ByteBuffer.allocate(96);
        Log.d(TAG, "ReadThread start ...");
        while (running) {
            m_bufRead.clear();
            if (null != readUsbRequest) {
                UsbRequest req = readUsbRequest;
                // At most 64 bytes are queued per read, which is one USB report.
                boolean ret = req.queue(m_bufRead, 64);
                if (!ret) {
                    Log.e(TAG, "queue failed");
                    return;
                }
            }
            // requestWait returns whichever request on the connection finished first, so the
            // endpoint comparison below keeps only completions of this read.
            UsbRequest request = connection.requestWait();
            if(request == null || readUsbRequest == null){
                Log.e(TAG, "request is null");
                return;
            }
            if (request.getEndpoint() == readUsbRequest.getEndpoint()) {
                Log.d(TAG, "is right UsbRequest");

                // The received byte count is taken from the buffer position after completion, so
                // the buffer must not be read or repositioned between queue and this line.
                int len = m_bufRead.position();
                Log.d(TAG, "len = " + len);
                if (len > 0) {
                    Log.d(TAG, "receive " + len + " bytes data, deal it");
                    // The bytes are copied into a fresh array because the shared buffer is cleared
                    // and refilled on the next pass while the parser thread may still hold the
                    // message.
                    byte[] dst = new byte[len];
                    byte[] src = m_bufRead.array();
                    System.arraycopy(src, 0, dst, 0, len);

                    // 105: 交给 parser 线程解析
                    mParserThread.getHandler().obtainMessage(105, len, -1, dst).sendToTarget();
                }
            }
        }

        Log.d(TAG, "ReadThread exit ...");
        if (readUsbRequest != null) {
            readUsbRequest.close();
        }
    }

    public void cancel() {
        Log.d(TAG, "ReadThread-cancel");
        running = false;
        // Cancelling the queued request unblocks requestWait in run(), so the loop can observe
        // that running is false.
        readUsbRequest.cancel();
    }

    public void setParserFlag(boolean bParser) {
        this.mParser = bParser;
    }

    public void setInParserFlag(boolean bParser) {
        this.mInParser = bParser;
    }

    private class TimeoutTask extends TimerTask {
        @Override
        public void run() {
            mParser = true;
        }
    }

    private class NoDataTimeoutTask extends TimerTask {
        @Override
        public void run() {
            // This acts only while mInParser is set by setInParserFlag; it then sets mParser and
            // tells the parser handler with message 107.
            if (mInParser) {
                mParser = true;

                // 107: 通知 parser 线程丢包
                Message msgLostPack = Message.obtain(mParserThread.getHandler(), 107);
                msgLostPack.sendToTarget();
            }
        }
    }

    UsbRequest readUsbRequest = null;
    UsbDeviceConnection connection = null;
    boolean running = false;

    public ReadThread(UsbDeviceConnection con, UsbEndpoint epBulkRead, ParserThread pt) {
        Log.d(TAG, "ReadThread create");
        readUsbRequest = new UsbRequest();
        readUsbRequest.initialize(con, epBulkRead);
        this.connection = con;
        this.mParserThread = pt;
    }

    ParserThread mParserThread = null;
    boolean mParser = true;
    boolean mInParser = false;

}
