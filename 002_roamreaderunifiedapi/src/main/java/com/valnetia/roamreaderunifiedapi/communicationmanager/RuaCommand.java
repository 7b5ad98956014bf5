/*
 * Bundles a command, its hex data and a timeout kept in seconds into an immutable value, and
 * forwards them through execute to any BaseCommunicationManager.
 */
package com.valnetia.roamreaderunifiedapi.communicationmanager;

import com.valnetia.roamreaderunifiedapi.communicationadapter.CommandCallback;
import com.valnetia.roamreaderunifiedapi.constants.Command;

/**
 * One reader command: its Command tag, its data as hex and how many seconds to wait for the answer.
 */
public class RuaCommand {

    private final Command command;
    private final String data;
    private final int timeoutInSeconds;

    public RuaCommand(Command command, String data, int timeoutInSeconds) {
        this.command = command;
        this.data = data;
        this.timeoutInSeconds = timeoutInSeconds;
    }

    /**
     * Sends the command through the manager, which counts the timeout in milliseconds.
     */
    public void execute(BaseCommunicationManager manager, CommandCallback callback) {
        // Seconds become milliseconds here, so 30 becomes 30000; above 2147483 seconds the product
        // overflows int.
        manager.execute(command, data, timeoutInSeconds * 1000, callback);
    }
}
