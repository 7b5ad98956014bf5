package com.valnetia.roamreaderunifiedapi.magstripereaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.stubs.SwiperStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class G4XDeviceManagerTest {

    private final SwiperStandIn swiper = new SwiperStandIn("G4x 1.2.3");
    private final List<Map> responses = new ArrayList<>();
    private final List<String> statuses = new ArrayList<>();
    private final DeviceResponseHandler handler = new DeviceResponseHandler() {
        @Override
        public void onResponse(Map responseData) {
            responses.add(responseData);
        }

        @Override
        public void onProgress(ProgressMessage message, String additionalMessage) {
        }
    };
    private final DeviceStatusHandler statusHandler = new DeviceStatusHandler() {
        @Override
        public void onConnected() {
            statuses.add("connected");
        }

        @Override
        public void onDisconnected() {
            statuses.add("disconnected");
        }

        @Override
        public void onError(String message) {
            statuses.add("error");
        }
    };
    private G4XDeviceManager manager;

    @Before
    public void connect() {
        StandInSwiperBinding.standIn = swiper;
        // As RoamReaderUnifiedAPI.getDeviceManager(DeviceType.G4x) makes it.
        manager = new G4XDeviceManager();
        manager.initialize(RuntimeEnvironment.getApplication(), statusHandler);
    }

    @Test
    public void connectsReadsVersionAndSwipeArrivesAsTrackData() {
        assertEquals("connected", statuses.get(0));
        manager.readVersion(handler);
        manager.waitForMagneticCardSwipe(handler);
        swiper.swipe("%B4111111111111111^DOE/JOHN^2512101000000000000?", ";4111111111111111=25121010000000000000?");

        assertEquals("G4x 1.2.3", responses.get(0).get(Parameter.ReaderVersion));
        Map swipe = responses.get(1);
        assertEquals(Command.WaitForMagneticCardSwipe, swipe.get(Parameter.Command));
        assertEquals(ResponseCode.Success, swipe.get(Parameter.ResponseCode));
        assertEquals("411111******1111", swipe.get(Parameter.PAN));
        assertEquals("DOE/JOHN", swipe.get(Parameter.CardHolderName));
        assertEquals("2512", swipe.get(Parameter.CardExpDate));
        assertEquals(swiper.getKsn(), swipe.get(Parameter.KSN));
        assertTrue(((String) swipe.get(Parameter.EncryptedTrack)).length() >= 16);
    }

    @Test
    public void swipeTheSwiperCannotDecodeIsTrackReadError() {
        manager.waitForMagneticCardSwipe(handler);
        swiper.swipe("not a track", null);

        assertEquals(ResponseCode.Error, responses.get(0).get(Parameter.ResponseCode));
        assertEquals(ErrorCode.TRACK_READ_ERROR, responses.get(0).get(Parameter.ErrorCode));
    }
}
