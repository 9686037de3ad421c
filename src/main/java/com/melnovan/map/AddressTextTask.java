/*
 * Reverse-geocodes one point off the main thread and reduces the result to a single display
 * string. It returns null rather than an empty string when no readable address comes back.
 */
package com.melnovan.map;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.melnovan.map.geocode.SyncGeoCoder;
import com.melnovan.map.model.Address2;
import com.melnovan.map.model.GeoPoint;

public class AddressTextTask extends AsyncTask<GeoPoint, Void, String> {

    private SyncGeoCoder geocoder;

    public AddressTextTask(Context context) {
        geocoder = new SyncGeoCoder(context);
    }

    @Override
    protected String doInBackground(GeoPoint... args) {
        return addressText(args);
    }

    /**
     * Only args[0] is used, so an empty argument array fails with an index error.
     */
    protected String addressText(GeoPoint... args) {
        String text = null;
        if (args[0] != null) {
            Address2 address = geocoder.reverseGeoCode(args[0]);
            // getDisplayAddress can assemble text from parts, so an address whose parts are all
            // empty yields "" and is treated as no result.
            if (address != null && !TextUtils.isEmpty(address.getDisplayAddress())) {
                text = address.getDisplayAddress();
            }
        }
        return text;
    }
}
