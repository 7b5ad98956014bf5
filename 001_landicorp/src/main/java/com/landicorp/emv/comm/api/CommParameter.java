/*
 * Holds the audio-jack and Bluetooth link settings for one connection. The audio settings can also
 * be read from a resource or a file path, or written back, through a CommParamLoader. Both
 * parameter objects start as fresh defaults. The type-specific constructor replaces only the
 * chosen one with a clone of the supplied object, while the copy constructor shares the other
 * instance's objects. Load, save, clone and toString synchronize on the instance; the getters do
 * not.
 */
package com.landicorp.emv.comm.api;

import com.landicorp.liu.comm.api.BluetoothCommParam;
import com.landicorp.robert.comm.setting.AudioCommParam;
import com.landicorp.robert.comm.setting.CommParamLoader;

public class CommParameter implements Cloneable {
    public enum CommParamType {
        TYPE_AUDIOJACK,
        TYPE_BLUETOOTH
    }

    private static final String STR_COMM_AUDIOJACK_NAME = "audio";
    private AudioCommParam mAudioCommParam = new AudioCommParam();
    private BluetoothCommParam mBluetoothCommParam = new BluetoothCommParam();
    /**
     * Used by load and save; loadInternalConfig builds its own loader on each call. clone copies
     * this reference, so clones share one loader.
     */
    private CommParamLoader<AudioCommParam> mCommParamLoader = new CommParamLoader<AudioCommParam>(STR_COMM_AUDIOJACK_NAME);
    private CommParamType mCommParamType = null;

    public AudioCommParam getAudioCommParam() {
        return mAudioCommParam;
    }

    public BluetoothCommParam getBluetoothCommParam() {
        return mBluetoothCommParam;
    }

    /**
     * A null type throws NullPointerException at the switch rather than returning null.
     */
    public Object getCommParam(CommParamType commParamType) {
        switch (commParamType) {
            case TYPE_AUDIOJACK:
                return mAudioCommParam;
            case TYPE_BLUETOOTH:
                return mBluetoothCommParam;
            default:
                return null;
        }
    }

    public CommParameter() {
    }

    /**
     * Copies references, not clones, so both instances read and change the same parameter objects.
     * The loader is not copied; this instance keeps its own.
     */
    public CommParameter(CommParameter cp) {
        mAudioCommParam = cp.mAudioCommParam;
        mBluetoothCommParam = cp.mBluetoothCommParam;
        mCommParamType = cp.mCommParamType;
    }

    /**
     * The object must match the type or the cast throws ClassCastException. The parameter that is
     * not selected keeps its default.
     */
    public CommParameter(Object object, CommParamType commParamType) {
        mCommParamType = commParamType;
        switch (mCommParamType) {
            case TYPE_AUDIOJACK:
                mAudioCommParam = ((AudioCommParam) object).clone();
                break;
            case TYPE_BLUETOOTH:
                mBluetoothCommParam = ((BluetoothCommParam) object).clone();
                break;
            default:
                break;
        }
    }

    @Override
    public synchronized String toString() {
        // Only the audio settings are rendered; a null audio field yields an empty string.
        String strParam = "";
        if (mAudioCommParam != null)
            strParam += mAudioCommParam.toString();
        return strParam;
    }

    @Override
    public synchronized CommParameter clone() {
        CommParameter cp = null;
        try {
            // super.clone copies the type and loader references. The two parameter objects are
            // then replaced by their own clones, so edits to the copy do not reach this instance.
            cp = (CommParameter) super.clone();
            if (mAudioCommParam != null)
                cp.mAudioCommParam = this.mAudioCommParam.clone();
            else
                cp.mAudioCommParam = null;

            if (mBluetoothCommParam != null)
                cp.mBluetoothCommParam = this.mBluetoothCommParam.clone();
            else
                cp.mBluetoothCommParam = null;

        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
        return cp;
    }

    public synchronized boolean loadInternalConfig(String internalResId, CommParamType commParamType) {
        if (CommParamType.TYPE_AUDIOJACK == commParamType){
            // The result replaces the current audio settings even when it is null, after which
            // save returns false until a later load succeeds.
            mAudioCommParam = new CommParamLoader<AudioCommParam>(STR_COMM_AUDIOJACK_NAME).LoadFromResource(internalResId);
            if (null != mAudioCommParam)
                return true;
            else
                return false;
        }
        else
            throw new UnsupportedOperationException("TYPE_BLUETOOTH not support this config load method.");
    }

    public synchronized boolean load(String path) {
        // A failed load leaves the audio field null instead of keeping the old value.
        mAudioCommParam = mCommParamLoader.LoadFromFileSystem(path);
        if (mAudioCommParam != null)
            return true;
        else
            return false;
    }

    public synchronized boolean save(String path) {
        if (mAudioCommParam == null)
            return false;
        return mCommParamLoader.SaveToFileSystem(path, mAudioCommParam);
    }
}
