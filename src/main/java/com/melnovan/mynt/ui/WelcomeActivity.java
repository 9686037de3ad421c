/*
 * Routes the launch screen. On first launch, the preference flag is cleared and the setup screen
 * opens after one second. On later launches, a user who is not logged in gets the guide after one
 * second, and a logged-in user goes straight to HomeActivity while this screen finishes.
 */
package com.melnovan.mynt.ui;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.melnovan.mynt.MyApplication;
import com.melnovan.mynt.R;
import com.melnovan.mynt.util.ActivityNavigator;

public class WelcomeActivity extends BaseActivity {

    /**
     * A missing key reads as true, so a fresh install counts as the first launch.
     */
    private static final String KEY_FIRST_TIME = "first_time_v2.0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isFirstTime = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(KEY_FIRST_TIME, true);
        setContentView(R.layout.activity_welcome);
        if (isFirstTime) {
            // commit writes synchronously, so the flag is already false before the delayed setup
            // task runs.
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean(KEY_FIRST_TIME, false).commit();

            final View view = getWindow().getDecorView();
            // The task is posted on the decor view after 1000 ms, and this activity is not
            // finished here.
            view.postDelayed(new OpenSetupTask(this), 1000);

        } else {
            if (!MyApplication.loggedIn) {
                final View view = getWindow().getDecorView();
                view.postDelayed(new OpenGuideTask(this), 1000);
            } else {
                ActivityNavigator.start(this, HomeActivity.class,
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                finish();
            }
        }
    }

    /**
     * Without a call to super, back cannot close this screen, including while a delayed task is
     * pending.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

}
