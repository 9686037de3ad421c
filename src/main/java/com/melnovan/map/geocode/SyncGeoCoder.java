/*
 * Turns the callback-based GeoCoder into blocking calls. A request is posted to GeoCodeHandler on
 * the main looper, which starts the geocoder there; the same handler is the geocoder's listener,
 * so its callback stores result, sets done under lock and wakes the waiting caller. The public
 * calls are synchronized, so one request at a time uses the shared result and done fields. Callers
 * must not be on the main thread, since the request only starts once that looper is free.
 */
package com.melnovan.map.geocode;

import android.content.Context;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.melnovan.map.geocode.impl.AMapGeoCoder;
import com.melnovan.map.geocode.impl.SystemGeoCoder;
import com.melnovan.map.model.Address2;
import com.melnovan.map.model.GeoPoint;
import com.melnovan.map.settings.MapTypeStore;

/**
 * Runs geocoding requests on the main looper and blocks the caller until a result arrives.
 */
public class SyncGeoCoder {
	private GeoCoder geoCoder;
	private Address2 result;
	private boolean done;
	/**
	 * -1 differs from both supported types 1 and 2, so a stored type of either builds a geocoder
	 * on the first check.
	 */
	private int mapType = -1;
	private Object lock = new Object();
	private Context context;
	private boolean geocoderPresent;
	private GeoCodeHandler handler;

	public SyncGeoCoder(Context context) {
		this.context = context;
		geocoderPresent = Geocoder.isPresent();
		handler = new GeoCodeHandler(context.getMainLooper());
		updateGeoCoder();
	}

	// Recreates the geocoder when the configured map type has changed.
	private void updateGeoCoder() {
		int type = new MapTypeStore(context).getMapType();
		if (mapType != type) {
			release();
			// Type 1 selects the platform geocoder and 2 the AMap one; any other value throws
			// after the old geocoder was already released, leaving geoCoder null.
			switch (type) {
				case 1:
					geoCoder = new SystemGeoCoder(context);
					break;
				case 2:
					geoCoder = new AMapGeoCoder(context);
					break;
				default:
					throw new RuntimeException("Must set a default map type firstly.");
			}
			// The handler implements both listener interfaces, so every callback lands in this
			// object's result and done fields.
			geoCoder.setOnGeoCodeListener((GeoCoder.OnGeoCodeListener) handler);
			geoCoder.setOnReverseGeoCodeListener((GeoCoder.OnReverseGeoCodeListener) handler);
			mapType = type;
		}
	}

	public synchronized Address2 geoCode(String locationName) {
		// Cleared first so that an interrupted wait returns null rather than the previous
		// request's address.
		result = null;
		try {
			synchronized (lock) {
				done = false;
				// Sent under the lock, so the callback can't notify before this waits.
				handler.geoCode(locationName);
				while (!done) {
					lock.wait();
				}
			}
		} catch (InterruptedException ignored) {}
		return result;
	}

	public synchronized Address2 reverseGeoCode(GeoPoint point) {
		result = null;
		try {
			synchronized (lock) {
				done = false;
				handler.reverseGeoCode(point);
				while (!done) {
					lock.wait();
				}
			}
		} catch (InterruptedException ignored) {}
		return result;
	}

	public void release() {
		if (geoCoder != null) {
			geoCoder.release();
			geoCoder = null;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		release();
	}

	class GeoCodeHandler extends Handler implements GeoCoder.OnGeoCodeListener, GeoCoder.OnReverseGeoCodeListener {
		static final int MSG_GEO_CODE = 1;
		static final int MSG_REVERSE_GEO_CODE = 2;

		public GeoCodeHandler(Looper looper) {
			super(looper);
		}

		public void geoCode(String locationName) {
			sendMessage(obtainMessage(1, locationName));
		}

		public void reverseGeoCode(GeoPoint point) {
			sendMessage(obtainMessage(2, point));
		}

		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
				case 1:
					{
						String locationName = (String) message.obj;
						// A request that was not started gets no callback: answer null for it.
						if (!SyncGeoCoder.this.geoCoder.geoCode(locationName)) {
							onGeoCode(null);
						}
						break;
					}
				case 2:
					{
						GeoPoint point = (GeoPoint) message.obj;
						if (!SyncGeoCoder.this.geoCoder.reverseGeoCode(point)) {
							onReverseGeoCode(null);
						}
						break;
					}
				default:
					break;
			}
		}

		@Override
		public void onGeoCode(Address2 address) {
			// result is written before done is set; the lock hand-off between this thread and the
			// waiter makes the value visible once the waiter sees done.
			SyncGeoCoder.this.result = address;
			synchronized (SyncGeoCoder.this.lock) {
				SyncGeoCoder.this.done = true;
				SyncGeoCoder.this.lock.notifyAll();
				return;
			}
		}

		@Override
		public void onReverseGeoCode(Address2 address) {
			SyncGeoCoder.this.result = address;
			synchronized (SyncGeoCoder.this.lock) {
				SyncGeoCoder.this.done = true;
				SyncGeoCoder.this.lock.notifyAll();
				return;
			}
		}
	}
}
