/*
 * Drives JSON provisioning from the configuration manager down to the reader, checking the exact
 * hex commands sent and the progress messages reported in between. Each test scripts the reader's
 * replies first, then calls the API and reads back what arrived. The JSON text is hex-encoded and
 * sent as a start command carrying the hex length, followed by chunks of CHUNK hex characters,
 * each sent only after the reader asks for more with "63F2". A reader error on any chunk stops the
 * sequence. Initialization with JSON first reads the reader's dynamic configuration version and
 * provisions only when it differs.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.FirmwareComponentType;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.utils.HexUtils;
import com.valnetia.roamreaderunifiedapi.utils.LandiCommandHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * JSON provisioning, end to end: RoamReaderUnifiedAPI's manager, LandiCommunicationManager, the
 * Bluetooth link and the reader stand-in, which asks for each next chunk with "63F2".
 */
@RunWith(RobolectricTestRunner.class)
public class JsonProvisioningEndToEndTest extends Rp450cOverBluetoothEndToEnd {

    /**
     * Chunk size in hex characters, so each chunk carries 516 bytes of JSON text; a 1250-character
     * JSON becomes 2500 hex characters and goes out as 1032 + 1032 + 436.
     */
    private static final int CHUNK = 1032;

    /**
     * A provisioning JSON of the given configuration version, padded to length characters.
     */
    private static String json(String configVersion, int length) {
        // The head holds one profile with the given version and an online DOL of PAN and expiry
        // date, which the first test later reads back through setOnlineDOL.
        String head = "{\"processor_profile_config_list\":[{\"dynamic_conf_cust_str_ver\":\"" + configVersion
                + "\",\"dols\":{\"Online\":[\"PAN\",\"CardExpDate\"]}}],\"padding\":\"";
        StringBuilder json = new StringBuilder(head);
        // Pads with letters cycling a to z by the current length until two characters short, so
        // the closing quote and brace bring the total to exactly length; a length below the head's
        // size plus two leaves the head unpadded and longer than asked.
        while (json.length() < length - 2) {
            json.append((char) ('a' + json.length() % 26));
        }
        return json.append("\"}").toString();
    }

    /**
     * The reader asks for more ("63F2") after the start and after every chunk but the one that
     * starts at lastChunkStart of hex, which it answers with lastReply.
     */
    private void readerTakes(String hex, int lastChunkStart, String lastReply) {
        // The empty prefix covers every command not answered otherwise, so the start command and
        // each other chunk get "63F2", asking for more.
        session.answer("", "63F2");
        // The final chunk is recognised by its first 16 hex characters and gets lastReply, which
        // ends the exchange with success or an error.
        session.answer(hex.substring(lastChunkStart, lastChunkStart + 16), lastReply);
    }

    @Test
    public void jsonGoesOutInChunksEachAskedForByTheReader() throws Exception {
        String json = json("CFG-7", 1250);
        String hex = HexUtils.convertASCII2HexaDecimal(json);
        // 2500 hex characters, so the third chunk starts at 2064 and is the one answered with
        // 9000.
        readerTakes(hex, 2 * CHUNK, "9000");
        // The reader may also ask for more with a reply of "63F2" and success.
        session.answer(hex.substring(0, 16), "63F29000");

        // session.responses receives both the progress messages and the final response map.
        configuration.performJsonProvisioningString(json, session.responses);

        Map response = nextSuccess(Command.JsonProvisioning);
        // The start command carries the full hex length, then three chunks split at 1032 and 2064,
        // the last one shorter.
        assertEquals(Arrays.asList(LandiCommandHelper.getStartJsonProvisioningCommand(hex.length()),
                hex.substring(0, CHUNK), hex.substring(CHUNK, 2 * CHUNK), hex.substring(2 * CHUNK)), sent());
        // One progress message for the start, then one per chunk counted out of the total.
        assertEquals("CommandSent JsonProvisioning", session.responses.nextProgress());
        assertEquals("CommandSent 1/3", session.responses.nextProgress());
        assertEquals("CommandSent 2/3", session.responses.nextProgress());
        assertEquals("CommandSent 3/3", session.responses.nextProgress());

        // The JSON's DOLs are now the expected ones, which an empty online DOL leaves in force.
        session.answer("FF8107", "9000");
        configuration.setOnlineDOL(new ArrayList<>(), session.responses);
        nextSuccess(Command.ConfigureOnlineDOLData);
        // Index 4 is the fifth command, after the start and three chunks; it lists PAN and
        // CardExpDate as taken from the JSON's Online DOL.
        assertEquals(LandiCommandHelper.getConfigureDOLListCommand(Command.ConfigureOnlineDOLData,
                Arrays.asList(Parameter.PAN, Parameter.CardExpDate)), sent().get(4));
    }

