/*
 * Checks the constants lookups: status words and link codes map to ErrorCode, hex tag strings map
 * to Parameter, and names read from a provisioning DOL array map through getEnumFromString.
 * Unknown input falls back to a default for the code and tag lookups, but throws for the name
 * lookup.
 */
package com.valnetia.roamreaderunifiedapi.constants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LookupTest {

    @Test
    public void statusWordsAndLinkCodesMapToErrorCodes() {
        assertSame(ErrorCode.InvalidParameters, ErrorCode.getEnum(0x6A80));
        assertEquals("6A80", ErrorCode.InvalidParameters.getValue());
        // A prompt the cardholder aborted: LandiReader tests for 65535.
        assertEquals(65535L, ErrorCode.getEnum(0xFFFF).getErrorCodeValue());
        assertSame(ErrorCode.CardReaderNotConnected, ErrorCode.getEnum(20));
        assertSame(ErrorCode.DEVICE_NOT_DETECTED, ErrorCode.getEnum(14));
        // A status word with no mapping falls back to UnknownError rather than null.
        assertSame(ErrorCode.UnknownError, ErrorCode.getEnum(0x6123));
    }

    @Test
    public void tagsMapToParametersAndUnknownTagsToUnknown() {
        // The tag lookup accepts lower-case hex.
        assertSame(Parameter.KSN, Parameter.getEnum("df8225"));
        assertEquals(0xDF8225, Parameter.KSN.getTag());
        // An unmapped tag and a null tag both give Unknown instead of throwing.
        assertSame(Parameter.Unknown, Parameter.getEnum("9F7C"));
        assertSame(Parameter.Unknown, Parameter.getEnum(null));
    }

    @Test
    public void dolNamesFromProvisioningJsonMapToParameters() throws Exception {
        JSONArray dol = new JSONArray("[\"PAN\", \"5F24\", \"Track2EquivalentData\"]");
        assertSame(Parameter.PAN, Parameter.getEnumFromString(dol.getString(0)));
        // getEnumFromString also accepts a hex tag in place of a name: "5F24" resolves to
        // CardExpDate.
        assertSame(Parameter.CardExpDate, Parameter.getEnumFromString(dol.getString(1)));
        assertSame(Parameter.Track2EquivalentData, Parameter.getEnumFromString(dol.getString(2)));
        // Unlike getEnum, an unknown name is not mapped to Unknown but throws
        // IllegalArgumentException.
        try {
            Parameter.getEnumFromString("NoSuchTag");
            fail();
        } catch (IllegalArgumentException expected) {
            // LandiReader.parseDolList drops the rest of the list
        }
    }
}
