/*
 * Listener for one exchangeData call, with one method for each stage and each outcome; errors
 * carry a numeric code and its text.
 */
package com.landicorp.emv.comm.api;

/**
 * Asynchronous results of exchangeData.
 */
public interface CommunicationCallBack {
    // The request has gone out.
    void onSendOK();

    // Intermediate or unsolicited data before the response.
    void onProgress(byte[] data);

    // The response of the exchange.
    void onReceive(byte[] data);

    void onTimeout();

    void onError(int code, String msg);
}
