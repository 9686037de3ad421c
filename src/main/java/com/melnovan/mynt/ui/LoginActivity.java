/*
 * Hosts a LoginFragment in a single frame container and plays a custom close animation whenever it
 * finishes.
 */
package com.melnovan.mynt.ui;

import android.os.Bundle;

import com.melnovan.mynt.R;
import com.melnovan.mynt.ui.fragment.login.LoginFragment;

public class LoginActivity extends BaseActivity {

    /**
     * Public argument key; its string is spelled exactly as shown and must match wherever it is
     * read.
     */
    public static final String ARG_SYNC_DEVICE_SWITCH = "arg_sync_device_swith";

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_frag_container );

        // replace rather than add, so the container holds just one LoginFragment after this
        // transaction.
        getFragmentManager()
                .beginTransaction()
                .replace( R.id.frag_container, new LoginFragment() )
                .commit();
    }

    @Override
    public void finish() {
        // Called after super.finish, so the close animation applies to this exit.
        super.finish();
        overridePendingTransition( R.anim.activity_close_enter,
                R.anim.activity_close_exit );
    }
}
