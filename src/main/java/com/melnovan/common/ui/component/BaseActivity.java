/*
 * Activity base class that passes each lifecycle callback to the superclass and then logs it under
 * "Lifecycle_" plus the concrete class's simple name.
 */
package com.melnovan.common.ui.component;

import android.app.Fragment;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

public class BaseActivity extends AppCompatActivity {

    /**
     * getClass() returns the runtime subclass, so each activity logs under its own name.
     * LifecycleTag depends on TAG, which field order initialises first.
     */
    protected String TAG = getClass().getSimpleName();
    private String LifecycleTag = "Lifecycle_" + TAG;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(LifecycleTag, "------>onCreate()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Logged at error level, unlike the other callbacks, so it stands out in the log.
        Log.e(LifecycleTag, "------>onDestroy()");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.i(LifecycleTag, "------>onRestoreInstanceState()");
    }

    /**
     * This is the PersistableBundle overload, which the framework calls only for activities with a
     * persistable mode, so ordinary state saves are not logged here.
     */
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        Log.i(LifecycleTag, "------>onSaveInstanceState()");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(LifecycleTag, "------>onStart()");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(LifecycleTag, "------>onStop()");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.i(LifecycleTag, "------>onRestart()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(LifecycleTag, "------>onResume()");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(LifecycleTag, "------>onPause()");
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        Log.i(LifecycleTag, "------>onAttachFragment()");
    }
}
