/*
 * Process-wide debug logger whose level bit mask decides where each call goes: text to a file,
 * text to the Android console, or binary buffers to a file. shareInstance lazily creates the
 * single instance with a per-device default folder. The level and folder are read and written
 * under the instance lock, and file writing is delegated to LogUtil.
 */
package com.landicorp.util;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.Date;

public class Logger implements ICommDebug {

    // debug level bits: 1 = text log to file, 2 = text log to console, 4 = binary data to file
    private int mCDL = 0;
    private File mOutputDir = null;

    /**
     * The default folder is named after the device manufacturer and model and is created through
     * LogUtil.mkdirs.
     */
    private Logger() {
        String folderName = "CommDebug" + "_" + Build.MANUFACTURER + "_"
                + Build.MODEL;
        File diretory = Environment.getExternalStorageDirectory();
        mOutputDir = new File(diretory.getPath() + File.separator + folderName);
        LogUtil.mkdirs(mOutputDir);
    }

    @Override
    public synchronized boolean setDebugLevel(int param) {
        mCDL = param;
        return true;
    }

    @Override
    public synchronized int getCurrentDebugLevel() {
        return mCDL;
    }

    @Override
    public synchronized boolean setDebugOutputDir(String path) {
        File folder = new File(path);
        // The folder is replaced only if it exists as a directory or can be created; otherwise the
        // old folder is kept and false is returned.
        if (LogUtil.mkdirs(folder)) {
            mOutputDir = folder;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String getCurrentDebugOutputDir() {
        return mOutputDir.getAbsolutePath();
    }

    private static Logger mInstanceLogger = null;

    public static Logger shareInstance() {
        if (mInstanceLogger == null) {
            mInstanceLogger = new Logger();
        }

        return mInstanceLogger;
    }

    public void writeLog(String string) {
        // The default key is also the file name, and because it starts with 'S' it logs at debug
        // level on the console.
        writeLog("StrDebugLog.txt", string);
    }

    public synchronized void writeLog(String key, String string) {
        Date cur = new Date();
        String folderName = cur.toLocaleString();
        if ((mCDL & 1) != 0) {
            // key is passed as the file name and the timestamp as LogUtil's key, so each line
            // reads "[timestamp] : text" inside a file named after key.
            LogUtil.writeLog(mOutputDir.getAbsolutePath(), key, folderName, string);
        }
        if ((mCDL & 2) != 0) {
            if (key == null || key.length() == 0) {
                Log.d(folderName, string);
                return;
            }
            // the first letter of the key selects the console log level
            switch (key.getBytes()[0]) {
                // The first character of key selects Log.i, Log.e or Log.w, ignoring case; "Error"
                // logs as an error, and any other first letter logs as debug.
                case 'i':
                case 'I': {
                    Log.i(key, string);
                    break;
                }
                case 'e':
                case 'E': {
                    Log.e(key, string);
                    break;
                }
                case 'w':
                case 'W': {
                    Log.w(key, string);
                    break;
                }
                default: {
                    Log.d(key, string);
                    break;
                }
            }
        }
    }

    public void writeLog(byte[] data) {
        writeLog("AudioLog.pcm", data);
    }

    public void writeLog(String key, short[] data) {
        writeLog(key, data, true);
    }

    public void writeLog(String key, byte[] data) {
        // isNewFile defaults to true, which LogUtil passes on as the append flag, so repeated
        // calls add to the same file.
        writeLog(key, data, true);
    }

    public synchronized void writeLog(String key, short[] data, boolean isNewFile) {
        if ((mCDL & 4) != 0) {
            LogUtil.writeLog(mOutputDir.getAbsolutePath(), key, data, isNewFile);
        }
    }

    public synchronized void writeLog(String key, byte[] data, boolean isNewFile) {
        if ((mCDL & 4) != 0) {
            LogUtil.writeLog(mOutputDir.getAbsolutePath(), key, data, isNewFile);
        }
    }
}
