/*
 * Receives media-button broadcasts and hands each key event to one registered listener.
 * getInstance keeps a single process-wide instance that holds the first Context and its
 * AudioManager. registerListener names this receiver class to AudioManager as the media-button
 * receiver and stores the listener; unregisterListener undoes both. The system may create a fresh
 * receiver through the public no-arg constructor to deliver an intent, so onReceive reads the
 * listener from the shared instance when one exists. Register only through the instance from
 * getInstance, because a no-arg instance has a null Context and AudioManager and would throw a
 * NullPointerException in registerListener.
 */
package com.landicorp.emv.comm.api;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;
import android.view.KeyEvent;

/**
 * BroadcastReceiver used to receive mediaButton event.
 */
public class MediaButtonReceiver extends BroadcastReceiver {

    /**
     * Tag shared by both log calls in onReceive.
     */
    private static String DEBUG_TAG = "MediaButtonReceiver";

    /**
     * Only the private constructor sets this and mAudioManager, so both stay null on instances the
     * system creates with the no-arg constructor.
     */
    private Context mContext = null;
    private AudioManager mAudioManager = null;
    /**
     * Set by registerListener and passed back to AudioManager by unregisterListener, which then
     * clears it.
     */
    private ComponentName mMediaButtonCN = null;
    private OnMediaButtonPressListener listener;
    /**
     * Shared instance; onReceive reads its listener because the receiving object may be a
     * different instance.
     */
    private static MediaButtonReceiver mediaButtonReceiver;

    /**
     * Only the first call's Context is kept; later calls ignore ctx and return the same object.
     */
    public static final MediaButtonReceiver getInstance(Context ctx) {
        if (mediaButtonReceiver == null) {
            mediaButtonReceiver = new MediaButtonReceiver(ctx);
        }
        return mediaButtonReceiver;
    }

    /**
     * Used by the system when it instantiates the receiver by component name.
     */
    public MediaButtonReceiver() {
    }

    private MediaButtonReceiver(Context ctx) {
        mContext = ctx;
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Register for MediaButtonEvent listening.
     */
    public void registerListener(OnMediaButtonPressListener pressListener) {
        // Names this receiver class inside the app's package, so media-button intents are
        // delivered to an instance of this class.
        mMediaButtonCN = new ComponentName(mContext.getPackageName(), getClass().getName());
        if (mMediaButtonCN == null) {
            return;
        }
        mAudioManager.registerMediaButtonEventReceiver(mMediaButtonCN);
        this.listener = pressListener;
    }

    /**
     * UnRegister for MediaButtonEvent listening.
     */
    public void unregisterListener() {
        mAudioManager.unregisterMediaButtonEventReceiver(mMediaButtonCN);
        mMediaButtonCN = null;
        listener = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both the action and the KEY_EVENT extra are read before the action is checked, and line
        // breaks are stripped before logging.
        String intentAction = intent.getAction();
        KeyEvent keyEvent = (KeyEvent) intent
                .getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        Log.i(DEBUG_TAG,"Action ---->" + intentAction.replaceAll("[\r\n]", "") + "  KeyEvent----->" + keyEvent.toString().replaceAll("[\r\n]", ""));
        if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
            int keyCode = keyEvent.getKeyCode();
            keyEvent.getAction();
            keyEvent.getEventTime();
            StringBuilder sb = new StringBuilder();
            // Each branch only appends a readable key name for the log below; an unrecognised key
            // code logs an empty string but still reaches the listener.
            if (KeyEvent.KEYCODE_MEDIA_NEXT == keyCode) { // MEDIA NEXT
                sb.append("KEYCODE_MEDIA_NEXT");
            }
            if (KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == keyCode) { // MEDIA PLAY
                // PAUSE
                sb.append("KEYCODE_MEDIA_PLAY_PAUSE");
            }
            if (KeyEvent.KEYCODE_HEADSETHOOK == keyCode) { // HEADSET HOOK
                sb.append("KEYCODE_HEADSETHOOK");
            }
            if (KeyEvent.KEYCODE_MEDIA_PREVIOUS == keyCode) { // MEDIA PREVIOUS
                sb.append("KEYCODE_MEDIA_PREVIOUS");
            }
            if (KeyEvent.KEYCODE_MEDIA_STOP == keyCode) { // MEDIA STOP
                sb.append("KEYCODE_MEDIA_STOP");
            }
            Log.i(MediaButtonReceiver.DEBUG_TAG, sb.toString());
            // A system-created receiver never had registerListener called on it, so the listener
            // stored on the shared instance takes precedence over this object's own.
            OnMediaButtonPressListener target = (mediaButtonReceiver != null) ? mediaButtonReceiver.listener : listener;
            if (target != null) {
                target.onMediaButtonPressed(keyEvent);
            }
        }
    }

    /**
     * The interface of listener for MediaButtonReceiver.
     */
    public interface OnMediaButtonPressListener {

        /**
         * Called with the key event of a pressed media button.
         */
        public void onMediaButtonPressed(KeyEvent event);
    }

}
