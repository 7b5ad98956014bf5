/*
 * End-to-end checks that each reader-information call of the RP450c configuration manager sends
 * the expected command over Bluetooth and turns the programmed reply into the expected response
 * map. A test programs replies with session.answer or with answerInTurn, which gives one reply per
 * send, in order. It then calls the configuration method with session.responses as the handler and
 * reads the resulting map, counting sent commands with the base-class helpers. Replies are hex
 * text ending in a status, 9000 for success. field builds the space-padded ASCII fields that give
 * records their fixed widths.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.FirmwareChecksumType;
import com.valnetia.roamreaderunifiedapi.constants.FirmwareComponentType;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.CertificateFilesVersionInfo;
import com.valnetia.roamreaderunifiedapi.data.KeyMappingInfo;
import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfoExt;
import com.valnetia.roamreaderunifiedapi.utils.HexUtils;
import com.valnetia.roamreaderunifiedapi.utils.LandiCommandHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/**
 * Reader information, end to end: RoamReaderUnifiedAPI's manager, LandiCommunicationManager, the
 * Bluetooth link and the reader stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderInformationEndToEndTest extends Rp450cOverBluetoothEndToEnd {

    /**
     * The text as ASCII hex, padded with spaces to width bytes.
     */
    static String field(String text, int width) {
        // Padding counts characters, so the width is in bytes only for single-byte ASCII, and
        // longer text is not cut. Example: field("1.0", 10) gives 312E30 followed by seven 20
        // pairs, 20 hex digits in all.
        StringBuilder padded = new StringBuilder(text);
        while (padded.length() < width) {
            padded.append(' ');
        }
        return HexUtils.convertASCII2HexaDecimal(padded.toString());
    }

    @Test
    public void readVersionExtGivesTheExtendedVersionRecord() throws Exception {
        // The record is laid out field by field: two 64-byte names, three name-plus-version pairs
        // of 64 + 10 bytes, fifteen kernels of 32 + 10, then 10, 64 and 10 bytes. That is 128 +
        // 222 + 630 + 84 = 1064 bytes before the status.
        StringBuilder record = new StringBuilder(field("CONTACT APP", 64)).append(field("CLESS APP", 64))
                .append(field("HW L1", 64)).append(field("1.0", 10)).append(field("SW L1", 64)).append(field("1.1", 10))
                .append(field("SW L2", 64)).append(field("2.1", 10));
        for (int i = 1; i <= 15; i++) {
            record.append(field("KERNEL" + i, 32)).append(field("K" + i, 10));
        }
        record.append(field("PED 3", 10)).append(field("RP450C-HW", 64)).append(field("RP450c", 10));
        session.answer(LandiCommandHelper.getReadVersionCommandExt(), record + "9000");

        configuration.readVersionExt(session.responses);

        Map response = nextSuccess(Command.ReadVersionExt);
        ReaderVersionInfoExt info = (ReaderVersionInfoExt) response.get(Parameter.ReaderVersionInfoExt);
        assertEquals("RP450C-HW", info.getHardwareType());
        assertEquals("PED 3", info.getPedVersion());
        assertEquals(15, info.getKernelInfo().size());
        // Besides the response, a CommandSent progress event is queued, and nextProgress reads it
        // apart from the responses.
        assertTrue(session.responses.nextProgress().startsWith("CommandSent"));
    }

    @Test
    public void capabilitiesAreReadOncePerConnection() throws Exception {
        String command = LandiCommandHelper.getReadCapabilitiesCommand();
        // The reply is fixed-width, with the serial number in its last 18 bytes. The leading bytes
        // are given as the reader sends them.
        String capabilities = "E0F8C8" + "00000000" + "18" + "000000000000" + field("SN4501234567890123", 18);
        session.answer(command, capabilities + "9000");

        configuration.getDeviceCapabilities(session.responses);
        assertEquals("SN4501234567890123", session.responses.next().get(Parameter.InterfaceDeviceSerialNumber));
        // The second call is answered from the capabilities kept on the first call, so the count
        // below stays at 1.
        configuration.getDeviceCapabilities(session.responses);
        Map kept = session.responses.next();
        assertEquals(ResponseCode.Success, kept.get(Parameter.ResponseCode));
        assertEquals("SN4501234567890123", kept.get(Parameter.InterfaceDeviceSerialNumber));
        assertEquals(1, sent(command));

        // A new connection asks the reader again.
        session.manager.initialize(session.app, session);
        assertEquals("connected", session.nextStatus());
        configuration.getDeviceCapabilities(session.responses);
        assertEquals("SN4501234567890123", session.responses.next().get(Parameter.InterfaceDeviceSerialNumber));
        assertEquals(2, sent(command));
    }

    @Test
    public void aShortCapabilitiesReplyIsAnErrorAndIsNotKept() throws Exception {
        String command = LandiCommandHelper.getReadCapabilitiesCommand();
        // The same leading bytes come without the serial field. Parsing fails with UnknownError,
        // and because the failed reply is not kept, the second call sends the command again and
        // the count is 2.
        session.answer(command, "E0F8C800000000189000");

        configuration.getDeviceCapabilities(session.responses);
        Map response = session.responses.next();
        assertEquals(ResponseCode.Error, response.get(Parameter.ResponseCode));
        assertEquals(ErrorCode.UnknownError, response.get(Parameter.ErrorCode));
        configuration.getDeviceCapabilities(session.responses);
        assertEquals(ResponseCode.Error, session.responses.next().get(Parameter.ResponseCode));
        assertEquals(2, sent(command));
    }

    @Test
    public void deviceInfoIsReadPageByPageAndGivenWhole() throws Exception {
        String command = LandiCommandHelper.getReadDeviceInfoCommand();
        // Pages starting 01 are followed by more and the page starting 00 ends the reading, and
        // their text is joined in order. Once the turns run out, the last reply keeps being given,
        // which is why the next reading below gets only "os=2.1".
        session.answerInTurn(command, "01" + field("model=RP450c;", 13) + "9000",
                "01" + field("serial=45001;", 13) + "9000", "00" + field("os=2.1", 6) + "9000");

        configuration.readDeviceInfo(session.responses);

        Map response = nextSuccess(Command.ReadDeviceInfo);
        assertEquals("model=RP450c;serial=45001;os=2.1", response.get(Parameter.DeviceInfo));
        assertEquals(3, sent(command));

        // The next reading starts afresh.
        configuration.readDeviceInfo(session.responses);
        assertEquals("os=2.1", session.responses.next().get(Parameter.DeviceInfo));
    }

    @Test
    public void deviceInfoReadingThatFailsLeavesNoPagesForTheNext() throws Exception {
        String command = LandiCommandHelper.getReadDeviceInfoCommand();
        // The first reading gets a page, then a bare 9000 with no data. The second gets a page,
        // then 6A82. The third gets only the 00 page, and its result shows no page from the failed
        // readings was carried over.
        session.answerInTurn(command, "01" + field("model=RP450c;", 13) + "9000", "9000",
                "01" + field("model=RP450c;", 13) + "9000", "6A82", "00" + field("os=2.1", 6) + "9000");

        // A page without data, then an error status of the reader, each end a reading.
        configuration.readDeviceInfo(session.responses);
        assertEquals(ResponseCode.Error, session.responses.next().get(Parameter.ResponseCode));
        configuration.readDeviceInfo(session.responses);
        assertEquals(ResponseCode.Error, session.responses.next().get(Parameter.ResponseCode));

        configuration.readDeviceInfo(session.responses);
        assertEquals("os=2.1", nextSuccess(Command.ReadDeviceInfo).get(Parameter.DeviceInfo));
    }

    @Test
    public void batteryLevelIsAtMost100AndUnknownWhileCharging() throws Exception {
        // 0x6E is 110 and is reported as 100. For the charging-status command, FF means charging
        // with level -1, and 0x47 is reported as 71, not charging.
        session.answer(LandiCommandHelper.getBatteryStatusCommand(), "6E9000");
        session.answerInTurn(LandiCommandHelper.getBatteryLevelWithChargingStatusCommand(), "FF9000", "479000");

        configuration.getBatteryStatus(session.responses);
        Map status = session.responses.next();
        assertEquals(Command.BatteryInfo, status.get(Parameter.Command));
        assertEquals(100, status.get(Parameter.BatteryLevel));
        configuration.getBatteryLevelWithChargingStatus(session.responses);
        Map charging = session.responses.next();
        assertEquals(Command.BatteryInfoWithChargingStatus, charging.get(Parameter.Command));
        assertEquals(Boolean.TRUE, charging.get(Parameter.IsDeviceCharging));
        assertEquals(-1, charging.get(Parameter.BatteryLevel));
        configuration.getBatteryLevelWithChargingStatus(session.responses);
        Map level = session.responses.next();
        assertEquals(Boolean.FALSE, level.get(Parameter.IsDeviceCharging));
        assertEquals(71, level.get(Parameter.BatteryLevel));
    }

    @Test
    public void batteryInfoGivesTheReadersBatteryRecord() throws Exception {
        // The JSON record is sent as hex text. A key it lacks, such as a temperature, comes back
        // as "not available" rather than being left out.
        String json = "{\"battery_info\":{\"status\":\"charging\",\"power_type\":\"usb\",\"capacity\":\"87\","
                + "\"capacity_level\":\"high\",\"cycles\":\"12\"}}";
        session.answer(LandiCommandHelper.getGetBatteryInfoCommand(), HexUtils.convertASCII2HexaDecimal(json) + "9000");

        configuration.getBatteryInfo(session.responses);

        Map response = nextSuccess(Command.GetBatteryInfo);
        assertEquals("charging", response.get(Parameter.BatteryInfoStatus));
        assertEquals("87", response.get(Parameter.BatteryInfoCapacity));
        assertEquals("not available", response.get(Parameter.BatteryInfoTemperature));
    }

    @Test
    public void retrieveKsnAsksForKeyLocator1AndGivesTheKsn() throws Exception {
        // Only the command for key locator 1 is answered, with the KSN followed by the success
        // status.
        session.answer(LandiCommandHelper.getRetrieveKSNCommand(1), "FFFF9876543210E000019000");

        configuration.retrieveKSN(session.responses);

        Map response = session.responses.next();
        assertEquals(Command.RetrieveKSN, response.get(Parameter.Command));
        assertEquals("FFFF9876543210E00001", response.get(Parameter.KSN));
        // The exact bytes retrieveKSN must send, and only once.
        assertEquals(1, sent("FF8500050008000000010000000000"));
    }

    @Test
    public void keyMappingInfoListsTheReadersKeys() throws Exception {
        // Each bracketed entry is one key. The entry with a KSN lands in the DUKPT list and the
        // one with a KCV in the 3DES list.
        String keys = "[KYN:PIN DUKPT;KSN:FFFF9876543210E00001;CPD:AB12;][KYN:MAC;KCV:5A3C1F;]";
        session.answer(LandiCommandHelper.getReadKeyMappingInfoCommand(), HexUtils.convertASCII2HexaDecimal(keys) + "9000");

        configuration.readKeyMappingInfo(session.responses);

        Map response = session.responses.next();
        assertEquals(ResponseCode.Success, response.get(Parameter.ResponseCode));
        KeyMappingInfo info = (KeyMappingInfo) response.get(Parameter.KeyMappingInfo);
        assertEquals("PIN DUKPT", info.getDukptKeyList().get(0).getKeyName());
        assertEquals("FFFF9876543210E00001", info.getDukptKeyList().get(0).getKsn());
        assertEquals("5A3C1F", info.getThreeDesKeyList().get(0).getKcv());
    }

    @Test
    public void certificateFilesVersionGivesEachFileOrNotAvailable() throws Exception {
        StringBuilder files = new StringBuilder();
        // Eleven 64-byte names in fixed positions: TARC1 is seventh and the customer certificate
        // eleventh. The second reply holds only one field and must give
        // CertificateFilesVersionInfoNotAvailable.
        for (String name : new String[] {"FLRC1", "FSRC1", "ALRC1", "ASRC1", "BRC1", "ERC1", "TARC1",
                "IMSROOT2", "RKMSSIGN2", "RKMSENC2", "CUSTOMER3"}) {
            files.append(field(name, 64));
        }
        session.answerInTurn(LandiCommandHelper.getReadCertificateFilesVersionCommand(), files + "9000", field("FLRC1", 64) + "9000");

        configuration.readCertificateFilesVersion(session.responses);
        Map response = session.responses.next();
        assertEquals(ResponseCode.Success, response.get(Parameter.ResponseCode));
        CertificateFilesVersionInfo info = (CertificateFilesVersionInfo) response.get(Parameter.CertificateFilesVersionInfo);
        // Values keep their padding, so they are trimmed before comparing.
        assertEquals("CUSTOMER3", info.getCustomerCertificate().trim());
        assertEquals("TARC1", info.getTarcVersion().trim());

        configuration.readCertificateFilesVersion(session.responses);
        Map shortReply = session.responses.next();
        assertEquals(ResponseCode.Error, shortReply.get(Parameter.ResponseCode));
        assertEquals(ErrorCode.CertificateFilesVersionInfoNotAvailable, shortReply.get(Parameter.ErrorCode));
    }

    @Test
    public void firmwareVersionOfAComponentIsNamedByTheReader() throws Exception {
        // The JSON name value is itself the hex text of a padded name, and the whole JSON is
        // hex-encoded again for the reply. The response must give it decoded and trimmed to
        // "CFG-2.4".
        String json = "{\"dynamic_config\":{\"name\":\"" + field("CFG-2.4", 10) + "\"}}";
        session.answer(LandiCommandHelper.getGetFirmwareVersionCommand(FirmwareComponentType.DynamicConfiguration),
                HexUtils.convertASCII2HexaDecimal(json) + "9000");

        configuration.getFirmwareVersion(FirmwareComponentType.DynamicConfiguration, session.responses);

        Map response = nextSuccess(Command.GetFirmwareVersion);
        assertEquals("CFG-2.4", response.get(Parameter.FirmwareVersion));
    }

    @Test
    public void firmwareChecksumIsTheReadersText() throws Exception {
        session.answer(LandiCommandHelper.getFirmwareChecksumCommand(FirmwareChecksumType.StaticSoftware),
                HexUtils.convertASCII2HexaDecimal("3F2A9C01") + "9000");

        configuration.getFirmwareChecksumInfo(FirmwareChecksumType.StaticSoftware, session.responses);

        Map response = session.responses.next();
        assertEquals(Command.GetFirmwareChecksumInfo, response.get(Parameter.Command));
        assertEquals("3F2A9C01", response.get(Parameter.FirmwareChecksum));
    }

    /**
     * 18 counters of four bytes, the i-th (from 0) holding 100 + i.
     */
    private static String counters() {
        // Each counter is eight hex digits, for example i = 7 gives 0000006B, so the block is 18 ×
        // 4 = 72 bytes.
        StringBuilder counters = new StringBuilder();
        for (int i = 0; i < 18; i++) {
            counters.append(String.format("%08X", 100 + i));
        }
        return counters.toString();
    }

    @Test
    public void statisticsAndSystemCounterReadTheSameCountersAShortReplyFails() throws Exception {
        // Both calls send one command, so one answerInTurn serves them. The third reply holds a
        // single four-byte counter.
        assertEquals(LandiCommandHelper.getDeviceStatisticsCommand(), LandiCommandHelper.getGetSystemCounterCommand());
        session.answerInTurn(LandiCommandHelper.getGetSystemCounterCommand(), counters() + "9000", counters() + "9000",
                "000000649000");

        configuration.getDeviceStatistics(session.responses);
        Map statistics = nextSuccess(Command.DeviceStatistics);
        assertEquals(100, statistics.get(Parameter.SystemCountPowerON));
        // The values pick counter positions: 100 is index 0, 107 is index 7 and 117 is the last,
        // index 17.
        assertEquals(107, statistics.get(Parameter.SystemCountChipInsertions));
        assertEquals(117, statistics.get(Parameter.SystemCountCommands));
        configuration.getSystemCounter(session.responses);
        Map counter = nextSuccess(Command.GetSystemCounter);
        assertEquals(100, counter.get(Parameter.PowerCycles));
        assertEquals(117, counter.get(Parameter.CommandsProcessed));

        configuration.getSystemCounter(session.responses);
        Map shortReply = session.responses.next();
        assertEquals(ResponseCode.Error, shortReply.get(Parameter.ResponseCode));
        // A short reply gives an error with no counter keys at all, not zeros.
        assertFalse(shortReply.containsKey(Parameter.PowerCycles));
    }

    @Test
    public void echoCommandIsAnsweredByTheReader() throws Exception {
        // The reply carries the nine bytes 01 to 09 that the sent command below also carries.
        session.answer("FFFFFFFF", "0102030405060708099000");

        configuration.launchEchoCommand(session.responses);

        nextSuccess(Command.EchoCommand);
        assertEquals(1, sent("FFFFFFFF0009010203040506070809"));
    }

    @Test
    public void errorStatusOfTheReaderReachesTheHandler() throws Exception {
        session.answer(LandiCommandHelper.getBatteryStatusCommand(), "6A82");

        configuration.getBatteryStatus(session.responses);

        Map response = session.responses.next();
        assertEquals(Command.BatteryInfo, response.get(Parameter.Command));
        assertEquals(ResponseCode.Error, response.get(Parameter.ResponseCode));
        assertEquals(ErrorCode.getEnum(0x6A82), response.get(Parameter.ErrorCode));
    }

    @Test
    public void lastErrorCodeIsTheLinksLastErrorAndAsksNothing() throws Exception {
        // The reader leaves the battery status unanswered until the command is cancelled, which
        // the link reports as its error 12.
        configuration.getBatteryStatus(session.responses);
        assertTrue(session.responses.nextProgress().startsWith("CommandSent"));
        // Cancelling ends the waiting command with an error response rather than leaving it
        // pending.
        session.manager.getTransactionManager().cancelLastCommand();
        Map cancelled = session.responses.next();
        assertEquals(ErrorCode.CommandCancelledUponReceiptOfACancelWaitCommand, cancelled.get(Parameter.ErrorCode));
        // The count is taken after the cancel, so the equality below proves getLastErrorCode sends
        // nothing to the reader.
        int commands = session.reader.commands().size();

        configuration.getLastErrorCode(session.responses);

        Map response = nextSuccess(Command.LastErrorCode);
        assertEquals(12, response.get(Parameter.LastErrorCode));
        assertEquals(commands, session.reader.commands().size());
    }
}
