/*
 * Fills AddressDao with twenty distinct coordinate pairs and checks which ones its size-capped
 * cache keeps.
 */
package com.melnovan.mynt.persistence.db.dao;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melnovan.map.model.Address2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddressDaoTest {

    private static Address2 address(int i) {
        Address2 address = new Address2(0);
        address.setLatitude(30 + i);
        address.setLongitude(120 + i);
        return address;
    }

    @Test
    public void cacheKeepsTheNewestAddresses() {
        AddressDao dao = new AddressDao();
        // Emptying first keeps older rows out of the count the trim works on.
        dao.clearAll();
        for (int i = 0; i < 20; i++) {
            dao.saveAddress(address(i));
        }

        // Each save first trims the cache to its newest 15 rows.
        assertFalse(dao.hasAddress(33, 123));
        // The trim before save 20 leaves i = 4..18 and that save adds 19, so i = 3 is the newest
        // dropped.
        for (int i = 4; i < 20; i++) {
            assertTrue(dao.hasAddress(30 + i, 120 + i));
        }
    }
}