    @Test
    public void jsonOfExactlyOneChunkIsCountedAsOne() throws Exception {
        // 516 characters make exactly 1032 hex characters, one full chunk with nothing left over.
        String json = json("CFG-7", CHUNK / 2);
        String hex = HexUtils.convertASCII2HexaDecimal(json);
        readerTakes(hex, 0, "9000");

        configuration.performJsonProvisioningString(json, session.responses);

        assertEquals(ResponseCode.Success, session.responses.next().get(Parameter.ResponseCode));
        // Only the start and one chunk: a length that divides evenly adds no empty trailing chunk.
        assertEquals(2, sent().size());
        assertEquals("CommandSent JsonProvisioning", session.responses.nextProgress());
        assertEquals("CommandSent 1/1", session.responses.nextProgress());
    }

    @Test
    public void readerErrorOnAChunkEndsTheProvisioning() throws Exception {
        String json = json("CFG-7", 1250);
        String hex = HexUtils.convertASCII2HexaDecimal(json);
        // The second chunk, starting at 1032, gets 6A80 instead of a request for more.
        readerTakes(hex, CHUNK, "6A80");

        configuration.performJsonProvisioningString(json, session.responses);

        Map response = session.responses.next();
        assertEquals(Command.JsonProvisioning, response.get(Parameter.Command));
        assertEquals(ResponseCode.Error, response.get(Parameter.ResponseCode));
        // Start plus two chunks; the third chunk is never sent after the error.
        assertEquals(3, sent().size());
    }

    @Test
    public void invalidJsonIsRefusedUnsent() throws Exception {
        // The JSON is cut off after an opening bracket, so it fails to parse and is refused before
        // any start command.
        configuration.performJsonProvisioningString("{\"processor_profile_config_list\":[", session.responses);

        Map response = session.responses.next();
        assertEquals(Command.JsonProvisioning, response.get(Parameter.Command));
        assertEquals(ErrorCode.InvalidDataTransmitted, response.get(Parameter.ErrorCode));
        assertTrue(sent().isEmpty());
    }

    @Test
    public void jsonFileIsSentAsItsLines() throws Exception {
        String json = json("CFG-7", 600);
        File file = File.createTempFile("provisioning", ".json");
        file.deleteOnExit();
        // The file breaks lines after each comma with CRLF; the head has three commas, so 600
        // characters become 606 bytes.
        Files.write(file.toPath(), json.replace(",", ",\r\n").getBytes(StandardCharsets.US_ASCII));
        // The expected payload joins the lines with LF only and ends with a trailing LF: 604
        // characters, 1208 hex characters, so two chunks split at 1032.
        String hex = HexUtils.convertASCII2HexaDecimal(json.replace(",", ",\n") + "\n");
        readerTakes(hex, CHUNK, "9000");

        configuration.performJsonProvisioning(file.getPath(), session.responses);

        assertEquals(ResponseCode.Success, session.responses.next().get(Parameter.ResponseCode));
        assertEquals(Arrays.asList(LandiCommandHelper.getStartJsonProvisioningCommand(hex.length()),
                hex.substring(0, CHUNK), hex.substring(CHUNK)), sent());
    }

    /**
     * The reader's dynamic configuration is of the given version.
     */
    private void readerConfigurationVersion(String version) {
        // The version is padded with trailing spaces and hex-encoded before going into the name
        // field; a padded CFG-8 still counts as equal to CFG-8, as the last test shows by sending
        // nothing beyond the version query.
        String name = HexUtils.convertASCII2HexaDecimal(version + "     ");
        session.answer(LandiCommandHelper.getGetFirmwareVersionCommand(FirmwareComponentType.DynamicConfiguration),
                HexUtils.convertASCII2HexaDecimal("{\"dynamic_config\":{\"name\":\"" + name + "\"}}") + "9000");
    }

    @Test
    public void initializeWithJsonProvisionsAReaderOfAnotherVersionBeforeConnected() throws Exception {
        String json = json("CFG-8", 700);
        String hex = HexUtils.convertASCII2HexaDecimal(json);
        readerConfigurationVersion("CFG-7");
        readerTakes(hex, CHUNK, "9000");

        // The JSON argument holds version CFG-8 against the reader's CFG-7, so connecting reads
        // the version, then provisions before the connected status.
        session.manager.initialize(session.app, false, 30, json, true, session);

        assertEquals("connected", session.nextStatus());
        List<String> sent = sent();
        // Version query first, then the start and two chunks: 700 characters are 1400 hex
        // characters, split at 1032.
        assertEquals(Arrays.asList(LandiCommandHelper.getGetFirmwareVersionCommand(FirmwareComponentType.DynamicConfiguration),
                LandiCommandHelper.getStartJsonProvisioningCommand(hex.length()), hex.substring(0, CHUNK), hex.substring(CHUNK)),
                sent);
    }

    @Test
    public void initializeWithJsonLeavesAReaderOfTheSameVersionAsItIs() throws Exception {
        readerConfigurationVersion("CFG-8");

        session.manager.initialize(session.app, false, 30, json("CFG-8", 700), true, session);

        assertEquals("connected", session.nextStatus());
        // Same version: only the version query goes out and no provisioning starts.
        assertEquals(Arrays.asList(LandiCommandHelper.getGetFirmwareVersionCommand(FirmwareComponentType.DynamicConfiguration)),
                sent());
    }
}
