/*
 * Small logging helpers: a prefix naming the calling method and line, and a hex dump that hands
 * off to StringUtil.
 */
package com.landicorp.util;

public class Util {

    private Util() {}

    /**
     * Log-line prefix naming the calling method and line, e.g. "[downLoad:120] ".
     */
    public static String getMethodLine() {
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        // 0 is getStackTrace, 1 is this method, 2 is the caller.
        if (trace.length < 3) {
            // A trace too short to hold a caller yields an empty prefix instead of throwing.
            return "";
        }
        // Index 2 is fixed, so if this method is reached through another helper, the prefix names
        // that helper rather than its caller.
        StackTraceElement caller = trace[2];
        return "[" + caller.getMethodName() + ":" + caller.getLineNumber() + "] ";
    }

    public static String byte2string(byte[] data, boolean withSeparator) {
        return StringUtil.byte2HexStr(data, withSeparator);
    }
}
