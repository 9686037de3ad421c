/*
 * Closing screen of the introduction, whose only way forward is the done button: it navigates to
 * the home screen and finishes this activity. The title bar's close, secondary and action buttons
 * are hidden, the title bar's back control finishes, and the system back key does nothing.
 */
package com.melnovan.mynt.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.melnovan.mynt.R;
import com.melnovan.mynt.util.ActivityNavigator;

public class IntroDoneActivity extends BaseTitleBarActivity implements View.OnClickListener {

    private Button doneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro_done);

        doneButton = (Button) findViewById( R.id.btn_done );
        doneButton.setOnClickListener( this );
    }

    @Override
    public void configureTitleBar(View titleBar, Bundle savedInstanceState) {
        closeButton.setVisibility( View.GONE );
        secondaryButton.setVisibility( View.GONE );
        actionButton.setVisibility( View.GONE );
    }

    @Override
    protected void onBackClick( View v ) {
        finish();
    }

    /**
     * Not calling super keeps the system back key from closing this screen.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

    @Override
    public void onClick( View v ) {
        switch ( v.getId() ) {
        case R.id.btn_done:
            // Finishing after navigating keeps this screen from staying under home.
            ActivityNavigator.navigateTo( this, HomeActivity.class );
            finish();
            break;
        default:
            break;
        }
    }

}
