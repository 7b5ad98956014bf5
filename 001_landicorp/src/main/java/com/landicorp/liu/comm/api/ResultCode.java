/*
 * Pairs an int code with a text. The constructor takes both, setCode changes only the code, and
 * autoDespriction replaces the text from a fixed table keyed by the code it is passed.
 */
package com.landicorp.liu.comm.api;

/**
 * An error code of the Bluetooth link with the text reported with it through onError.
 */
public class ResultCode {

    private int code;
    private String despriction;

    public ResultCode(int code, String despriction) {
        this.code = code;
        this.despriction = despriction;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public String getCodeDespriction() {
        return despriction;
    }

    /**
     * Sets the text that goes with the code, for the codes the link reports; any other code
     * keeps the text given before.
     */
    public void autoDespriction(int code) {
        // Only codes 5, 7, 8, 11 to 14 and 20 have texts; for example, autoDespriction(14) sets
        // "Wait data timeout.". The code field is not changed here, so setCode has to be called on
        // its own.
        switch (code) {
            case 5:
                despriction = "Wait ACK timeout.";
                break;
            case 7:
                despriction = "Frame format error.";
                break;
            case 8:
                despriction = "Unknown Error, call closeResource and open device again.";
                break;
            case 11:
                despriction = "Recving StateExchage state error,prompt send command again.";
                break;
            case 12:
                despriction = "Cancel success.";
                break;
            case 13:
                despriction = "Cancel failed.";
                break;
            case 14:
                despriction = "Wait data timeout.";
                break;
            case 20:
                despriction = "Bluetooth channel disconnected";
                break;
            default:
                break;
        }
    }
}
