/*
 * Records battery readings for two serial numbers through BatteryDao and checks range queries, the
 * latest reading and per-device deletion.
 */
package com.melnovan.mynt.persistence.db.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.melnovan.mynt.model.DeviceStatus;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BatteryDaoTest {

    @Test
    public void recordsAreKeptPerDevice() {
        BatteryDao dao = new BatteryDao();
        // Readings are recorded in milliseconds but findRange takes seconds, hence t / 1000 below.
        long t = 1500000000000L;
        dao.recordAt("SN200001", 80, t);
        dao.recordAt("SN200001", 75, t + 60000);
        dao.recordAt("SN200002", 50, t);
        // A second reading in the same second replaces the first.
        dao.recordAt("SN200001", 70, t + 60400);

        // The range runs from second 1500000000 to 1500000060, and t + 60000 and t + 60400 both
        // fall in the last one; two rows back means both ends are kept, ordered oldest first.
        List<DeviceStatus> records = dao.findRange("SN200001", t / 1000, t / 1000 + 60);
        assertEquals(2, records.size());
        assertEquals("SN200001", records.get(0).getSn());
        assertEquals(80, records.get(0).getBattery());
        assertEquals(70, records.get(1).getBattery());
        assertEquals(50, dao.findLatest("SN200002").getBattery());

        // Deleting SN200001 leaves SN200002's reading in place.
        dao.deleteBySn("SN200001");
        assertNull(dao.findLatest("SN200001"));
        assertEquals(50, dao.findLatest("SN200002").getBattery());
    }
}
