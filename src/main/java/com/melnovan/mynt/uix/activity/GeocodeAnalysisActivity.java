/*
 * Debug screen that turns a typed latitude and longitude into address details, using one of two
 * reverse geocoders chosen by a toggle button. mGaodeOrGoogle starts true and selects AMap's
 * GeocodeSearch, whose answer comes back through RegeocodeListener. When false it selects
 * android.location.Geocoder, run off the main thread in GoogleGeocodeTask. Both paths build a
 * labelled multi-line text and write it to mTvResult. The clear button empties mTvResult along
 * with both inputs.
 */
package com.melnovan.mynt.uix.activity;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.ServiceSettings;
import com.amap.api.services.geocoder.AoiItem;
import com.amap.api.services.geocoder.BusinessArea;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.geocoder.RegeocodeRoad;
import com.melnovan.mynt.R;
import com.melnovan.mynt.uix.base.ActionBarActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GeocodeAnalysisActivity extends ActionBarActivity {

	@BindView(R.id.et_latitude)
	EditText mEtLatitude;
	@BindView(R.id.et_longitude)
	EditText mEtLongitude;
	@BindView(R.id.tv_result)
	TextView mTvResult;
	@BindView(R.id.btn_switch)
	Button mBtnSwitch;

	private boolean mGaodeOrGoogle = true; // true==Gaode; false==Google

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_geo_code_debug);
		ButterKnife.bind(this);
	}

	@Override
	public void onActionBarCreated(View toolBarView, Bundle savedInstanceState) {
		super.onActionBarCreated(toolBarView, savedInstanceState);

		mTextTitle.setText("Address Analysis");
		mBtnLeft.setImageResource(R.drawable.ic_title_back);
	}

	@Override
	protected void onActionBarBtnLeftClick(View v) {
		super.onActionBarBtnLeftClick(v);
		finish();
	}

	@OnClick(R.id.btn_clear)
	public void onClearClicked(View view) {
		mTvResult.setText("");
		mEtLatitude.setText("");
		mEtLongitude.setText("");
	}

	@OnClick(R.id.btn_switch)
	public void onSwitchClicked(View view) {
		// Each tap flips the backend and relabels the button with the one now selected.
		if (mGaodeOrGoogle) {
			mGaodeOrGoogle = false;
			mBtnSwitch.setText("Google");
		} else {
			mGaodeOrGoogle = true;
			mBtnSwitch.setText("Gaode");
		}
	}

	@OnClick(R.id.btn_parse)
	public void onParseClicked(View view) {
		double latitude, longitude;

		// Empty or non-numeric input in either field throws NumberFormatException and the method
		// returns, leaving the result and keyboard as they were; "12.5" parses while "12,5" does
		// not.
		try {
			latitude = Double.parseDouble(mEtLatitude.getText().toString());
			longitude = Double.parseDouble(mEtLongitude.getText().toString());
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return;
		}

		// The keyboard is hidden only once both numbers parsed; the latitude field's window token
		// identifies the window to hide it from.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEtLatitude.getWindowToken(), 0);

		if (mGaodeOrGoogle) {
			parseWithGaode(latitude, longitude);
		} else {
			parseWithGoogle(latitude, longitude);
		}
	}

	private void parseWithGaode(double latitude, double longitude) {
		// AMap's response language follows the device: a Chinese locale gives "zh-CN", everything
		// else "en". The setting lives on the ServiceSettings singleton, not on this query.
		if (TextUtils.equals(Locale.getDefault().getLanguage(), Locale.CHINESE.getLanguage())) {
			ServiceSettings.getInstance().setLanguage("zh-CN");
		} else {
			ServiceSettings.getInstance().setLanguage("en");
		}
		// A new GeocodeSearch and listener are made on each parse; the field only keeps the latest
		// one.
		mGaodeGeocoder = new GeocodeSearch(this);
		mGaodeGeocoder.setOnGeocodeSearchListener(new RegeocodeListener());
		// RegeocodeQuery gets a search radius of 500 and marks the point as "gps" coordinates; the
		// call returns at once and the answer arrives in onRegeocodeSearched.
		RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(latitude, longitude), 500f, "gps");
		mGaodeGeocoder.getFromLocationAsyn(query);
	}

	private void parseWithGoogle(final double latitude, final double longitude) {
		// Subclassed inline so the finished text reaches mTvResult; onPostExecute runs on the main
		// thread, where touching the view is allowed.
		GeocodeAnalysisActivity.GoogleGeocodeTask task = new GoogleGeocodeTask(this) {
			@Override
			protected void onPostExecute(Object o) {
				showResult((String) o);
			}

			protected void showResult(String result) {
				super.onPostExecute(result);
				mTvResult.setText(result);
			}
		};
		// doInBackground casts its params to Double[], so pass a Double[] explicitly
		task.execute(new Double[]{latitude, longitude});
	}

	/**
	 * Raw, untyped AsyncTask: doInBackground hands the String from lookupAddresses back as an
	 * Object for onPostExecute to cast.
	 */
	class GoogleGeocodeTask extends AsyncTask {

		Geocoder geocoder;

		@Override
		protected Object doInBackground(Object[] params) {
			return lookupAddresses((Double[]) params);
		}

		public GoogleGeocodeTask(Context context) {
			// Built on the calling thread when the task is created; the device locale sets the
			// language of the returned names.
			this.geocoder = new Geocoder(context, Locale.getDefault());
		}

		protected String lookupAddresses(Double... latLng) {
			List<Address> addresses = new ArrayList<>();
			try {
				// Asks for at most 5 matches. On IOException the empty list from above stays, so a
				// failed lookup and a lookup with no matches both print "No result!".
				addresses = geocoder.getFromLocation(latLng[0], latLng[1], 5);
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (addresses == null || addresses.isEmpty()) {
				return "No result!";
			}
			StringBuilder result = new StringBuilder();
			for (Address address : addresses) {
				// Entries are numbered from 1 by their list position.
				result.append("No." + (addresses.indexOf(address) + 1) + ":\n");
				result.append("Feature name: " + address.getFeatureName() + "\n");
				result.append("Country name: " + address.getCountryName() + ", code=" + address.getCountryCode() + "\n");
				result.append("Premises: " + address.getPremises() + "\n");
				result.append("Locality: " + address.getLocality() + "\n");
				result.append("SubLocality: " + address.getSubLocality() + "\n");
				result.append("AdminArea: " + address.getAdminArea() + "\n");
				result.append("SubAdminArea: " + address.getSubAdminArea() + "\n");
				result.append("Thoroughfare: " + address.getThoroughfare() + "\n");
				result.append("SubThoroughfare: " + address.getSubThoroughfare() + "\n");
				// getMaxAddressLineIndex is the last valid index, hence <=; when it is -1 the loop
				// adds nothing.
				int max = address.getMaxAddressLineIndex();
				for (int i = 0; i <= max; i++) {
					result.append("AddressLine[" + i + "]: " + address.getAddressLine(i) + "\n");
				}
				result.append("This is end.\n\n\n");
			}
			return result.toString();
		}

	}

	private GeocodeSearch mGaodeGeocoder;

	private class RegeocodeListener implements GeocodeSearch.OnGeocodeSearchListener {

		@Override
		public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
			// Any rCode other than 1000, or a result without an address, shows only "No Result!".
			if (rCode != 1000) {
				mTvResult.setText("No Result!");
				return;
			}
			RegeocodeAddress regeocodeAddress = regeocodeResult.getRegeocodeAddress();
			if (regeocodeAddress == null) {
				mTvResult.setText("No Result!");
				return;
			}
			StringBuilder result = new StringBuilder();
			result.append("FormatAddress: " + regeocodeAddress.getFormatAddress() + "\n");
			result.append("Adcode: " + regeocodeAddress.getAdCode() + "\n");
			// Each list section is skipped when null or empty, while single fields print even when
			// null, as the text "null".
			List<AoiItem> aois = regeocodeAddress.getAois();
			if (aois != null && !aois.isEmpty()) {
				for (int i = 0, size = aois.size(); i < size; i++) {
					result.append("AOIS[" + i + "]: " + aois.get(i).getAoiName() + "\n");
				}
			}
			result.append("Building: " + regeocodeAddress.getBuilding() + "\n");
			result.append("City: " + regeocodeAddress.getCity() + ", code=" + regeocodeAddress.getCityCode() + "\n");
			result.append("District: " + regeocodeAddress.getDistrict() + "\n");
			result.append("Neighborhood: " + regeocodeAddress.getNeighborhood() + "\n");
			result.append("Province: " + regeocodeAddress.getProvince() + "\n");
			result.append("Township: " + regeocodeAddress.getTownship() + ", code=" + regeocodeAddress.getTowncode() + "\n");
			List<RegeocodeRoad> roads = regeocodeAddress.getRoads();
			if (roads != null && !roads.isEmpty()) {
				for (int i = 0, size = roads.size(); i < size; i++) {
					result.append("Road[" + i + "]: " + roads.get(i).getName() + "\n");
				}
			}
			List<BusinessArea> areas = regeocodeAddress.getBusinessAreas();
			if (areas != null && !areas.isEmpty()) {
				for (int i = 0, size = areas.size(); i < size; i++) {
					result.append("BusinessArea[" + i + "]: " + areas.get(i).getName() + "\n");
				}
			}
			List<PoiItem> pois = regeocodeAddress.getPois();
			if (pois != null && !pois.isEmpty()) {
				for (int i = 0, size = pois.size(); i < size; i++) {
					result.append("POI[" + i + "]: " + pois.get(i).getTitle() + "\n");
				}
			}
			result.append("This is end\n\n\n");
			mTvResult.setText(result.toString());
		}

		@Override
		public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {

		}
	}

}
