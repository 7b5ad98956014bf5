package com.valnetia.stubs;

import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the third-party SDK of the audio-jack magstripe swiper (the G4x): it starts and
 * stops the swiper, tells its version and KSN, and while it waits for a swipe decodes the tracks a
 * test swipes: PAN masked, name and expiry read, tracks encrypted under a new KSN.
 */
public class SwiperStandIn {

    /**
     * What the SDK tells its user.
     */
    public interface Events {
        void onStarted();

        void onSwipeDecoded(Map<String, String> decodeData);

        void onSwipeFailed(String reason);

        void onSwipeTimeout();

        void onSwipeCancelled();
    }

    private static final Pattern TRACK1 = Pattern.compile("%?B(\\d{12,19})\\^([^^]{2,26})\\^(\\d{4})[^?]*\\??");
    private static final Pattern TRACK2 = Pattern.compile(";?(\\d{12,19})=(\\d{4})[^?]*\\??");
    private static final String KSN_PREFIX = "FFFF9876543210E";
    private static final byte[] KEY = "0123456789ABCDEF01234567".getBytes(StandardCharsets.US_ASCII);
    private static final String FORMAT_ID = "32";

    private final String version;
    private boolean started;
    private boolean waiting;
    private int transactionCounter;
    private Events events;
    private final Handler timer = new Handler(Looper.getMainLooper());
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            synchronized (SwiperStandIn.this) {
                if (waiting) {
                    waiting = false;
                    events.onSwipeTimeout();
                }
            }
        }
    };

    public SwiperStandIn(String version) {
        this.version = version;
    }

    public String getApiVersion() {
        return "stand-in";
    }

    public synchronized void start(Events events) {
        this.events = events;
        started = true;
        events.onStarted();
    }

    public synchronized void stop() {
        started = false;
        waiting = false;
        timer.removeCallbacks(timeout);
    }

    public String getVersion() {
        return version;
    }

    public synchronized String getKsn() {
        return KSN_PREFIX + String.format("%05X", transactionCounter);
    }

    /**
     * Waits for a swipe; without one in time, the wait ends in onSwipeTimeout.
     */
    public synchronized void waitForSwipe(int timeoutInSeconds) {
        waiting = started;
        timer.removeCallbacks(timeout);
        if (waiting) {
            timer.postDelayed(timeout, timeoutInSeconds * 1000L);
        }
    }

    public synchronized void stopWaitingForSwipe() {
        if (waiting) {
            waiting = false;
            timer.removeCallbacks(timeout);
            events.onSwipeCancelled();
        }
    }

    /**
     * Swipes a card with these tracks (either may be null) past the waiting swiper.
     */
    public synchronized void swipe(String track1, String track2) {
        if (!waiting) {
            return;
        }
        waiting = false;
        timer.removeCallbacks(timeout);
        Matcher t1 = track1 == null ? null : TRACK1.matcher(track1);
        Matcher t2 = track2 == null ? null : TRACK2.matcher(track2);
        boolean read1 = t1 != null && t1.matches();
        boolean read2 = t2 != null && t2.matches();
        if (!read1 && !read2) {
            events.onSwipeFailed("Swipe could not be decoded");
            return;
        }
        transactionCounter++;
        String pan = read1 ? t1.group(1) : t2.group(1);
        String encrypted = encrypt((read1 ? track1 : "") + (read2 ? track2 : ""));
        Map<String, String> data = new HashMap<>();
        data.put("formatID", FORMAT_ID);
        data.put("ksn", getKsn());
        data.put("encTrack", encrypted);
        data.put("packedEncryptedTrack", FORMAT_ID + getKsn() + encrypted);
        data.put("track1Status", read1 ? "0" : "1");
        data.put("track2Status", read2 ? "0" : "1");
        data.put("maskedPAN", mask(pan));
        data.put("partialTrack", read2 ? track2.replace(pan, mask(pan)) : "");
        data.put("cardholderName", read1 ? t1.group(2).trim() : "");
        data.put("expiryDate", read1 ? t1.group(3) : t2.group(2));
        events.onSwipeDecoded(data);
    }

    private static String mask(String pan) {
        StringBuilder masked = new StringBuilder(pan.substring(0, 6));
        for (int i = 6; i < pan.length() - 4; i++) {
            masked.append('*');
        }
        return masked.append(pan.substring(pan.length() - 4)).toString();
    }

    /**
     * Triple DES in CBC mode, the tracks padded with zeros to whole blocks, as upper-case hex.
     */
    private static String encrypt(String tracks) {
        byte[] plain = tracks.getBytes(StandardCharsets.US_ASCII);
        byte[] padded = new byte[(plain.length + 7) / 8 * 8];
        System.arraycopy(plain, 0, padded, 0, plain.length);
        try {
            Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "DESede"), new IvParameterSpec(new byte[8]));
            StringBuilder hex = new StringBuilder();
            for (byte b : cipher.doFinal(padded)) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
