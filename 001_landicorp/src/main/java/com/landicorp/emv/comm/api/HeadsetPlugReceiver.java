/*
 * Tracks whether a headset with a microphone is plugged in, from headset-plug broadcasts delivered
 * to onReceive, and tells one registered listener when that state changes. getInstance hands out
 * one shared receiver. onReceive maps each broadcast to a boolean, and setDetected fires the
 * listener only on a real change.
 */
package com.landicorp.emv.comm.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

@SuppressWarnings("WeakerAccess")
public class HeadsetPlugReceiver extends BroadcastReceiver {

    private final static String TAG = "HeadsetPlugReceiver";
    private static HeadsetPlugReceiver headsetPlugReceiver;
    private OnHeadsetDetechedChangeListener listener;

    /**
     * Creates the receiver on the first call and returns the same object afterwards.
     */
    public static final HeadsetPlugReceiver getInstance(){
        if (headsetPlugReceiver==null){
            headsetPlugReceiver = new HeadsetPlugReceiver();
        }
        return headsetPlugReceiver;
    }
    private HeadsetPlugReceiver(){
    }

    public boolean detected = false;
    @Override
    public void onReceive(Context context, Intent intent) {
        int mic = intent.getIntExtra("microphone", -1);
        int state = intent.getIntExtra("state", -1);
        Log.d(TAG, "STATE:" + state + " microphone:" + mic);
        // Only state 1 with microphone 1 counts as detected. Headphones without a microphone, or a
        // broadcast missing either extra (read as -1), count as not detected.
        if (state == 1 && mic == 1) {
            Log.d(TAG, "Plug!");
            setDetected(true);
        } else if (state == 0 && mic == 1) {
            Log.d(TAG, "UnPlug!");
            setDetected(false);
        } else {
            Log.d(TAG, "Not Mic!");
            setDetected(false);
        }
    }

    public void setListener(OnHeadsetDetechedChangeListener l){
        // Resetting to false lets the next plugged broadcast reach the new listener. For example,
        // with detected true, setListener followed by a state 1, microphone 1 broadcast changes
        // false to true and calls the listener.
        this.detected=false;
        this.listener =l;
        Log.i(TAG,"set headsetDetechedChangeListener");
    }

    public void setDetected(boolean newState) {
        Log.i(TAG,"HeadsetPlugReceiver status change,detected:" + newState + "  ,this.detected:"+this.detected);
        // Repeated broadcasts with the same state are ignored, so the listener sees only
        // transitions.
        if (this.detected != newState) {
            this.detected = newState;
            if (this.listener != null){
                Log.i(TAG,"HeadsetPlugReceiver onHeadsetDetectedChangeListener");
                this.listener.onHeadsetDetechedChanged(newState);
            }
        }
    }

    public boolean isDetected(){
        return detected;
    }

    public interface OnHeadsetDetechedChangeListener{
        void onHeadsetDetechedChanged(boolean detech);
    }
}
