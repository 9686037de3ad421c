/*
 * Hosts one camera fragment at a time, back or front, using the Camera2 fragment on API 21 and
 * later and the legacy one before. CameraSettings holds the facing side and flash mode, loading
 * them from default shared preferences, carrying them through instance-state saves and writing
 * them back in onDestroy. Each onResume drops cached fragments and builds a fresh one for the
 * saved side, and registers a broadcast receiver that onPause unregisters. A picture can be taken
 * through the camera or volume keys, the fragment's own callback or a broadcast with the
 * take-picture action, all ending in the current fragment's takePicture.
 */
package com.melnovan.mynt.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.melnovan.common.CrashReporter;
import com.melnovan.mynt.R;
import com.melnovan.mynt.util.ActivityNavigator;
import com.melnovan.mynt.ui.fragment.Camera2Fragment;
import com.melnovan.mynt.ui.fragment.CameraFragment;
import com.melnovan.mynt.ui.fragment.CameraFragment.CameraFragmentListener;
import com.melnovan.mynt.ui.fragment.CameraFragment.FlashMode;
import com.melnovan.mynt.ui.fragment.CameraLegacyFragment;

public class CameraActivity extends BaseActivity implements CameraFragmentListener {

    /**
     * Cached per side so switching back and forth reuses them until the next onResume.
     */
    private CameraFragment backFragment = null;
    private CameraFragment frontFragment = null;
    private CameraFragment currentFragment = null;

    private TakePictureReceiver pictureReceiver;

    private CameraSettings settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_frag_container);

        settings = new CameraSettings(this);
    }

    private CameraFragment createFragment(boolean facingFront, FlashMode flashMode) {
        CameraFragment fragment = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            fragment = Camera2Fragment.newInstance(facingFront, flashMode);
        } else {
            fragment = CameraLegacyFragment.newInstance(facingFront, flashMode);
        }
        // The fragment reports switch, preview, capture, back and flash changes through this
        // activity.
        fragment.setListener(this);
        return fragment;
    }

    private CameraFragment getCurrentFragment() {
        return switchFragment(settings.facingFront);
    }

    private CameraFragment switchFragment(boolean facingFront) {
        // Writes the chosen side into settings so it is saved and restored with the flash mode.
        settings.facingFront = facingFront;

        FlashMode flashMode = settings.flashMode;
        if (facingFront) {
            if (frontFragment == null) {
                frontFragment = createFragment(true, flashMode);
            }

            currentFragment = frontFragment;
        } else {
            if (backFragment == null) {
                backFragment = createFragment(false, flashMode);
            }

            currentFragment = backFragment;
        }

        // Applied even to a cached fragment, since a flash change made on the other side is stored
        // in settings.
        currentFragment.setFlashMode(flashMode);

        return currentFragment;
    }

    @Override
    protected void onSaveInstanceState(@android.support.a.y Bundle outState) {
        super.onSaveInstanceState(outState);

        settings.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(@android.support.a.y Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Runs after onStart and before onResume, so restored values replace the preference values
        // before onResume builds the fragment.
        settings.restoreState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        registerPictureReceiver();

        // Cleared so every resume creates new fragment instances rather than reusing old ones.
        backFragment = null;
        frontFragment = null;
        currentFragment = null;

        getFragmentManager().beginTransaction().replace(R.id.frag_container, getCurrentFragment()).commit();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        // Paired with the registration in onResume; the null check inside makes a repeat call do
        // nothing.
        unregisterPictureReceiver();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        settings.save();

        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
    }

    @Override
    public boolean onKeyDown(int keyCode, @android.support.a.y KeyEvent event) {
        boolean result = true;
        // Capture keys are consumed by returning true, so the volume keys do not change the volume
        // while a picture can be taken; with no fragment or a busy one the key gets default
        // handling.
        if (isCaptureKey(keyCode) && currentFragment != null && !currentFragment.isBusy()) {
            takePicture();
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    /**
     * 判断是否为拍照按键
     * 
     * @param keyCode
     * @return
     */
    private boolean isCaptureKey(int keyCode) {
        boolean result = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                result = true;
                break;
        }
        return result;
    }

    @Override
    public void onSwitchCamera() {
        // Flips the side, for example back to front, and swaps in that side's fragment.
        getFragmentManager().beginTransaction().replace(R.id.frag_container, switchFragment(!settings.facingFront))
                .commit();
    }

    @Override
    public void onShowPreview() {
        // The current fragment decides whether there are photos to preview.
        if (currentFragment.hasPhotos()) {
            ActivityNavigator.start(this, PhotoPreviewActivity.class);
        } else {
            Toast.makeText(this, R.string.NO_PHOTOS, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onTakePicture() {
        takePicture();
    }

    @Override
    public void onBack() {
        finish();
    }

    @Override
    public void onFlashModeChanged(FlashMode flashMode) {
        settings.flashMode = flashMode;
    }

    private void takePicture() {
        currentFragment.takePicture();
    }

    public void registerPictureReceiver() {
        // The null check makes repeated calls register only one receiver.
        if (pictureReceiver == null) {
            pictureReceiver = new TakePictureReceiver();

            IntentFilter filter = new IntentFilter("com.melnovan.mynt.action.TAKE_PICTURE");

            // The three-argument form exists from API 33; RECEIVER_NOT_EXPORTED keeps broadcasts
            // from other apps out.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(pictureReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(pictureReceiver, filter);
            }
        }
    }

    public void unregisterPictureReceiver() {
        if (pictureReceiver != null) {
            unregisterReceiver(pictureReceiver);

            pictureReceiver = null;
        }
    }

    private class TakePictureReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The receiver is registered for this action only; the check still guards against a
            // null or different action.
            if (action != null && "com.melnovan.mynt.action.TAKE_PICTURE".equals(action)) {
                CrashReporter.log("camera", "take picture");

                takePicture();
            }
        }
    }

    private class CameraSettings {
        public boolean facingFront;
        public FlashMode flashMode;

        private SharedPreferences preferences;

        public CameraSettings(Context context) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);

            load();
        }

        public void load() {
            facingFront = preferences.getBoolean(facingFrontKey, false);
            // A missing key falls back to flash off, and fromValue turns the stored string into a
            // FlashMode.
            flashMode = FlashMode.fromValue(preferences.getString(flashModeKey, FlashMode.OFF.value));
        }

        public void saveState(Bundle bundle) {
            bundle.putBoolean(facingFrontKey, facingFront);
            bundle.putString(flashModeKey, flashMode.value);
        }

        public void restoreState(Bundle bundle) {
            facingFront = bundle.getBoolean(facingFrontKey, false);
            flashMode = FlashMode.fromValue(bundle.getString(flashModeKey, FlashMode.OFF.value));
        }

        public void save() {
            // commit writes synchronously, so the values are stored before onDestroy continues.
            preferences.edit().putBoolean(facingFrontKey, facingFront).putString(flashModeKey, flashMode.value).commit();
        }

        /**
         * Field initializers run before the constructor body, so these keys are set when the
         * constructor calls load even though declared last.
         */
        private String facingFrontKey = "facingFront";
        private String flashModeKey = "flashMode";
    }
}
