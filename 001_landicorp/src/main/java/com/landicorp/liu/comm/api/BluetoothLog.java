/*
 * Wraps android.util.Log behind one static switch, and each method logs at its level only while
 * sLogOn is true. While logging is off, a call costs one volatile read.
 */
package com.landicorp.liu.comm.api;

import android.util.Log;

/**
 * Log facade of the Bluetooth link and the download; off until setBluetoothLog(true).
 */
public class BluetoothLog {

    /**
     * Volatile, so a change made on any thread is seen by the other threads at their next log
     * call.
     */
    private static volatile boolean sLogOn = false;

    private BluetoothLog() {}

    public static void setBluetoothLog(boolean on) {
        sLogOn = on;
    }

    public static void d(String tag, String msg) {
        if (sLogOn) {
            Log.d(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (sLogOn) {
            Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (sLogOn) {
            Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable t) {
        if (sLogOn) {
            Log.e(tag, msg, t);
        }
    }
}
