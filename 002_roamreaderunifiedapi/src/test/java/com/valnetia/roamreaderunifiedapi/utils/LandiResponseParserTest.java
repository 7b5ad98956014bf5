/*
 * Checks the parser's static methods on hand-built replies: a long version reply read into
 * ReaderVersionInfo, a swipe reply carrying track 2, an EMV reply in TLV form, and two error
 * replies. Each test assembles the bytes itself, calls one parse method and reads fields out of
 * the returned Parameter map. The pad and file helpers build the fixed-width text fields.
 */
package com.valnetia.roamreaderunifiedapi.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.FileVersionInfo;
import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfo;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LandiResponseParserTest {

    /**
     * Right-pads with spaces up to width. A longer s is kept whole, which would push every
     * following field out of its column.
     */
    private static String pad(String s, int width) {
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < width) sb.append(' ');
        return sb.toString();
    }

    /** A 64-character file-version record: subPlatform, fileType, version, dependVer, verFlag. */
    private static String file(String fileType, String version) {
        // Each pad ends a field at an absolute column, giving widths 21, 8, 10, 6 and 19: fileType
        // always starts at column 21 and version at column 29, whatever length the text before
        // them had.
        return pad(pad(pad(pad(pad("RP450C-EU", 21) + fileType, 29) + version, 39) + "2", 45) + "A", 64);
    }

    @Test
    public void versionReplyGivesReaderVersionInfoWithItsFiles() throws Exception {
        // Long form: hardware type, boot, control, user file, kernel/key/PED, font, four more
        // files (one parameter file), serial number, Bluetooth address.
        String reply = pad("RP450C", 16) + file("BOOT", "1.0.1") + file("CTRL", "2.3.0") + file("USER", "5.0")
                + pad("EMV1", 10) + pad("K1", 10) + pad("P1", 10) + pad("FONT", 64)
                + file("PAR-EMV", "7.1") + pad("", 64) + pad("", 64) + pad("", 64)
                + pad("SN123", 32) + pad("00:11:22:33:44:55", 19);
        // The reply is 16 + 3x64 + 3x10 + 64 + 4x64 + 32 + 19 = 609 characters, passed as US-ASCII
        // bytes.
        Map<Parameter, Object> map = LandiResponseParser.parseReaderVersion(reply.getBytes(StandardCharsets.US_ASCII), DeviceType.RP450c);
        ReaderVersionInfo info = (ReaderVersionInfo) map.get(Parameter.ReaderVersionInfo);

        assertEquals("RP450C", info.getHardwareType());
        assertEquals("RP450C-EU", info.getBootFileVersion().subPlatform);
        assertEquals("CTRL", info.getControlFileVersion().fileType);
        assertEquals("5.0", info.getUserFileVersions().get(0).version);
        assertEquals("PAR-EMV", info.getParameterFileVersions().get(0).fileType);
        // The hardware type string read back must map to the same DeviceType constant that the
        // reply was parsed with.
        assertSame(DeviceType.RP450c, DeviceType.getDeviceType(info.getHardwareType()));

        // The repackaging rules: the same record compares as 0, another version does not, and a
        // file is found by its name portion whatever its version.
        assertEquals(0, FileVersionInfo.newInstance(file("BOOT", "1.0.1")).compareWith(info.getBootFileVersion()));
        assertNotEquals(0, FileVersionInfo.newInstance(file("BOOT", "1.0.2")).compareWith(info.getBootFileVersion()));
        // The lookup matches on fileType only and returns the stored object itself, hence
        // assertSame with a record whose version differs.
        assertSame(info.getParameterFileVersions().get(0), info.getFileVersionInfoFor(FileVersionInfo.newInstance(file("PAR-EMV", "8.0"))));

        // The JSON form reads back to an equal object.
        assertEquals(info, ReaderVersionInfo.newInstanceFromJson(info.toString()));
    }

    @Test
    public void swipedTrack2GivesTheCardNumber() {
        // Status, length and codes per track: track 1 empty, track 2 codes are its characters
        // less 48, track 3 not read (status 1).
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(0);
        reply.write(0);
        reply.write(0);
        byte[] track2 = ";4111111111111111=2512101?".getBytes(StandardCharsets.US_ASCII);
        reply.write(0);
        reply.write(0);
        // Only the low byte of the length is written, and the 26 characters of this track fit in
        // it.
        reply.write(track2.length);
        // Each byte is its ASCII code less 48: '4' (52) becomes 4, while ';' (59), '=' (61) and
        // '?' (63) become 11, 13 and 15.
        for (byte b : track2) reply.write(b - 48);
        // Track 3 ends after its status byte, with no length.
        reply.write(1);
        Map<Parameter, Object> map = LandiResponseParser.parseReadMagneticCardDataCommandResponse(reply.toByteArray());

        assertEquals("4111111111111111", map.get(Parameter.PAN));
        assertEquals("411111******1111", map.get(Parameter.RedactedCardNumber));
        assertEquals("2512", map.get(Parameter.CardExpDate));
    }

    @Test
    public void emvTlvReplyFillsCardFieldsAndKeepsUnknownTags() throws Exception {
        // TLV variant (0x90): tag 57 track 2 equivalent data, then a tag no constant has.
        byte[] reply = HexUtils.convertHexToByteArray("90" + "5711" + "4111111111111111D25121010000000000F0" + "9F7C0201FF");
        Map<Parameter, Object> map = LandiResponseParser.parseEMVCommandResponse(Command.EMVStartTransaction,
                null, null, null, null, null, reply);

        assertEquals("4111111111111111", map.get(Parameter.PAN));
        assertEquals("2512", map.get(Parameter.CardExpDate));
        // The unknown tag lands in a JSONObject keyed by its hex tag, and its value is the hex
        // after the length byte.
        assertEquals("01FF", ((JSONObject) map.get(Parameter.UnknownTags)).getString("9F7C"));
        assertTrue(map.get(Parameter.EMVTLVData) instanceof String);
    }

    @Test
    public void errorStatusGivesItsErrorCode() {
        Map<Parameter, Object> vas = LandiResponseParser.parseVasData(new byte[] {0x00, 0x02});
        assertSame(ResponseCode.Error, vas.get(Parameter.ResponseCode));
        assertSame(ErrorCode.VasBadValue, vas.get(Parameter.ErrorCode));

        Map<Parameter, Object> rsa = LandiResponseParser.parseLoadRsaOaepCertificateResponse(new byte[] {0, 0, 0, 0, 0, 5, 0, 0});
        // An eight-byte reply with 5 in its sixth byte is expected to give this error code.
        assertSame(ErrorCode.RsaOaepEncyryptionKeyIdNotFound, rsa.get(Parameter.ErrorCode));
    }
}
