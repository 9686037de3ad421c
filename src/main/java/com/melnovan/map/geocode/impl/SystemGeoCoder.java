/*
 * Geocoding through Android's platform Geocoder, whose lookups block. Each request therefore
 * becomes a task queued to a private WorkerThread that runs tasks one after another. A task asks
 * for at most one result, converts it to an Address2 and calls the matching listener on the worker
 * thread. It passes null when nothing matched, an IOException occurred or the geocoder was
 * released. release drops the geocoder and asks the worker to stop.
 */
package com.melnovan.map.geocode.impl;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.melnovan.map.geocode.GeoCoder;
import com.melnovan.map.model.Address2;
import com.melnovan.map.model.GeoPoint;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

public class SystemGeoCoder extends GeoCoder {
	private Geocoder geocoder;
	private WorkerThread workerThread;

	public SystemGeoCoder(Context context) {
		super(context);
		geocoder = new Geocoder(context, Locale.getDefault());
		workerThread = new WorkerThread();
		workerThread.start();
	}

	@Override
	public boolean isAvailable() {
		return Geocoder.isPresent();
	}

	@Override
	public void release() {
		// Tasks read this field once into a local, so one that runs after release reports null
		// instead of performing a lookup.
		geocoder = null;
		workerThread.quit();
		workerThread = null;
	}

	@Override
	protected boolean doGeoCode(String locationName) {
		// The worker's queue holds 10 tasks and post waits for room, so a burst of requests can
		// block the calling thread.
		workerThread.post(new GeoCodeTask(locationName));
		return true;
	}

	@Override
	protected boolean doReverseGeoCode(GeoPoint point) {
		workerThread.post(new ReverseGeoCodeTask(point));
		return true;
	}

	private Address2 toAddress(Address address) {
		Address2 result = new Address2(11);
		result.setLatitude(address.getLatitude());
		result.setLongitude(address.getLongitude());
		// An index of -1 means the address has no lines, and the localized address is then left
		// unset.
		if (address.getMaxAddressLineIndex() >= 0) {
			result.setLocalizedAddress(address.getAddressLine(0));
		}
		result.setCountry(address.getCountryName());
		result.setState(address.getAdminArea());
		result.setCity(address.getLocality());
		result.setDistrict(address.getSubLocality());
		result.setStreet(address.getFeatureName());
		return result;
	}

	/**
	 * Runs queued tasks one after another until it is asked to quit.
	 */
	public static class WorkerThread extends Thread {
		private volatile boolean stopped;
		private LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>(10);

		@Override
		public synchronized void start() {
			stopped = false;
			super.start();
		}

		public void quit() {
			stopped = true;
			// Wake up the blocked take() so the loop can see the stop flag.
			if (queue.isEmpty()) {
				post(new Runnable() {
					@Override
					public void run() {}
				});
			}
		}

		public void post(Runnable runnable) {
			try {
				queue.put(runnable);
			} catch (InterruptedException ignored) {}
		}

		@Override
		public void run() {
			try {
				while (!stopped) {
					queue.take().run();
				}
			} catch (InterruptedException ignored) {}
		}
	}

	public class ReverseGeoCodeTask implements Runnable {
		private GeoPoint point;

		public ReverseGeoCodeTask(GeoPoint point) {
			this.point = point;
		}

		@Override
		public void run() {
			try {
				Geocoder geocoder = SystemGeoCoder.this.geocoder;
				List<Address> fromLocation = geocoder == null ? null : geocoder.getFromLocation(point.latitude, point.longitude, 1);
				if (fromLocation != null && fromLocation.size() > 0) {
					SystemGeoCoder.this.reverseGeoCodeListener.onReverseGeoCode(SystemGeoCoder.this.toAddress(fromLocation.get(0)));
				} else {
					SystemGeoCoder.this.reverseGeoCodeListener.onReverseGeoCode(null);
				}
			} catch (IOException e) {
				// An IOException from the lookup, such as a failed network request, still answers
				// the listener with null, so a caller waiting on the callback is released.
				SystemGeoCoder.this.reverseGeoCodeListener.onReverseGeoCode(null);
			}
		}
	}

	public class GeoCodeTask implements Runnable {
		private String locationName;

		public GeoCodeTask(String locationName) {
			this.locationName = locationName;
		}

		@Override
		public void run() {
			try {
				Geocoder geocoder = SystemGeoCoder.this.geocoder;
				List<Address> fromLocationName = geocoder == null ? null : geocoder.getFromLocationName(locationName, 1);
				if (fromLocationName != null && fromLocationName.size() > 0) {
					SystemGeoCoder.this.geoCodeListener.onGeoCode(SystemGeoCoder.this.toAddress(fromLocationName.get(0)));
				} else {
					SystemGeoCoder.this.geoCodeListener.onGeoCode(null);
				}
			} catch (IOException e) {
				SystemGeoCoder.this.geoCodeListener.onGeoCode(null);
			}
		}
	}
}
