/*
 * Extends the TLV USB open with one step. Once the link is up, the boot command from
 * LandiCommandHelper is sent, and the open waits up to BOOT_REPLY_WAIT_MS for any answer before
 * returning. The wait runs on the thread doing the open, so success is reported only after the
 * boot step has ended. A failed TLV open returns its status unchanged and sends no boot command.
 */
package com.valnetia.roamreaderunifiedapi.landi.communicationadapter.behaviors;

import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiCommunicationAdapter;
import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;
import com.valnetia.roamreaderunifiedapi.utils.LandiCommandHelper;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Opens the reader over USB with TLV frames, then sends the boot command that makes a reader still
 * in its boot loader start its application. A reader already running answers or ignores it, so the
 * answer only ends the wait and the open succeeds either way.
 */
public class USBForcedUserModeConnectionBehavior extends USBTLVConnectionBehavior {

    private static final String TAG = USBForcedUserModeConnectionBehavior.class.getSimpleName();
    /**
     * Used both as the exchange timeout and as the limit of the latch wait.
     */
    private static final long BOOT_REPLY_WAIT_MS = 1000;

    @Override
    public DeviceStatus open(LandiCommunicationAdapter adapter, DeviceConnectionInfo info) {
        DeviceStatus status = super.open(adapter, info);
        if (status == DeviceStatus.OPEN_DEVICE_SUCCESS) {
            forceUserMode(adapter.getLinkManager());
            // Makes the adapter the link's callback again after the boot exchange, which was given
            // a callback of its own.
            adapter.getLinkManager().setCallBack(adapter);
        }
        return status;
    }

    private void forceUserMode(CommunicationManagerBase manager) {
        // Counted down by any outcome of the exchange: a reply, a timeout or an error.
        final CountDownLatch answered = new CountDownLatch(1);
        List<Byte> boot = new ArrayList<>();
        // exchangeData takes the bytes as a List<Byte>, so the hex command is converted and boxed
        // byte by byte.
        for (byte b : ByteUtils.hexString2Bytes(LandiCommandHelper.getBootCommand())) {
            boot.add(b);
        }
        int result = manager.exchangeData(boot, BOOT_REPLY_WAIT_MS, new CommunicationCallBack() {
            @Override
            public void onSendOK() {
            }

            @Override
            public void onProgress(byte[] data) {
            }

            @Override
            public void onReceive(byte[] data) {
                answered.countDown();
            }

            @Override
            public void onTimeout() {
                answered.countDown();
            }

            @Override
            public void onError(int code, String msg) {
                answered.countDown();
            }
        });
        LogUtils.write(TAG, "forceUserMode::" + result);
        // A nonzero result from exchangeData skips the wait entirely.
        if (result == 0) {
            try {
                // The wait ends after at most 1000 ms even if no callback fires. Whether the latch
                // reached zero is not checked.
                answered.await(BOOT_REPLY_WAIT_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // The interrupt flag is restored, so the code that called the open can still see
                // it.
                Thread.currentThread().interrupt();
            }
        }
    }
}
