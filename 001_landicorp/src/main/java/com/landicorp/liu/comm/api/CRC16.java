/*
 * Computes the CRC bit by bit, most significant bit first, with no lookup table. getCrc keeps no
 * state between calls, so one instance can serve any number of arrays.
 */
package com.landicorp.liu.comm.api;

/**
 * CRC-16/CCITT-FALSE: polynomial 0x1021, initial value 0xFFFF, no reflection, no final XOR
 * (check value 0x29B1 for "123456789"). Used to check and to write the UNS header CRC and the
 * CRCs of the download handshake.
 */
public class CRC16 {

    private static final int POLYNOMIAL = 0x1021;
    private static final int INITIAL = 0xFFFF;

    public CRC16() {}

    public short getCrc(byte[] data) {
        int crc = INITIAL;
        for (byte b : data) {
            crc ^= (b & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                if ((crc & 0x8000) != 0) {
                    crc = (crc << 1) ^ POLYNOMIAL;
                } else {
                    crc <<= 1;
                }
            }
            // The int shift carries bits above bit 15, so masking after each byte keeps the
            // register at 16 bits before the next XOR.
            crc &= 0xFFFF;
        }
        return (short) crc;
    }
}
