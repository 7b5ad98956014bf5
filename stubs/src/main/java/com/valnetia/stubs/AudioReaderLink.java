/*
 * heard is the ShadowAudioTrack listener: it turns little-endian 16-bit PCM into samples, the
 * Modem turns those into frames, and onFrame queues ACK, NAK and answer waves on mToPhone through
 * say. speak is the ShadowAudioRecord source that drains that queue into the code's reads. It
 * waits 10 ms for a first wave, and when nothing comes it returns a full buffer of zeros.
 */
package com.valnetia.stubs;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for the card reader's audio-jack end. It hears what the code plays on an AudioTrack
 * (ShadowAudioTrack's data listener) and speaks into what the code records (ShadowAudioRecord's
 * source). Waves become frames and frames waves through the Modem the test hands in (the
 * project's own decoder and encoder). A frame is STX(02) type number(2) length(2) data LRC
 * ETX(03), or ETB(17) when more of the message follows; the LRC is the XOR of type through data.
 * Every frame but ACK('A')/NAK('N') is answered with an ACK carrying its number; a damaged one
 * with a NAK. A parameter frame 'P' is answered with the same parameters, cancel 'C' and
 * shutdown 'S' with the same type, and data 'D' is a command for the ReaderStub whose answer goes
 * back as 'D'. A NAK from the code makes the link play its last frame again.
 */
public class AudioReaderLink {

    /**
     * The reader's modem.
     */
    public interface Modem {
        /** Frames completed by these samples (a frame may span several calls). */
        List<byte[]> demodulate(short[] samples);

        /** The wave of one frame. */
        short[] modulate(byte[] frame);
    }

    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;
    private static final byte ETB = 0x17;
    private static final byte ACK = 'A';
    private static final byte NAK = 'N';
    private static final byte DATA = 'D';
    private static final byte PARAMETER = 'P';
    private static final byte CANCEL = 'C';
    private static final byte SHUTDOWN = 'S';
    // Silence after each frame, so the listener hears where it ends.
    private static final int GAP = 1024;
    // How long a read waits for the reader to speak before it hears silence.
    private static final long QUIET_WAIT_MS = 10;

    private final ReaderStub mReader;
    private final Modem mModem;
    private final LinkedBlockingQueue<short[]> mToPhone = new LinkedBlockingQueue<short[]>();
    private final ByteArrayOutputStream mMessage = new ByteArrayOutputStream();
    private final ShadowAudioTrack.OnAudioDataWrittenListener mEar = this::heard;
    private short[] mSpeaking;
    private int mSpeakingPos;
    private int mNumber;
    private int mLastHeard = -1;
    private byte[] mLastSaid;
    private volatile boolean mCutNext;
    private volatile long mLastRead;

    private AudioReaderLink(ReaderStub reader, Modem modem) {
        mReader = reader;
        mModem = modem;
    }

    /**
     * Plugs the reader into the headset jack: the AudioManager reports a wired headset, the plug
     * is broadcast (ACTION_HEADSET_PLUG, with a microphone), and the reader listens to the
     * AudioTrack and speaks into the AudioRecord.
     */
    public static AudioReaderLink plugIn(ReaderStub reader, Modem modem) {
        AudioReaderLink link = new AudioReaderLink(reader, modem);
        ShadowAudioTrack.addAudioDataListener(link.mEar);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                return link.speak(audioData, offsetInShorts, sizeInShorts);
            }
        });
        plug(true);
        return link;
    }

    /**
     * Pulls the reader out of the jack, the reverse of plugIn.
     */
    public void unplug() {
        ShadowAudioTrack.removeAudioDataListener(mEar);
        ShadowAudioRecord.clearSource();
        plug(false);
    }

    private static void plug(boolean in) {
        Context context = RuntimeEnvironment.getApplication();
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(in);
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", in ? 1 : 0).putExtra("microphone", 1));
    }

    /**
     * The next answer frame goes out cut after half of its wave, as a loose plug would cut it.
     */
    public void cutNextAnswer() {
        mCutNext = true;
    }

    /**
     * Whether the code recorded from the jack within the last given milliseconds.
     */
    public boolean recordedWithin(long millis) {
        return System.currentTimeMillis() - mLastRead < millis;
    }

    private void heard(AudioTrack track, byte[] pcm, AudioFormat format) {
        short[] samples = new short[pcm.length / 2];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
        }
        for (byte[] frame : mModem.demodulate(samples)) {
            onFrame(frame);
        }
    }

    private int speak(short[] audioData, int offset, int size) {
        mLastRead = System.currentTimeMillis();
        int count = 0;
        try {
            while (count < size) {
                if (mSpeaking == null || mSpeakingPos == mSpeaking.length) {
                    mSpeaking = count == 0 ? mToPhone.poll(QUIET_WAIT_MS, TimeUnit.MILLISECONDS) : mToPhone.poll();
                    mSpeakingPos = 0;
                    if (mSpeaking == null) {
                        break;
                    }
                }
                int n = Math.min(size - count, mSpeaking.length - mSpeakingPos);
                System.arraycopy(mSpeaking, mSpeakingPos, audioData, offset + count, n);
                mSpeakingPos += n;
                count += n;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (count == 0) {
            Arrays.fill(audioData, offset, offset + size, (short) 0);
            count = size;
        }
        return count;
    }

    private synchronized void onFrame(byte[] bytes) {
        int start = 0;
        while (start < bytes.length && bytes[start] != STX) {
            start++;
        }
        if (bytes.length - start < 8) {
            return;
        }
        byte type = bytes[start + 1];
        int number = ((bytes[start + 2] & 0xff) << 8) | (bytes[start + 3] & 0xff);
        int length = ((bytes[start + 4] & 0xff) << 8) | (bytes[start + 5] & 0xff);
        byte lrc = 0;
        for (int i = start + 1; i < start + 7 + length && i < bytes.length; i++) {
            lrc ^= bytes[i];
        }
        int end = start + 7 + length;
        if (end >= bytes.length || lrc != 0 || (bytes[end] != ETX && bytes[end] != ETB)) {
            say(frame(NAK, number, new byte[0]), false);
            return;
        }
        if (type == NAK) {
            if (mLastSaid != null) {
                say(mLastSaid, false);
            }
            return;
        }
        if (type == ACK) {
            return;
        }
        say(frame(ACK, number, new byte[0]), false);
        // A frame heard again (our ACK was lost) is not answered again; 'P' starts a new session.
        if (number == mLastHeard && type != PARAMETER) {
            return;
        }
        mLastHeard = number;
        mMessage.write(bytes, start + 6, length);
        if (bytes[end] == ETB) {
            return;
        }
        byte[] message = mMessage.toByteArray();
        mMessage.reset();
        byte[] answer = type == DATA ? mReader.reply(message) : type == PARAMETER ? message : new byte[0];
        if (answer != null && (type == DATA || type == PARAMETER || type == CANCEL || type == SHUTDOWN)) {
            mLastSaid = frame(type, mNumber++, answer);
            say(mLastSaid, mCutNext);
            mCutNext = false;
        }
    }

    private void say(byte[] frame, boolean cut) {
        short[] wave = mModem.modulate(frame);
        short[] withGap = new short[(cut ? wave.length / 2 : wave.length) + GAP];
        System.arraycopy(wave, 0, withGap, 0, withGap.length - GAP);
        mToPhone.add(withGap);
    }

    static byte[] frame(byte type, int number, byte[] data) {
        byte[] out = new byte[data.length + 8];
        out[0] = STX;
        out[1] = type;
        out[2] = (byte) (number >> 8);
        out[3] = (byte) number;
        out[4] = (byte) (data.length >> 8);
        out[5] = (byte) data.length;
        System.arraycopy(data, 0, out, 6, data.length);
        byte lrc = 0;
        for (int i = 1; i < data.length + 6; i++) {
            lrc ^= out[i];
        }
        out[data.length + 6] = lrc;
        out[data.length + 7] = ETX;
        return out;
    }
}
