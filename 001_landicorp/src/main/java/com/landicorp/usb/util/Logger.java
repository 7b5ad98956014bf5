package com.landicorp.usb.util;

import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Logger with one cached instance per tag. Messages at or above the global level are formatted and
 * passed to the shared handler.
 */
public class Logger {
    public static final int LEVEL_VERBOSE = 0;
    public static final int LEVEL_DEBUG = 1;
    public static final int LEVEL_INFO = 2;
    public static final int LEVEL_WARN = 3;
    public static final int LEVEL_ERROR = 4;
    public static final int LEVEL_FATAL = 5;
    /**
     * LEVEL_CLOSE is above every level used for output, so setting it suppresses all logging.
     */
    public static final int LEVEL_CLOSE = 10;

    private static final String TAG_LOGGER = "[Logger]";

    /**
     * Volatile, so a level set on one thread is seen by loggers running on other threads.
     */
    private static volatile int sLogLevel = LEVEL_VERBOSE;

    /**
     * The default handler maps levels 0 to 5 onto android.util.Log. Any other level is dropped.
     */
    private static LoggerHandler sLoggerHandler = new LoggerHandler() {
        @Override
        public void onOutput(int level, String tag, String msg, Throwable tr) {
            if (tr != null) {
                switch (level) {
                    case LEVEL_VERBOSE: {
                        Log.v(tag, msg, tr);
                        break;
                    }
                    case LEVEL_DEBUG: {
                        Log.d(tag, msg, tr);
                        break;
                    }
                    case LEVEL_INFO: {
                        Log.i(tag, msg, tr);
                        break;
                    }
                    case LEVEL_WARN: {
                        Log.w(tag, msg, tr);
                        break;
                    }
                    case LEVEL_ERROR: {
                        Log.e(tag, msg, tr);
                        break;
                    }
                    case LEVEL_FATAL: {
                        Log.wtf(tag, msg, tr);
                        break;
                    }
                    default:
                        break;
                }
            } else {
                switch (level) {
                    case LEVEL_VERBOSE: {
                        Log.v(tag, msg);
                        break;
                    }
                    case LEVEL_DEBUG: {
                        Log.d(tag, msg);
                        break;
                    }
                    case LEVEL_INFO: {
                        Log.i(tag, msg);
                        break;
                    }
                    case LEVEL_WARN: {
                        Log.w(tag, msg);
                        break;
                    }
                    case LEVEL_ERROR: {
                        Log.e(tag, msg);
                        break;
                    }
                    case LEVEL_FATAL: {
                        Log.wtf(tag, msg);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Accessed only while holding its own monitor in getLogger.
     */
    private static Map<String, Logger> LOGGER_CACHE = new HashMap<>();

    private String tagName;

    private Logger(String tagName) {
        // A null or empty tag falls back to "[Logger]". The cache still keys on the original
        // argument, so null and "" get separate instances that share this tag.
        this.tagName = safeGetName(tagName);
    }

    private static String safeGetName(String tagName) {
        return TextUtils.isEmpty(tagName) ? TAG_LOGGER : tagName;
    }

    /**
     * get logger instance by tag
     *
     * @param tagName tag name
     */
    public static Logger getLogger(String tagName) {
        // Holding the lock makes the check and the insert atomic, so each tag maps to exactly one
        // instance.
        synchronized (LOGGER_CACHE) {
            if (LOGGER_CACHE.containsKey(tagName)) {
                return LOGGER_CACHE.get(tagName);
            }

            Logger logger = new Logger(tagName);
            LOGGER_CACHE.put(tagName, logger);
            return logger;
        }
    }

    /**
     * get logger instance by a class' name
     *
     * @param clazz class
     */
    public static Logger getLogger(Class<?> clazz) {
        // Uses the simple name, so classes with the same simple name in different packages share
        // one logger.
        return getLogger(clazz.getSimpleName());
    }

    /**
     * set log level
     *
     * @param level log level
     */
    public static void setLogLevel(int level) {
        // Negative levels are ignored and the current level is kept.
        if (level >= 0) {
            sLogLevel = level;
        }
    }


    /**
     * set log handler
     *
     * @param handler log handler
     */
    public static void setLoggerHandler(LoggerHandler handler) {
        // Null is ignored, so sLoggerHandler is never null.
        if (handler != null) {
            sLoggerHandler = handler;
        }
    }

    /**
     * detail log
     *
     * @param msg  msg
     * @param args args
     */
    public void detail(String msg, Object... args) {
        output(LEVEL_VERBOSE, tagName, null, msg, args);
    }

    /**
     * detail log with exception
     *
     * @param tr   exception
     * @param msg  msg
     * @param args args
     */
    public void detail(Throwable tr, String msg, Object... args) {
        output(LEVEL_VERBOSE, tagName, tr, msg, args);
    }

    /**
     * debug log
     *
     * @param msg  msg
     * @param args args
     */
    public void debug(String msg, Object... args) {
        output(LEVEL_DEBUG, tagName, null, msg, args);
    }

    /**
     * debug log with exception
     *
     * @param tr   exception
     * @param msg  msg
     * @param args args
     */
    public void debug(Throwable tr, String msg, Object... args) {
        output(LEVEL_DEBUG, tagName, tr, msg, args);
    }

    /**
     * info log
     *
     * @param msg  msg
     * @param args args
     */
    public void info(String msg, Object... args) {
        output(LEVEL_INFO, tagName, null, msg, args);
    }

    /**
     * info log with exception
     *
     * @param tr   exception
     * @param msg  msg
     * @param args args
     */
    public void info(Throwable tr, String msg, Object... args) {
        output(LEVEL_INFO, tagName, tr, msg, args);
    }

    /**
     * warn log
     *
     * @param msg  msg
     * @param args args
     */
    public void warn(String msg, Object... args) {
        output(LEVEL_WARN, tagName, null, msg, args);
    }

    /**
     * warn log with exception
     *
     * @param tr   exception
     * @param msg  msg
     * @param args args
     */
    public void warn(Throwable tr, String msg, Object... args) {
        output(LEVEL_WARN, tagName, tr, msg, args);
    }

    /**
     * error log
     *
     * @param msg  msg
     * @param args args
     */
    public void error(String msg, Object... args) {
        output(LEVEL_ERROR, tagName, null, msg, args);
    }

    /**
     * error log with exception
     *
     * @param tr   exception
     * @param msg  msg
     * @param args args
     */
    public void error(Throwable tr, String msg, Object... args) {
        output(LEVEL_ERROR, tagName, tr, msg, args);
    }

    /**
     * fatal log
     *
     * @param msg  msg
     * @param args args
     */
    public void wtf(String msg, Object... args) {
        output(LEVEL_FATAL, tagName, null, msg, args);
    }

    /**
     * fatal log with exception
     *
     * @param tr   exception
     * @param msg  msg
     * @param args args
     */
    public void wtf(Throwable tr, String msg, Object... args) {
        output(LEVEL_FATAL, tagName, tr, msg, args);
    }

    private static void output(int level, String tag, Throwable tr, String msg, Object... args) {
        // The level is checked before formatting, so suppressed calls never run String.format.
        if (level >= sLogLevel) {
            String message = buildMessage(msg, args);
            sLoggerHandler.onOutput(level, tag, message, tr);
        }
    }

    private static String buildMessage(String message, Object... args) {
        // Without args the message passes through unformatted, so a literal '%' is printed as is.
        // With args the message is a format string, and a mismatch throws from String.format.
        return (args == null || args.length == 0) ? message : String.format(message, args);
    }

    /**
     * Receives the already formatted message. tr may be null.
     */
    public interface LoggerHandler {
        public void onOutput(int level, String tag, String msg, Throwable tr);
    }
}
