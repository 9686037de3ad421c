/*
 * Lets any activity built on this base be closed from anywhere in the app by broadcast. kill sends
 * an action naming one class, and killAll sends an action that every live instance obeys. Each
 * instance registers KillReceiver in onCreate and unregisters it in onDestroy, so only activities
 * between those calls react.
 */
package com.melnovan.mynt.uix.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.melnovan.mynt.MyntApplication;

public class BaseKillActivity extends BaseActivity {

    /**
     * Key of the extra that carries the fully qualified class name, which KillReceiver compares
     * against its own runtime class.
     */
    static final String EXTRA_NAME = "name";

    private KillReceiver mKillReceiver;

    /**
     * The match is by exact runtime class name, so kill(Foo.class) finishes Foo instances but not
     * instances of a subclass of Foo.
     */
    public static void kill(Class<?> cls) {
        Intent intent = new Intent("com.melnovan.mynt.action.KILL");
        intent.putExtra(EXTRA_NAME, cls.getName());
        MyntApplication.getInstance().sendBroadcast(intent);
    }

    public static void killAll() {
        Intent intent = new Intent("com.melnovan.mynt.action.KILLALL");
        MyntApplication.getInstance().sendBroadcast(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mKillReceiver = new KillReceiver();
        IntentFilter filter = new IntentFilter("com.melnovan.mynt.action.KILL");
        filter.addAction("com.melnovan.mynt.action.KILLALL");
        // From Android 14 an app targeting it must say whether a receiver of its own broadcasts is exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mKillReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mKillReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        // This undoes the registration made in onCreate; it must run before super.onDestroy so the
        // receiver never outlives the activity.
        unregisterReceiver(mKillReceiver);
        super.onDestroy();
    }

    class KillReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The two actions are checked independently, and an intent with no action matches
            // neither.
            if (action != null && action.equals("com.melnovan.mynt.action.KILL")) {
                String name = intent.getStringExtra(EXTRA_NAME);
                // BaseKillActivity.this.getClass() yields the concrete subclass, so one receiver
                // type serves every subclass.
                if (name != null && name.equals(BaseKillActivity.this.getClass().getName())) {
                    finish();
                }
            }

            if (action != null && action.equals("com.melnovan.mynt.action.KILLALL")) {
                finish();
            }
        }
    }
}
