/*
 * Takes log lines at three levels, debug, info and error, each given as a tag and a message.
 */
package com.valnetia.roamreaderunifiedapi;

/**
 * A logger the app sets with RoamReaderUnifiedAPI.setCustomLogger; LogUtils hands it every line it
 * logs, by level.
 */
public interface LoggerInterface {
    void debug(String tag, String message);

    void info(String tag, String message);

    void error(String tag, String message);
}
