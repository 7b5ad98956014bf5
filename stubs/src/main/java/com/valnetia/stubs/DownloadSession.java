package com.valnetia.stubs;

import java.util.Arrays;

/**
 * Part of the card-reader stand-in: the reader's side of the file download of download.java
 * (abroad protocol). Probe 80 -> 80 01; clear 30 43 -> 30 05; start 70 crcHi crcLo size(4, big
 * endian) -> 70 FF FF FF FF (nothing held, start at frame 0); packet-size query 06 46 .. ->
 * 06 46 05; ACK 06 42 -> 06 42, after which every command is a data packet until the end frame
 * 60 55 55 55 55, which is answered 60 05 when the announced size has arrived (60 15 if not).
 * A data packet is frame(2) flags(1) length(1) data: over USB the length bytes (flag 0x80 masked
 * off) give header plus data size and one LRC byte follows, the XOR of header and data; on the
 * other links they are 0 and the packet is header and data. A USB packet is answered 06 05, or
 * 06 15 when its LRC is wrong; a packet on another link is not answered. Suspend FF FF FF FF
 * 'S' ends the transfer and is answered 06 'S'.
 */
class DownloadSession {

    private static final int SECTOR_SIZE = 4096;
    private static final byte OK = 0x05;
    private static final byte FAILED = 0x15;
    private static final byte[] END = {0x60, 0x55, 0x55, 0x55, 0x55};
    private static final byte[] SUSPEND = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 'S'};

    private byte[] mFile = new byte[0];
    private boolean mReceiving = false;
    private int mFrame = -1;
    private int mPos = 0;
    private int mReceived = 0;

    byte[] file() {
        return mFile.clone();
    }

    /**
     * The answer to a download command, or null when the command is not one.
     */
    byte[] reply(byte[] cmd) {
        if (mReceiving) {
            if (Arrays.equals(cmd, END)) {
                mReceiving = false;
                return new byte[] {0x60, mReceived == mFile.length ? OK : FAILED};
            }
            if (Arrays.equals(cmd, SUSPEND)) {
                mReceiving = false;
                return new byte[] {0x06, 'S'};
            }
            boolean stored = store(cmd);
            // Only USB packets are answered; on the other links the link's ACK is all that comes.
            return cmd.length >= 4 && (cmd[2] & 0x7f) == 0 && cmd[3] == 0 ? null : new byte[] {0x06, stored ? OK : FAILED};
        }
        if (cmd.length == 1 && cmd[0] == (byte) 0x80) {
            return new byte[] {(byte) 0x80, 0x01};
        }
        if (cmd.length == 2 && cmd[0] == 0x30 && cmd[1] == 0x43) {
            mFile = new byte[0];
            return new byte[] {0x30, OK};
        }
        if (cmd.length == 7 && cmd[0] == 0x70) {
            int size = ((cmd[3] & 0xff) << 24) | ((cmd[4] & 0xff) << 16) | ((cmd[5] & 0xff) << 8) | (cmd[6] & 0xff);
            mFile = new byte[size];
            mReceived = 0;
            mFrame = -1;
            return new byte[] {0x70, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        }
        if (cmd.length == 4 && cmd[0] == 0x06 && cmd[1] == 0x46) {
            return new byte[] {0x06, 0x46, OK};
        }
        if (cmd.length == 2 && cmd[0] == 0x06 && cmd[1] == 0x42) {
            mReceiving = true;
            return new byte[] {0x06, 0x42};
        }
        return null;
    }

    private boolean store(byte[] packet) {
        if (packet.length < 4) {
            return false;
        }
        int frame = ((packet[0] & 0xff) << 8) | (packet[1] & 0xff);
        int sized = ((packet[2] & 0x7f) << 8) | (packet[3] & 0xff);
        int dataEnd = packet.length;
        if (sized != 0) {
            byte lrc = 0;
            for (int i = 0; i < sized; i++) {
                lrc ^= packet[i];
            }
            if (sized + 1 != packet.length || lrc != packet[sized]) {
                return false;
            }
            dataEnd = sized;
        }
        if (frame != mFrame) {
            mFrame = frame;
            mPos = frame * SECTOR_SIZE;
        }
        int count = Math.min(dataEnd - 4, mFile.length - mPos);
        if (count < 0) {
            return false;
        }
        System.arraycopy(packet, 4, mFile, mPos, count);
        mPos += count;
        mReceived += count;
        return true;
    }
}
