/*
 * Creates or edits one secure location and stores it. readIntent either loads an existing location
 * by id, for the UPDATE action, or builds a new one typed by an extra; it must run before
 * initViews, which reads the location's type and source. The radio group switches between a Wi-Fi
 * and a GPS option fragment, which are both handed the same location object. On confirm the typed
 * name goes to a fragment and the Wi-Fi fragment saves. An update is written only when the active
 * fragment reports changes, and an add only when it has a setting; a successful write then
 * triggers a cloud sync and RESULT_OK.
 */
package com.melnovan.mynt.ui;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.melnovan.mynt.R;
import com.melnovan.mynt.data.AppContainer;
import com.melnovan.mynt.data.store.LocationStore;
import com.melnovan.mynt.model.SecureLocation;
import com.melnovan.mynt.sync.CloudSync;
import com.melnovan.mynt.ui.fragment.GpsOptionFragment;
import com.melnovan.mynt.ui.fragment.LocationOptionFragment;
import com.melnovan.mynt.ui.fragment.WifiOptionFragment;

public class SecureLocationActivity extends BaseTitleBarActivity implements RadioGroup.OnCheckedChangeListener {

    /**
     * Source codes compared with location.getSource() and passed to showFragment and to the
     * fragments' setSource.
     */
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_GPS = 2;

    /**
     * Read only when the intent action is UPDATE; EXTRA_LOC_TYPE is read only on the add path.
     */
    public static final String EXTRA_LOC_ID = "loc_id";
    public static final String EXTRA_LOC_TYPE = "loc_type";

    private EditText nameEdit;
    private RadioGroup optionGroup;

    /**
     * Created lazily by showFragment the first time its option is shown, so either fragment can
     * still be null later on.
     */
    private LocationOptionFragment wifiFragment;
    private LocationOptionFragment gpsFragment;

    /**
     * Shared edit target handed to both fragments; readIntent guarantees it is non-null once
     * onCreate has run.
     */
    private SecureLocation location;
    /**
     * Holds the ADD or UPDATE action string; onConfirmClick uses it to choose between store update
     * and store add.
     */
    private String action;

