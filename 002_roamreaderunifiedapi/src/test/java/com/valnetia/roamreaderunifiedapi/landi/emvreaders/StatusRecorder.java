/*
 * Records each DeviceStatusHandler callback as a string on a blocking queue, which next hands out
 * one at a time through ReaderSession.next; awaitRelease waits on the same queue.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.ReaderSession;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * A status handler that records what it is told, for tests.
 */
class StatusRecorder implements DeviceStatusHandler {

    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();

    @Override
    public void onConnected() {
        events.add("connected");
    }

    @Override
    public void onDisconnected() {
        events.add("disconnected");
    }

    @Override
    public void onError(String message) {
        events.add("error " + message);
    }

    /**
     * The next status within 10 s, running what the main looper has meanwhile; null if none.
     */
    String next() throws InterruptedException {
        return ReaderSession.next(events);
    }

    /**
     * Releases manager and waits until the release is done, the link closed.
     */
    void awaitRelease(DeviceManager manager) throws InterruptedException {
        // The release callback goes through onError, so its marker "error released" queues behind
        // any earlier statuses; the loop throws those away and also stops when next gives null.
        manager.release(() -> onError("released"));
        String event;
        do {
            event = next();
        } while (event != null && !event.equals("error released"));
    }
}
