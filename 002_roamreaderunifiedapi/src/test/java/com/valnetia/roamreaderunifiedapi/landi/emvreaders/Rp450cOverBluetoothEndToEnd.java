/*
 * Base for the end-to-end tests of reader information, configuration and provisioning. The @Before
 * method opens a new Bluetooth session with an RP450c and keeps its configuration manager, and the
 * @After method releases it, so every test starts connected and ends released. The helpers read
 * the reader's command log and the response queue that the subclasses check.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import static org.junit.Assert.assertEquals;

import com.valnetia.roamreaderunifiedapi.ConfigurationManager;
import com.valnetia.roamreaderunifiedapi.ReaderSession;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;

import org.junit.After;
import org.junit.Before;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * For the end-to-end tests of reader information, configuration and provisioning: an RP450c on
 * the reader stand-in over Bluetooth, connected for each test and released after it.
 */
abstract class Rp450cOverBluetoothEndToEnd {

    ReaderSession session;
    ConfigurationManager configuration;

    @Before
    public void connect() throws Exception {
        session = ReaderSession.overBluetooth(DeviceType.RP450c);
        configuration = session.manager.getConfigurationManager();
    }

    @After
    public void release() {
        session.release();
    }

    /**
     * The commands the reader got, oldest first, as hex.
     */
    List<String> sent() {
        List<String> sent = new ArrayList<>();
        for (byte[] command : session.reader.commands()) {
            sent.add(ByteUtils.byteArray2HexString(command));
        }
        return sent;
    }

    /**
     * How often the reader got the command.
     */
    int sent(String commandHex) {
        // Only whole commands count, so commandHex must be the full command in the form
        // byteArray2HexString gives.
        return Collections.frequency(sent(), commandHex);
    }

    /**
     * The next response, checked to be the success of the command.
     */
    Map nextSuccess(Command command) throws InterruptedException {
        Map response = session.responses.next();
        // The command is checked before the response code, so a response to the wrong command
        // fails on that first.
        assertEquals(command, response.get(Parameter.Command));
        assertEquals(ResponseCode.Success, response.get(Parameter.ResponseCode));
        return response;
    }
}
