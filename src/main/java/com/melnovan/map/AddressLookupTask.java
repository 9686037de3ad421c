/*
 * Reverse-geocodes one point off the main thread and hands back the structured address, or null
 * when the point is null or the geocoder finds nothing.
 */
package com.melnovan.map;

import android.content.Context;
import android.os.AsyncTask;

import com.melnovan.map.geocode.SyncGeoCoder;
import com.melnovan.map.model.Address2;
import com.melnovan.map.model.GeoPoint;

public class AddressLookupTask extends AsyncTask<GeoPoint, Void, Address2> {

    private SyncGeoCoder geocoder;

    public AddressLookupTask(Context context) {
        geocoder = new SyncGeoCoder(context);
    }

    @Override
    protected Address2 doInBackground(GeoPoint... args) {
        return geocode(args);
    }

    protected Address2 geocode(GeoPoint... args) {
        Address2 address = null;
        // Only the first argument is read, and an empty argument array throws here instead of
        // returning null.
        if (args[0] != null) {
            address = geocoder.reverseGeoCode(args[0]);
        }
        return address;
    }
}