    private LocationStore locationStore = AppContainer.getInstance().getLocationStore();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secure_location);

        // Must precede initViews, which switches on location.getType() and getSource().
        readIntent();
        initViews();
    }

    private void readIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();
            // Only the UPDATE action looks up a stored location; if the lookup yields null (for
            // example the default id -1), the block below treats the screen as an add.
            if (action != null && action.equals("com.melnovan.mynt.action.UPDATE")) {
                int id = intent.getIntExtra(EXTRA_LOC_ID, -1);
                location = locationStore.findById(id);
            }
        }

        if (location == null) {
            this.action = "com.melnovan.mynt.action.ADD";
            location = new SecureLocation();
            // A missing type extra gives 0, which initViews treats as a user-named location with
            // an editable name.
            int type = (intent != null ? intent.getIntExtra(EXTRA_LOC_TYPE, 0) : 0);
            location.setType(type);
        } else {
            this.action = "com.melnovan.mynt.action.UPDATE";
        }
    }

    private void initViews() {
        optionGroup = (RadioGroup) findViewById(R.id.group_options);
        optionGroup.setOnCheckedChangeListener(this);
        nameEdit = (EditText) findViewById(R.id.edit_name);
        // 0: user-named location, 1: home, 2: office
        switch (location.getType()) {
            case 0:
                nameEdit.setFocusable(true);
                nameEdit.setText(location.getName());
                // Puts the cursor after the last character, for example at 3 for a stored name of
                // "Gym".
                nameEdit.setSelection(location.getName().length());
                break;
            case 1:
                // Home and office get a fixed resource name that cannot be focused for editing;
                // applyName still reads this text on confirm.
                nameEdit.setFocusable(false);
                nameEdit.setText(R.string.SECURE_AREA_HOME);
                break;
            case 2:
                nameEdit.setFocusable(false);
                nameEdit.setText(R.string.SECURE_AREA_OFFICE);
                break;
            default:
                break;
        }

        // Any source other than GPS, including an unset one, opens the Wi-Fi option. If check()
        // changes the selection, the listener already calls showFragment, so the explicit call
        // then only finds the existing fragment and shows it.
        if (location.getSource() == TYPE_GPS) {
            optionGroup.check(R.id.opt_gps);
            showFragment(TYPE_GPS);
        } else {
            optionGroup.check(R.id.opt_wifi);
            showFragment(TYPE_WIFI);
        }
    }

    @Override
    public void styleToolbar(View toolbar, Bundle savedInstanceState) {
        leftButton.setImageResource(R.drawable.title_bar_close_btn_white_40dp);
        rightButton.setImageResource(R.drawable.title_bar_confirm_btn_40dp);

        toolbar.setBackgroundColor(getResources().getColor(R.color.app_theme_black));
        titleText.setText(R.string.SECURE_AREA);
    }

    @Override
    protected void onBackClick(View v) {
        finish();
    }

    @Override
    protected void onConfirmClick(View v) {
        if (location != null) {
            // The name and the Wi-Fi state are pushed into the fragments before hasChanges and
            // hasSetting are asked, so those checks see the latest edits.
            applyName();
            saveFragmentState();

            if (action.equals("com.melnovan.mynt.action.UPDATE")) {
                // An update whose active fragment reports no changes finishes with RESULT_CANCELED
                // and skips both the store write and the sync.
                if (location.getSource() == TYPE_WIFI
                        && !wifiFragment.hasChanges()) {
                    this.setResult(Activity.RESULT_CANCELED);
                    finish();
                    return;
                } else if (location.getSource() == TYPE_GPS
                        && !gpsFragment.hasChanges()) {
                    this.setResult(Activity.RESULT_CANCELED);
                    finish();
                    return;
                }

                locationStore.update(location, true);

            } else {

                // A new location without a setting is dropped with RESULT_CANCELED; isValid has
                // already shown the toast that explains why.
                if (!isValid()) {
                    this.setResult(Activity.RESULT_CANCELED);
                    finish();
                    return;
                }

                locationStore.add(location);
            }

            // Sync runs only after a store add or update; the cancel paths return before reaching
            // it.
            CloudSync.getInstance().sync();
            this.setResult(Activity.RESULT_OK);

            finish();
        }
    }

    /**
     * Only one fragment receives the name: the Wi-Fi fragment whenever it exists, even if GPS is
     * the selected option, otherwise the GPS fragment.
     */
    private void applyName() {
        String name = nameEdit.getText().toString().trim();
        if (wifiFragment != null) {
            wifiFragment.setName(name);
        } else if (gpsFragment != null) {
            gpsFragment.setName(name);
        }
    }

    /**
     * Returns false for a source that is neither Wi-Fi nor GPS; for those two sources it shows a
     * toast when the matching fragment has no setting.
     */
    private boolean isValid() {
        boolean isValid = false;

        if (this.location.getSource() == TYPE_WIFI) {
            if (!wifiFragment.hasSetting()) {
                Toast.makeText(this, R.string.SECURE_AREA_NO_WIFI_NO_SETTING, Toast.LENGTH_SHORT).show();
            }
            isValid = wifiFragment.hasSetting();
        } else if (this.location.getSource() == TYPE_GPS) {
            if (!gpsFragment.hasSetting()) {
                Toast.makeText(this, R.string.SECURE_AREA_NO_GPS_NO_SETTING, Toast.LENGTH_SHORT).show();
            }
            isValid = gpsFragment.hasSetting();
        }

        return isValid;
    }

    /**
     * Only the Wi-Fi fragment is asked to save; the GPS fragment gets no save call here.
     */
    private void saveFragmentState() {
        if (wifiFragment != null) {
            wifiFragment.save();
        }
    }

    /**
     * Every exit, including the confirm and cancel paths, goes through here, so the closing
     * animation always plays.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.opt_wifi:
                showFragment(TYPE_WIFI);
                break;
            case R.id.opt_gps:
                showFragment(TYPE_GPS);
                break;
            default:
                break;
        }
    }

    /**
     * The other fragment is hidden rather than removed, so its edits survive switching back and
     * forth. A fragment is created and given the shared location only on its first showing, and
     * setSource is reapplied on every call.
     */
    public void showFragment(int type) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        switch (type) {
            case TYPE_WIFI:
                if (gpsFragment != null) {
                    transaction.hide(gpsFragment);
                }
                if (wifiFragment == null) {
                    wifiFragment = new WifiOptionFragment();
                    wifiFragment.setLocation(location);
                    transaction.add(R.id.fl_fragment, wifiFragment);
                } else {
                    transaction.show(wifiFragment);
                }
                wifiFragment.setSource(TYPE_WIFI);
                break;
            case TYPE_GPS:
                if (wifiFragment != null) {
                    transaction.hide(wifiFragment);
                }
                if (gpsFragment == null) {
                    gpsFragment = new GpsOptionFragment();
                    gpsFragment.setLocation(location);
                    transaction.add(R.id.fl_fragment, gpsFragment);
                } else {
                    transaction.show(gpsFragment);
                }
                gpsFragment.setSource(TYPE_GPS);
                break;
            default:
                break;
        }

        // One transaction per switch, committed at once, so the hide and the show or add take
        // effect together.
        transaction.commit();
    }
}
