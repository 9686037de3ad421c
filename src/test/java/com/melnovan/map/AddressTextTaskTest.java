/*
 * Checks that AddressTextTask, with the Google map type selected, returns null promptly instead of
 * blocking when the Geocoder reports itself absent.
 */
package com.melnovan.map;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.melnovan.map.model.GeoPoint;
import com.melnovan.map.settings.MapTypeStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowGeocoder;

@RunWith(RobolectricTestRunner.class)
public class AddressTextTaskTest {

    @Test
    public void answersNoAddressInsteadOfWaitingWhenThePhoneHasNoGeocoder() throws Exception {
        // Static shadow setting: the Geocoder reports that it is not present.
        ShadowGeocoder.setIsPresent(false);
        Context context = RuntimeEnvironment.getApplication();
        // The map type is stored before the task is created.
        new MapTypeStore(context).setMapType(MapTypeStore.MapType.GOOGLE);
        final AddressTextTask task = new AddressTextTask(context);
        final String[] text = {"none yet"};

        // The lookup blocks its caller while the main looper runs the request.
        Thread worker = new Thread(() -> text[0] = task.addressText(new GeoPoint(31.2, 121.4)));
        worker.start();
        // Up to 100 rounds of idling the main looper and joining for 20 ms, about 2 s in all; the
        // loop stops once the worker finishes.
        for (int i = 0; i < 100 && worker.isAlive(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            worker.join(20);
        }

        assertFalse(worker.isAlive());
        // Null replaces the initial "none yet", so the lookup ran and found no address.
        assertNull(text[0]);
    }
}
