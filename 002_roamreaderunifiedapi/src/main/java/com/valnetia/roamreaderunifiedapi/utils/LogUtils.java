/*
 * Routes the SDK's log lines through one private log method. It drops everything in production
 * mode and appends "tag: message" lines to the file at loggingFilePath while file writing is on.
 * Only then, and only if logging is enabled, does it print to the Android log and pass the line to
 * the custom logger. All settings are static volatile fields, so a change made on any thread is
 * seen by every later call. File appends share one class-wide lock.
 */
package com.valnetia.roamreaderunifiedapi.utils;

import android.util.Log;

import com.valnetia.roamreaderunifiedapi.LoggerInterface;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Logging of the SDK. Lines go to the Android log and to the app's custom logger while logging is
 * enabled, and to the reader log file while a log capture writes to it. Production mode turns all
 * of it off. logToReaderLogFile appends the reader's own logs to that file.
 */
public class LogUtils {
    private static final String TAG = "LogUtils";

    private static volatile boolean enabled = false;
    private static volatile boolean productionMode = false;
    private static volatile boolean writingLogsToFile = false;
    private static volatile LoggerInterface logger = null;
    private static volatile String loggingFilePath = null;

    private LogUtils() {
    }

    public static boolean isEnabled() {
        // Production mode wins: enabled true with productionMode true still gives false.
        return enabled && !productionMode;
    }

    public static void enableLogging(boolean enable) {
        enabled = enable;
    }

    public static void setProductionMode(boolean production) {
        productionMode = production;
    }

    public static boolean isProductionMode() {
        return productionMode;
    }

    public static void setLogger(LoggerInterface customLogger) {
        logger = customLogger;
    }

    public static void enableWritingLogsToFile(boolean enable) {
        writingLogsToFile = enable;
    }

    public static void setLoggingFilePath(String path) {
        loggingFilePath = path;
    }

    public static void write(String tag, String message) {
        log(Log.DEBUG, tag, message);
    }

    public static void write(String tag, Throwable throwable) {
        log(Log.DEBUG, tag, Log.getStackTraceString(throwable));
    }

    public static void writeInfo(String tag, String message) {
        log(Log.INFO, tag, message);
    }

    public static void writeError(String tag, String message) {
        log(Log.ERROR, tag, message);
    }

    /**
     * Appends the logs read from the reader to the reader log file, if a path is set.
     */
    public static void logToReaderLogFile(String deviceLogs) {
        // Goes straight to appendToFile, so it ignores productionMode and writingLogsToFile and
        // writes whenever a path is set.
        appendToFile(deviceLogs);
    }

    private static void log(int level, String tag, String message) {
        if (productionMode) return;
        if (writingLogsToFile) {
            // Comes before the enabled check, so the file still gets lines while logging is
            // disabled.
            appendToFile(tag + ": " + message + "\n");
        }
        if (!enabled) return;
        Log.println(level, tag, String.valueOf(message));
        // Reads the volatile field once, so a setLogger(null) from another thread between the
        // check and the call cannot cause a NullPointerException.
        LoggerInterface customLogger = logger;
        if (customLogger != null) {
            if (level == Log.ERROR) {
                customLogger.error(tag, message);
            } else if (level == Log.INFO) {
                customLogger.info(tag, message);
            } else {
                customLogger.debug(tag, message);
            }
        }
    }

    private static synchronized void appendToFile(String text) {
        String path = loggingFilePath;
        if (path == null) return;
        // The file is opened in append mode and closed on each call, and the lock keeps lines from
        // concurrent callers from interleaving.
        try (Writer writer = new FileWriter(path, true)) {
            writer.write(text);
        } catch (IOException e) {
            // Uses Log.e directly rather than log(), which with file writing on would try to
            // append to the same failing file again.
            if (enabled && !productionMode) Log.e(TAG, "Cannot write " + path, e);
        }
    }
}
