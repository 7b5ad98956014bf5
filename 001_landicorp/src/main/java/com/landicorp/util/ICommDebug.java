/*
 * Lets a caller choose which kinds of debug output are produced and which directory file output
 * goes to, and read both settings back.
 */
package com.landicorp.util;

/**
 * Debug output control; Logger implements it.
 */
public interface ICommDebug {
    // bits: 1 = text to file, 2 = text to the Android log, 4 = binary data to file
    boolean setDebugLevel(int level);

    int getCurrentDebugLevel();

    boolean setDebugOutputDir(String path);

    String getCurrentDebugOutputDir();
}
