/*
 * Holds one BluetoothCommParam and loads or saves it through a loader bound to the "bluetooth"
 * tag. load and save are synchronized on the instance. getBluetoothCommParam returns the held
 * object itself, which is null after a failed load.
 */
package com.landicorp.liu.comm.api;

/**
 * The Bluetooth link settings as saved to and loaded from a file, under the "bluetooth" tag.
 */
public class CommParameter {

    private static final String STR_COMM_BLUETOOTH_NAME = "bluetooth";
    private BluetoothCommParam mBluetoothCommParam = new BluetoothCommParam();
    private CommParamLoader<BluetoothCommParam> mCommParamLoader = new CommParamLoader<BluetoothCommParam>(STR_COMM_BLUETOOTH_NAME);

    public CommParameter() {
    }

    public CommParameter(BluetoothCommParam bcp) {
        mBluetoothCommParam = bcp.clone();
    }

    public BluetoothCommParam getBluetoothCommParam() {
        return mBluetoothCommParam;
    }

    /**
     * A failed load leaves the settings null, as the caller then falls back to its own.
     */
    public synchronized boolean load(String path) {
        mBluetoothCommParam = mCommParamLoader.LoadFromFileSystem(path);
        return mBluetoothCommParam != null;
    }

    public synchronized boolean save(String path) {
        // After a failed load there is nothing to write, so save reports false and never touches
        // the file.
        if (mBluetoothCommParam == null)
            return false;
        return mCommParamLoader.SaveToFileSystem(path, mBluetoothCommParam);
    }
}
