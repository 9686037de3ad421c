/*
 * Base for geocoders that report results through listener callbacks instead of return values. A
 * caller sets the listener, then calls geoCode or reverseGeoCode; these check the listener and
 * isAvailable before handing off to the subclass's doGeoCode or doReverseGeoCode, which starts the
 * work and later calls the listener.
 */
package com.melnovan.map.geocode;

import android.content.Context;
import android.util.Log;

import com.melnovan.map.model.Address2;
import com.melnovan.map.model.GeoPoint;

public abstract class GeoCoder {
	static final String TAG = GeoCoder.class.getName();
	protected OnGeoCodeListener geoCodeListener;
	protected OnReverseGeoCodeListener reverseGeoCodeListener;
	protected Context context;

	public GeoCoder(Context context) {
		this.context = context;
	}

	public boolean isAvailable() {
		return true;
	}

	/**
	 * Returns false without reaching the subclass when no listener is set or isAvailable is false;
	 * in that case no callback follows, so a caller waiting on one must answer the request itself.
	 */
	public boolean geoCode(String locationName) {
		boolean started = false;
		if (geoCodeListener == null) {
			Log.w(TAG, "OnGeoCodeListener should not be null");
		} else if (isAvailable() && doGeoCode(locationName)) {
			started = true;
		}
		return started;
	}

	public boolean reverseGeoCode(GeoPoint point) {
		boolean started = false;
		if (reverseGeoCodeListener == null) {
			Log.w(TAG, "OnReverseGeoCodeListener should not be null");
		} else if (isAvailable() && doReverseGeoCode(point)) {
			started = true;
		}
		return started;
	}

	public void release() {}

	public void setOnGeoCodeListener(OnGeoCodeListener listener) {
		this.geoCodeListener = listener;
	}

	public void setOnReverseGeoCodeListener(OnReverseGeoCodeListener listener) {
		this.reverseGeoCodeListener = listener;
	}

	protected abstract boolean doReverseGeoCode(GeoPoint point);

	protected abstract boolean doGeoCode(String locationName);

	public interface OnReverseGeoCodeListener {
		void onReverseGeoCode(Address2 address);
	}

	public interface OnGeoCodeListener {
		void onGeoCode(Address2 address);
	}
}
