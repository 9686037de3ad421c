/*
 * Saves a fully filled DeviceState through DeviceDao, reads it back by serial number, renames it
 * and removes it, then checks that the usage and control DAOs hold nothing for that serial.
 */
package com.melnovan.mynt.persistence.db.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melnovan.mynt.device.DeviceState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceDaoTest {

    @Test
    public void deviceIsSavedFoundBySnRenamedAndDeleted() {
        DeviceState state = new DeviceState();
        state.setSerialNumber("SN100001");
        state.setName("Keys");
        state.setPic("SN100001.jpg");
        state.setPicTime(1500000000L);
        // initModes and initProfiles fill the lists the reload below expects to hold 10 modes and
        // 5 profiles, so both lists survive the round trip.
        state.initModes();
        state.initProfiles();

        DeviceDao dao = new DeviceDao();
        assertTrue(dao.save(state));

        DeviceState found = dao.findBySn("SN100001");
        assertEquals("SN100001", found.getSerialNumber());
        assertEquals("Keys", found.getName());
        assertEquals("SN100001.jpg", found.getPic());
        assertEquals(1500000000L, found.getPicTime());
        assertEquals(10, found.getModes().size());
        assertEquals(5, found.getProfiles().size());

        // Both updateName and removeBySn answer 1 here, the single device row they touch.
        assertEquals(1, dao.updateName("SN100001", "Wallet"));
        assertEquals("Wallet", dao.findBySn("SN100001").getName());

        // The device's usage and control rows go with it.
        assertEquals(1, dao.removeBySn("SN100001"));
        assertNull(dao.findBySn("SN100001"));
        assertTrue(new MtUsageDao().findBySn("SN100001").isEmpty());
        assertTrue(new MtControlDao().findBySn("SN100001").isEmpty());
    }
}
