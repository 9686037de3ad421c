/*
 * Reverse geocoding through AMap's GeocodeSearch service. doReverseGeoCode sends an asynchronous
 * query for the point and returns at once. The service later calls onRegeocodeSearched, which
 * fills an Address2 from the first road, the first POI and the administrative fields, then passes
 * it to the reverse listener, or passes null on failure. Forward requests are refused, so
 * GeoCoder.geoCode reports false for them.
 */
package com.melnovan.map.geocode.impl;

import android.content.Context;
import android.text.TextUtils;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.ServiceSettings;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.geocoder.RegeocodeRoad;
import com.melnovan.map.geocode.GeoCoder;
import com.melnovan.map.model.Address2;
import com.melnovan.map.model.GeoPoint;

import java.util.List;
import java.util.Locale;

public class AMapGeoCoder extends GeoCoder implements GeocodeSearch.OnGeocodeSearchListener {
	private GeoPoint lastPoint;
	private GeocodeSearch geocodeSearch;

	public AMapGeoCoder(Context context) {
		super(context);
		geocodeSearch = new GeocodeSearch(context);
		geocodeSearch.setOnGeocodeSearchListener(this);
		// The service language follows the device's default locale at construction: Chinese gives
		// zh-CN and anything else gives en. It is set on the shared ServiceSettings instance.
		if (TextUtils.equals(Locale.getDefault().getLanguage(), Locale.CHINESE.getLanguage())) {
			ServiceSettings.getInstance().setLanguage("zh-CN");
		} else {
			ServiceSettings.getInstance().setLanguage("en");
		}
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public void release() {}

	// Forward geocoding is not supported by this implementation.
	@Override
	protected boolean doGeoCode(String locationName) {
		return false;
	}

	@Override
	protected boolean doReverseGeoCode(GeoPoint point) {
		this.lastPoint = point;
		// Searches within 50 meters of the point, which is declared as GPS coordinates.
		RegeocodeQuery query = new RegeocodeQuery(toLatLonPoint(point), 50.0F, "gps");
		geocodeSearch.getFromLocationAsyn(query);
		return true;
	}

	@Override
	public void onGeocodeSearched(GeocodeResult result, int code) {
		// Accepts only code 0 with at least one match and uses the first match; anything else
		// reports null.
		if (code == 0 && result != null && result.getGeocodeAddressList() != null
				&& result.getGeocodeAddressList().size() > 0) {
			GeocodeAddress geocodeAddress = (GeocodeAddress) result.getGeocodeAddressList().get(0);
			Address2 address = new Address2(12);
			GeoPoint point = toGeoPoint(geocodeAddress.getLatLonPoint());
			address.setLatitude(point.latitude);
			address.setLongitude(point.longitude);
			address.setLocalizedAddress(geocodeAddress.getFormatAddress());
			geoCodeListener.onGeoCode(address);
		} else {
			geoCodeListener.onGeoCode(null);
		}
	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int code) {
		// Success needs code 1000, a regeocode address and a non-null formatted address; otherwise
		// the listener gets null.
		if (code == 1000 && result != null && result.getRegeocodeAddress() != null
				&& result.getRegeocodeAddress().getFormatAddress() != null) {
			RegeocodeAddress regeocodeAddress = result.getRegeocodeAddress();
			Address2 address = new Address2(12);
			// Coordinates come from the query's own point, so the result carries the requested
			// location rather than one taken from the service's answer.
			LatLonPoint point = result.getRegeocodeQuery().getPoint();
			address.setLatitude(point.getLatitude());
			address.setLongitude(point.getLongitude());
			address.setLocalizedAddress(regeocodeAddress.getFormatAddress());
			address.setState(regeocodeAddress.getProvince());
			address.setCity(regeocodeAddress.getCity());
			address.setDistrict(regeocodeAddress.getDistrict());
			List<RegeocodeRoad> roads = regeocodeAddress.getRoads();
			if (roads != null && !roads.isEmpty()) {
				address.setStreet(roads.get(0).getName());
			}
			// The first nearby POI title becomes the formatted address, while the full service
			// string stays in the localized address; without POIs the formatted address stays
			// unset.
			List<PoiItem> pois = regeocodeAddress.getPois();
			if (pois != null && !pois.isEmpty()) {
				address.setFormattedAddress(pois.get(0).getTitle());
			}
			reverseGeoCodeListener.onReverseGeoCode(address);
		} else {
			reverseGeoCodeListener.onReverseGeoCode(null);
		}
	}

	private GeoPoint toGeoPoint(LatLonPoint point) {
		return new GeoPoint(point.getLatitude(), point.getLongitude());
	}

	private LatLonPoint toLatLonPoint(GeoPoint point) {
		return new LatLonPoint(point.latitude, point.longitude);
	}

	// Removes the leading province and city from the formatted address.
	private String stripProvinceAndCity(RegeocodeAddress address) {
		String formatAddress = address.getFormatAddress();
		// A null formatted address returns null. The city is stripped only after a province prefix
		// matched: with province "P", city "C" and text "PCRoad 5" the result is "Road 5", but
		// text starting with the city alone is returned unchanged.
		if (formatAddress != null) {
			String province = address.getProvince();
			if (province != null && formatAddress.startsWith(province)) {
				formatAddress = formatAddress.substring(province.length());
				String city = address.getCity();
				if (city != null && formatAddress.startsWith(city)) {
					formatAddress = formatAddress.substring(city.length());
				}
			}
		}
		return formatAddress;
	}
}
