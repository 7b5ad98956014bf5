/*
 * Fits the project's square-wave decoder and encoder to the stub link's Modem interface. Audio
 * samples coming in become the frames decoded from them, and a frame going out becomes the samples
 * that encode it. Both halves are set up from one CSetting built from the given parameters.
 */
package com.landicorp.robert.comm;

import com.landicorp.robert.comm.decode.SquareDecode;
import com.landicorp.robert.comm.encode.Encode;
import com.landicorp.robert.comm.setting.AudioCommParam;
import com.landicorp.robert.comm.setting.CSetting;
import com.valnetia.stubs.AudioReaderLink;

import java.util.ArrayList;
import java.util.List;

/**
 * The reader's modem made of the project's own square-wave decoder and encoder, for parameters
 * whose send and receive rates are the same.
 */
public final class SquareModem implements AudioReaderLink.Modem {

    private final SquareDecode mDecode = new SquareDecode();
    private final Encode mEncode;

    public SquareModem(AudioCommParam param) {
        CSetting setting = new CSetting(param);
        mDecode.InitDecoder(setting);
        mEncode = setting.getEncode();
    }

    @Override
    public List<byte[]> demodulate(short[] samples) {
        List<byte[]> frames = new ArrayList<byte[]>();
        // Results are drained only when DecodeDataStream returns a positive value, by taking
        // GetDecodeResult until it gives null; otherwise the list is empty.
        if (mDecode.DecodeDataStream(samples) > 0) {
            byte[] frame;
            while ((frame = mDecode.GetDecodeResult()) != null) {
                frames.add(frame);
            }
        }
        return frames;
    }

    @Override
    public short[] modulate(byte[] frame) {
        // The buffer is sized by LengthOfEncodeData so that EncodeData has room for the whole
        // frame, starting at offset 0.
        short[] wave = new short[mEncode.LengthOfEncodeData(frame)];
        mEncode.EncodeData(wave, 0, frame, frame.length);
        return wave;
    }
}
