/*
 * Download listener: progress as current of total, then either completion or an error code.
 */
package com.landicorp.emv.comm.api;

/**
 * Results of a file download. The error codes are download.DOWNLOAD_ERROR_*.
 */
public interface DownloadCallback {
    // current counts from 1 up to total.
    void onDownloadProgress(int current, int total);

    void onDownloadComplete();

    void onDownloadError(int code);
}
