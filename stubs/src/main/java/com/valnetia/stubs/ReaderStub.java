package com.valnetia.stubs;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the card reader: the device at the far end of a USB, Bluetooth or audio link.
 * A test tells it what to answer to each command; a link class (UsbReaderLink, ...) carries the
 * bytes with that link's framing and hands each command it unpacks to reply().
 */
public class ReaderStub {

    private final List<byte[]> mCommands = new ArrayList<byte[]>();
    private final List<byte[][]> mAnswers = new ArrayList<byte[][]>();
    private final DownloadSession mDownload = new DownloadSession();
    private final Map<byte[][], ArrayDeque<byte[]>> mTurns = new IdentityHashMap<byte[][], ArrayDeque<byte[]>>();

    /**
     * Answers every later command that starts with the given bytes; the longest match wins.
     */
    public synchronized void answer(byte[] command, byte[] reply) {
        mAnswers.add(new byte[][] { command.clone(), reply.clone() });
    }

    /**
     * Records a command the reader received and returns its answer: the one the test set, else
     * the download protocol's (DownloadSession), else null.
     */
    public synchronized byte[] reply(byte[] command) {
        mCommands.add(command.clone());
        byte[][] best = null;
        int bestLength = -1;
        for (byte[][] entry : mAnswers) {
            byte[] prefix = entry[0];
            if (prefix.length > bestLength && command.length >= prefix.length
                    && Arrays.equals(prefix, Arrays.copyOf(command, prefix.length))) {
                best = entry;
                bestLength = prefix.length;
            }
        }
        return best == null ? mDownload.reply(command) : nextReply(best);
    }

    /**
     * The file received by the last download.
     */
    public synchronized byte[] downloadedFile() {
        return mDownload.file();
    }

    /**
     * The commands received so far, oldest first.
     */
    public synchronized List<byte[]> commands() {
        return new ArrayList<byte[]>(mCommands);
    }

    /**
     * Answers the later commands that start with the given bytes with the replies in turn, the
     * last one again once the others are used; the longest match wins, as with answer().
     */
    public synchronized void answerInTurn(byte[] command, byte[]... replies) {
        byte[][] entry = new byte[][] { command.clone(), replies[0].clone() };
        ArrayDeque<byte[]> rest = new ArrayDeque<byte[]>();
        for (int i = 1; i < replies.length; i++) {
            rest.add(replies[i].clone());
        }
        mAnswers.add(entry);
        mTurns.put(entry, rest);
    }

    private byte[] nextReply(byte[][] entry) {
        byte[] reply = entry[1].clone();
        ArrayDeque<byte[]> rest = mTurns.get(entry);
        if (rest != null && !rest.isEmpty()) {
            entry[1] = rest.poll();
        }
        return reply;
    }
}
