package com.valnetia.roamreaderunifiedapi.data;

import android.util.Log;

import androidx.annotation.NonNull;

import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;
import com.valnetia.roamreaderunifiedapi.utils.HexUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LedSequence {

    private static final String tag = "LedSequence";

    private enum LedColor {
        Blue,
        Orange,
        Yellow,
        Red,
        Unknown;

        public static LedColor fromValue(int value) {
            if (value == 0) return LedColor.Blue;
            if (value == 1) return LedColor.Orange;
            if (value == 2) return LedColor.Yellow;
            if (value == 3) return LedColor.Red;

            return LedColor.Unknown;
        }
    }

    private enum LedMode {
        AlwaysOn,
        AlwaysOff,
        Blink,
        Unknown;

        public static LedMode fromValue(int value) {
            if (value == 0) return LedMode.AlwaysOn;
            if (value == 1) return LedMode.AlwaysOff;
            if (value == 2) return LedMode.Blink;

            return LedMode.Unknown;
        }
    }


    /**
     * Predefined LedSequence that signifies all LEDs are on
     */
    public static LedSequence ALL_ON = new LedSequence(true, true, true, true);

    /**
     * Predefined LedSequence that signifies all LEDs are off
     */
    public static final LedSequence ALL_OFF = new LedSequence(false, false, false, false);

    /**
     * State of the blue LED
     */
    private final Boolean blueOn;

    /**
     * State of the yellow LED
     */
    private final Boolean yellowOn;

    /**
     * State of the orange LED
     */
    private final Boolean orangeOn;

    /**
     * State of the red LED
     */
    private final Boolean redOn;


    /**
     * Instantiates a new LedSequence object
     *
     * @param redOn     Whether the red LED is on
     * @param yellowOn  Whether the yellow LED is on
     * @param orangeOn  Whether the orange LED is on
     * @param blueOn    Whether the blue LED is on
     */
    public LedSequence(Boolean redOn, Boolean yellowOn, Boolean orangeOn, Boolean blueOn) {
        this.blueOn = blueOn;
        this.yellowOn = yellowOn;
        this.orangeOn = orangeOn;
        this.redOn = redOn;
    }

    /**
     * Expands a device reply into per-step LED frames. Bytes 2 onward give one mode per color, and
     * bytes 6 and 7 give the duration.
     */
    public static ArrayList<LedSequence> getLedSequences(byte[] bytesReturned) {
        HashMap<LedColor, LedMode> ledStateMap = new HashMap<>();
        ArrayList<LedSequence> ledStates = new ArrayList<>();
        int sequenceDuration;
        boolean blueLedState;
        boolean orangeLedState;
        boolean yellowLedState;
        boolean redLedState;
        byte[] durationAsByteArray = new byte[2];

        Log.d(tag, "Bytes returned + " + ByteUtils.byteArray2HexString(bytesReturned));
        //LED modes start at byte 2, so the color index is offset by 2
        for (int index = 2; index < bytesReturned.length - 2; index++) {
            // A byte of 3 becomes 0 (AlwaysOn). Bytes of 0x80 and above are negative in Java, so
            // the remainder can be negative and map to Unknown.
            int ledValue = bytesReturned[index] % 3;//Mode value taken modulo 3
            ledStateMap.put(LedColor.fromValue(index - 2), LedMode.fromValue(ledValue));//Convert color value received to LedColor enum, convert LED mode value received to LedMode enum
        }

        // When no LED is on or blinking, every mapped color is forced to AlwaysOn. Only values are
        // replaced, so iterating the entry set while putting is allowed.
        if (!(ledStateMap.values().contains(LedMode.AlwaysOn) || ledStateMap.values().contains(LedMode.Blink))) {
            Log.d(tag, "All LEDs are off, setting to on");

            for (Map.Entry<LedColor, LedMode> ledColorModeEntry : ledStateMap.entrySet()) {
                ledStateMap.put(ledColorModeEntry.getKey(), LedMode.AlwaysOn);
            }
        }

        Log.d(tag, "Led state map \n" + ledStateMap.toString());

        // Needs at least 8 bytes to read the duration. A shorter reply yields a single all-off
        // frame.
        if (bytesReturned.length >= 8) {
            System.arraycopy(bytesReturned, 6, durationAsByteArray, 0, 2);
            sequenceDuration = HexUtils.byteArrayToInt(durationAsByteArray);
            Log.d(tag, "Led sequence duration::" + sequenceDuration);
            // Two frames per duration unit. Blinking LEDs are lit only on even frames, so a
            // duration of 3 gives 6 frames, lit at 0, 2 and 4. A color absent from the map reads
            // as off.
            for (int i = 0; i < sequenceDuration * 2; i++) {
                blueLedState = ledStateMap.get(LedColor.Blue) == LedMode.AlwaysOn || ledStateMap.get(LedColor.Blue) == LedMode.Blink && (i % 2 == 0);
                orangeLedState = ledStateMap.get(LedColor.Orange) == LedMode.AlwaysOn || ledStateMap.get(LedColor.Orange) == LedMode.Blink && (i % 2 == 0);
                yellowLedState = ledStateMap.get(LedColor.Yellow) == LedMode.AlwaysOn || ledStateMap.get(LedColor.Yellow) == LedMode.Blink && (i % 2 == 0);
                redLedState = ledStateMap.get(LedColor.Red) == LedMode.AlwaysOn || ledStateMap.get(LedColor.Red) == LedMode.Blink && (i % 2 == 0);
                LedSequence ledSequence = new LedSequence(redLedState, yellowLedState, orangeLedState, blueLedState);
                ledStates.add(ledSequence);
                Log.d(tag, ledSequence.toString());
            }
        } else {
            Log.e(tag, String.format("bytesReturned array is too short to extract duration. Length = %d", bytesReturned.length));
            ledStates.add(new LedSequence(false, false, false, false));
        }

        return ledStates;
    }

    /**
     * Is the blue LED on
     *
     * @return Whether the blue LED is on
     */
    public Boolean isBlueOn() {
        return blueOn;
    }

    /**
     * Is the yellow LED on
     *
     * @return Whether the yellow LED is on
     */
    public Boolean isYellowOn() {
        return yellowOn;
    }

    /**
     * Is the orange LED on
     *
     * @return Whether the orange LED is on
     */
    public Boolean isOrangeOn() {
        return orangeOn;
    }

    /**
     * Is the red LED on
     *
     * @return Whether the red LED is on
     */
    public Boolean isRedOn() {
        return redOn;
    }

    @NonNull
    @Override
    public String toString() {
        return "{ " +
                "blueOn=" + blueOn +
                ", yellowOn=" + yellowOn +
                ", orangeOn=" + orangeOn +
                ", redOn=" + redOn +
                '}';
    }
}
