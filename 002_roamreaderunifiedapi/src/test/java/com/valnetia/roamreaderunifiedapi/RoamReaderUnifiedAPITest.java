/*
 * Checks that getDeviceManager maps each MOBY type to its own manager class, both in the plain
 * form and in the form that takes a communication link.
 */
package com.valnetia.roamreaderunifiedapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiCommunicationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoamReaderUnifiedAPITest {

    @Test
    public void eachMobyTypeGivesAManagerOfThatType() {
        DeviceType[] types = {DeviceType.MOBY3000, DeviceType.MOBY5500, DeviceType.MOBY6500, DeviceType.MOBY8500, DeviceType.MOBY9500};
        for (DeviceType type : types) {
            DeviceManager manager = new RoamReaderUnifiedAPI().getDeviceManager(type);
            assertEquals(type, manager.getType());
            // substring(4) drops the first four letters of the enum name, so MOBY5500 must give a
            // class named MOBY5500DeviceManager.
            assertEquals("MOBY" + type.name().substring(4) + "DeviceManager", manager.getClass().getSimpleName());

            // The second form builds the manager on the link it is given.
            LandiCommunicationManager link = new LandiCommunicationManager();
            BaseDeviceManager onLink = (BaseDeviceManager) new RoamReaderUnifiedAPI().getDeviceManager(type, link);
            assertEquals(type, onLink.getType());
            // assertSame proves the manager keeps the very instance passed in, through the
            // package-visible communicationManager field.
            assertSame(link, onLink.communicationManager);
        }
    }
}
