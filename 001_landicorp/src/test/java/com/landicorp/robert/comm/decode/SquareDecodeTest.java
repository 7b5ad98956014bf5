/*
 * Checks SquareDecode.Bit2Frame on a hand-built line of units. A clean line gives back the six
 * bytes, and one flipped parity unit makes it report BIT_LRC_ERROR.
 */
package com.landicorp.robert.comm.decode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

// Under Robolectric like the other audio tests: the JVM loads landimposaudio for one class loader only.
@RunWith(RobolectricTestRunner.class)
public class SquareDecodeTest {

    /** Units as the line carries them: start 0, data bits low first, even parity, stop 1. */
    private static byte[] units(byte[] data) {
        // Eleven units per byte. Unit 0, the start unit, stays 0 because new arrays start filled
        // with zeros.
        byte[] units = new byte[data.length * 11];
        for (int i = 0; i < data.length; i++) {
            int ones = 0;
            for (int bit = 0; bit < 8; bit++) {
                units[i * 11 + 1 + bit] = (byte) ((data[i] >> bit) & 1);
                ones += units[i * 11 + 1 + bit];
            }
            // Even parity: this unit is the count of ones mod 2, so the data and parity together
            // hold an even number of ones. For 0x07, three ones give a parity unit of 1.
            units[i * 11 + 9] = (byte) (ones & 1);
            units[i * 11 + 10] = 1;
        }
        return units;
    }

    @Test
    public void parityUnitIsChecked() {
        byte[] data = {0x02, 0x44, 0x00, 0x01, 0x00, 0x07};
        byte[] units = units(data);
        List<Byte> frame = new ArrayList<Byte>();
        assertEquals(SquareDecode.SUCCESS, SquareDecode.Bit2Frame(units, units.length, frame));
        assertEquals(Arrays.asList((byte) 0x02, (byte) 0x44, (byte) 0x00, (byte) 0x01, (byte) 0x00, (byte) 0x07), frame);

        // Flips the parity unit of the sixth byte, 0x07, and leaves its data units unchanged.
        units[5 * 11 + 9] ^= 1;
        assertEquals(SquareDecode.BIT_LRC_ERROR, SquareDecode.Bit2Frame(units, units.length, new ArrayList<Byte>()));
    }
}
