/*
 * Shows a full-screen splash image, then routes after a delay to the intro, permission check, main
 * or login screen, depending on stored install flags, granted permissions and sign-in state. Each
 * delayed navigation is posted to one Handler. onStop clears its pending posts and onStart calls
 * start again, so coming back to the activity reschedules the routing. A receiver registered in
 * onCreate listens for a plugin download failure. On error code 0 it cancels the pending
 * navigation and asks the user to enable the downloads provider, resuming routing on cancel. When
 * storage permissions are already granted, onCreate also asks the language manager to check its
 * version.
 */
package com.melnovan.mynt.uix.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melnovan.common.util.PermissionUtils;
import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.R;
import com.melnovan.mynt.persistence.prefs.AppInfoPrefs;
import com.melnovan.mynt.uix.base.BaseActivity;

/**
 * The splash screen activity.
 *
 */
public class SplashActivity extends BaseActivity {

    /**
     * Created in onCreate. Every delayed navigation is posted here, so onStop and the receiver can
     * cancel all of them with one call.
     */
    private Handler mHandler;

    /**
     * SINGLE_TOP reuses an instance already on top, CLEAR_TOP removes activities above an existing
     * instance of the target, and NO_ANIMATION suppresses the default launch transition.
     */
    private final int mFlags = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_NO_ANIMATION;
    private BroadcastReceiver mLangPluginDownloadResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as -1, so only an explicit 0 shows the dialog.
            int extra = intent.getIntExtra("error_code", -1);
            if (extra == 0) {

                // Cancels the pending navigation so the splash stays on screen while the dialog is
                // shown.
                mHandler.removeCallbacksAndMessages(null);
                new AlertDialog.Builder(SplashActivity.this, R.style.Theme_AppCompat_Dialog_Alert)
                        .setTitle("These service is required:")
                        .setMessage("Download Manager")
                        .setPositiveButton("Enable", (dialog, which) -> {
                            // No routing is scheduled here; the onStart that follows the return
                            // from settings calls start again.
                            dialog.dismiss();
                            // The details screen for that package may not resolve, so the fallback
                            // opens the general application list.
                            try {
                                Intent intent1 = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent1.setData(Uri.parse("package:com.android.providers.downloads"));
                                startActivity(intent1);
                            } catch (ActivityNotFoundException e) {
                                Intent intent1 = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                                startActivity(intent1);
                            }
                        })
                        .setNegativeButton("Cancel", (dialog, which) -> {
                            dialog.dismiss();
                            // Cancel resumes the normal routing, which was cancelled when the
                            // dialog appeared.
                            start();
                        })
                        .create().show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHandler = new Handler();

        // show image splash
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageResource(R.drawable.img_splash);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        setContentView(imageView);

        // Registered in onCreate and unregistered in onDestroy, so the receiver covers the whole
        // life of the activity.
        registerReceiver(mLangPluginDownloadResultReceiver,
                new IntentFilter("com.melnovan.mynt.action.plugin_download_fail"));

        if (PermissionUtils.checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) &&
                PermissionUtils.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            MyntApplication.getInstance().getLanguageManager().checkVersion();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mLangPluginDownloadResultReceiver != null) {
            unregisterReceiver(mLangPluginDownloadResultReceiver);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, including a return from settings, so the routing is posted again
        // after onStop cleared it.
        start();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Drops pending navigations so a backgrounded splash does not launch the next screen.
        mHandler.removeCallbacksAndMessages(null);
    }

    private void start() {
        AppInfoPrefs appInfoPrefs = new AppInfoPrefs(this);

        // The first install records its time and clears the force-show flag, so the intro appears
        // once and later runs take the else branch.
        if (appInfoPrefs.isFirstInstall()) {
            // show introduction view first.
            appInfoPrefs.setFirstInstall(false);
            appInfoPrefs.setInstallTime(System.currentTimeMillis());
            appInfoPrefs.setForceShowIntroduction(false);
            toActivity(IntroActivity.class, 1_000);

        } else {

            // check out force show introduction
            if (appInfoPrefs.isForceShowIntroduction()) {
                appInfoPrefs.setForceShowIntroduction(false);
                toActivity(IntroActivity.class, 1_000);
            } else {
                // The permission check applies only outside the intro paths. Missing any of the
                // five permissions sends the user to PermissionCheckActivity after 1 s instead of
                // the main or login screen.
                if (!isPermissionGranted()) {
                    mHandler.postDelayed(() -> {
                        PermissionCheckActivity.toActivity(this);
                        finish();
                    }, 1_000);
                    return;
                }
                Class targetClz;
                // A signed-in user goes to MainActivity and everyone else to
                // LoginActivity, both after 2 s.
                if (MyntApplication.getCurrentUser().isSignedIn()) {
                    targetClz = MainActivity.class;
                } else {
                    targetClz = LoginActivity.class;
                }
                toActivity(targetClz, 2_000);
            }
        }
    }

    private boolean isPermissionGranted() {
        return PermissionUtils.checkPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                && PermissionUtils.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                && PermissionUtils.checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                && PermissionUtils.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && PermissionUtils.checkPermission(this, Manifest.permission.CAMERA);
    }

    /**
     * The delay is in milliseconds. 0 navigates at once; any other value posts to the handler so
     * onStop can cancel it, for example 2_000 opens MainActivity 2 s later for a signed-in user.
     */
    private void toActivity(Class activityClz, long delay) {
        Intent intent = new Intent(this, activityClz);
        intent.addFlags(mFlags);

        if (delay == 0) {
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left);
            // Finishing removes the splash from the task, so back from the next screen does not
            // return here.
            finish();
        } else {
            mHandler.postDelayed(() -> {
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left);
                finish();
            }, delay);
        }
    }
}
