/*
 * Runs one secure-location row through SecureLocationDao from insert to lookup, update, listing
 * and delete, with MotionState carrying the row's fields.
 */
package com.melnovan.mynt.persistence.db.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnovan.mynt.model.MotionState;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecureLocationDaoTest {

    @Test
    public void secureLocationIsAddedUpdatedListedAndDeleted() {
        SecureLocationDao dao = new SecureLocationDao();
        dao.clearAll();
        // As the secure location screen adds a Wi-Fi zone for "Home".
        MotionState location = new MotionState();
        // Progress and count are both 1, the type value the lookups below query by.
        location.setProgress(1);
        location.setCount(1);
        location.setText("home-wifi");
        assertTrue(dao.save(location));

        MotionState home = dao.findByLocationType(1);
        assertEquals("home-wifi", home.getText());

        home.setText("office-wifi");
        assertEquals(1, dao.updateLocation(home, true));

        List<MotionState> wifiZones = dao.listBySecureType(1);
        assertEquals(1, wifiZones.size());
        assertEquals("office-wifi", wifiZones.get(0).getText());
        // The id read back from endIndex is unchanged, so the update rewrote the row instead of
        // adding one.
        assertEquals(home.getEndIndex(), wifiZones.get(0).getEndIndex());

        assertEquals(1, dao.deleteById(home.getEndIndex()));
        // listAll is empty only because clearAll ran first and this row was deleted.
        assertTrue(dao.listAll().isEmpty());
    }
}
