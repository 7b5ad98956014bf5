/*
 * Drives the display commands of an RP750x over USB. Each test goes through the DisplayControl
 * taken from the session's manager. Every call either reaches the reader with an exact frame and
 * gets success, or is turned down before sending with InvalidParameters. succeeds and refused hold
 * those two outcomes. refused compares the reader's frame count before and after, so validation
 * must happen before anything is written to the link.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import static org.junit.Assert.assertEquals;

import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.ReaderSession;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.DisplayTextCharset;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;
import com.valnetia.roamreaderunifiedapi.utils.HexUtils;
import com.valnetia.roamreaderunifiedapi.utils.LandiCommandHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The display of an RP750x end to end: RoamReaderUnifiedAPI's manager, its DisplayControl,
 * LandiCommunicationManager, the USB link and the reader stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplayControlEndToEndTest {

    private ReaderSession session;
    /**
     * Taken from the same manager as session, so its commands travel over the session's USB link.
     */
    private DisplayControl display;

    @Before
    public void connect() throws Exception {
        session = ReaderSession.overUsb(DeviceType.RP750x);
        display = session.manager.getDisplayControl();
    }

    @After
    public void release() {
        session.release();
    }

    /**
     * Hex of the last frame the reader got; throws if none was sent.
     */
    private String lastCommand() {
        List<byte[]> commands = session.reader.commands();
        return ByteUtils.byteArray2HexString(commands.get(commands.size() - 1));
    }

    /**
     * The reader answers commandHex with success; call must send it and give the handler a
     * success of the given command.
     */
    private void succeeds(String commandHex, Command command, Consumer<DisplayControl> call) throws Exception {
        // Registered first so the reply already awaits the frame; the reader answers frames that
        // start with commandHex.
        session.answer(commandHex, "9000");
        call.accept(display);
        Map response = session.responses.next();
        assertEquals(command, response.get(Parameter.Command));
        assertEquals(ResponseCode.Success, response.get(Parameter.ResponseCode));
        assertEquals(commandHex, lastCommand());
    }

    /**
     * call must be refused with InvalidParameters under the given command, sending nothing.
     */
    private void refused(Command command, Consumer<DisplayControl> call) throws Exception {
        // Counted before the call, so an unchanged count proves the refusal happened before
        // anything was sent.
        int sent = session.reader.commands().size();
        call.accept(display);
        Map response = session.responses.next();
        assertEquals(command, response.get(Parameter.Command));
        assertEquals(ResponseCode.Error, response.get(Parameter.ResponseCode));
        assertEquals(ErrorCode.InvalidParameters, response.get(Parameter.ErrorCode));
        // Equal counts also mean no partial frame reached the reader.
        assertEquals(sent, session.reader.commands().size());
    }

    @Test
    public void writeTextSendsColumnLineAndTextAndRefusesEmvL9() throws Exception {
        // "PAY 1.00" is 8 characters, so its hex is 8 bytes.
        String text = HexUtils.convertASCII2HexaDecimal("PAY 1.00");
        // Charset 08, length 8 + 2, column 3 then line 1.
        succeeds("FF050008" + "0A" + "0301" + text + "00", Command.DisplayText,
                control -> control.writeText(1, 3, DisplayTextCharset.UTF8, text, session.responses));
        // EMVL9 is rejected for plain writeText while UTF8 is accepted.
        refused(Command.DisplayText, control -> control.writeText(1, 3, DisplayTextCharset.EMVL9, text, session.responses));
        // Through the code table the charset follows the length, and counts in it.
        succeeds("FF050001" + "0B" + "01" + "0301" + text + "00", Command.DisplayText,
                control -> control.writeTextUsingCodeTable(1, 3, DisplayTextCharset.EMVL2, text, session.responses));
    }

    @Test
    public void clearDisplaySucceeds() throws Exception {
        succeeds(LandiCommandHelper.getClearDisplayCommand(), Command.ClearDisplay,
                control -> control.clearDisplay(session.responses));
    }

    @Test
    public void returnToHomeScreenSucceeds() throws Exception {
        succeeds(LandiCommandHelper.getReturnToHomeScreenCommand(), Command.ReturnToHomeScreen,
                control -> control.returnToHomeScreen(session.responses));
    }

    @Test
    public void showMenuOptionsGivesTheChosenOptionOrTheAbort() throws Exception {
        String title = HexUtils.convertASCII2HexaDecimal("TIP?");
        List<String> options = Arrays.asList(HexUtils.convertASCII2HexaDecimal("10%"), HexUtils.convertASCII2HexaDecimal("NO"));
        String menu = LandiCommandHelper.getCustomMenuSelectionCommand(title, options, DisplayTextCharset.Default);
        // The reply "029000" yields selection 2 with status 9000; the menu frame comes from the
        // same helper the control is expected to use.
        session.answer(menu, "029000");

        display.showMenuOptions(title, options, DisplayTextCharset.Default, session.responses);
        Map response = session.responses.next();
        assertEquals(Command.CustomMenuSelection, response.get(Parameter.Command));
        assertEquals(ResponseCode.Success, response.get(Parameter.ResponseCode));
        assertEquals(2, response.get(Parameter.CustomMenuSelectionResponse));
        assertEquals(menu, lastCommand());

        // The cardholder aborts the next menu.
        List<String> other = Collections.singletonList(HexUtils.convertASCII2HexaDecimal("OK"));
        // This reply is bound to the one-option menu's frame, so it does not answer the earlier
        // menu. "FFFF" is read as the cardholder aborting.
        session.answer(LandiCommandHelper.getCustomMenuSelectionCommand(title, other, DisplayTextCharset.Default), "FFFF");
        display.showMenuOptions(title, other, DisplayTextCharset.Default, session.responses);
        response = session.responses.next();
        assertEquals(ResponseCode.Error, response.get(Parameter.ResponseCode));
        assertEquals(ErrorCode.CustomMenuSelectionAborted, response.get(Parameter.ErrorCode));

        // An empty option list is turned down without a frame being sent.
        refused(Command.CustomMenuSelection,
                control -> control.showMenuOptions(title, Collections.emptyList(), DisplayTextCharset.Default, session.responses));
    }

    @Test
    public void backlightIsSwitchedAndItsControlTakesLevelsFrom1To100() throws Exception {
        succeeds(LandiCommandHelper.getEnableBacklightCommand(true), Command.EnableBacklight,
                control -> control.enableBackLight(true, session.responses));
        // 100 is the top accepted level; 0 and 101 just outside the range are refused below, with
        // nothing sent.
        succeeds(LandiCommandHelper.getSetBacklightControlCommand(true, (byte) 100), Command.SetBacklightControl,
                control -> control.setBacklightControl(true, (byte) 100, session.responses));
        refused(Command.SetBacklightControl, control -> control.setBacklightControl(true, (byte) 0, session.responses));
        refused(Command.SetBacklightControl, control -> control.setBacklightControl(true, (byte) 101, session.responses));
    }

    @Test
    public void backgroundTakesAnImageOrAColour() throws Exception {
        succeeds(LandiCommandHelper.getChangeBackgroundImageCommand("logo.png"), Command.ChangeBackgroundImage,
                control -> control.changeBackgroundImage("logo.png", session.responses));
        // Red 255, green 128, blue 0 go through the same helper the control must match.
        succeeds(LandiCommandHelper.getChangeBackgroundColorCommand(255, 128, 0), Command.ChangeBackgroundColor,
                control -> control.changeBackgroundColor(255, 128, 0, session.responses));
    }
}
