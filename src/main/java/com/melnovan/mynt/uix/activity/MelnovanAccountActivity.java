/*
 * Hosts a login/register screen and a forgot-account screen in one fragment container, and swaps
 * between them when the two fragments call back through their listener interfaces. onCreate adds
 * the login/register fragment only on first creation. Moving to forgot-account replaces that
 * fragment and records a back stack entry, so the action bar back arrow or toLoginRegisterFragment
 * pops back to it. With an empty back stack, the back arrow cancels the activity, and a successful
 * login starts the main screen and reports RESULT_OK.
 */
package com.melnovan.mynt.uix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.melnovan.mynt.R;
import com.melnovan.mynt.uix.base.ActionBarActivity;
import com.melnovan.mynt.uix.fragment.login.ForgetAccountFragment;
import com.melnovan.mynt.uix.fragment.login.LoginRegisterFragment;

public class MelnovanAccountActivity extends ActionBarActivity
        implements ForgetAccountFragment.InteractionListener,
        LoginRegisterFragment.InteractionListener {

    /**
     * Set in onCreate and used by every navigation callback, so the callbacks rely on onCreate
     * having run first.
     */
    private FragmentManager mFragmentManager;

    private final String FRAG_TAG_LOGIN_REGISTER = "LoginRegisterFragment";
    private final String FRAG_TAG_FORGET_ACCOUNT = "ForgetAccountFragment";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frag_container);

        mFragmentManager = getSupportFragmentManager();

        Intent intent = getIntent();
        // A missing extra gives 0, and the value goes unchanged to
        // LoginRegisterFragment.newInstance.
        int viewType = intent.getIntExtra("viewType", 0);

        // On recreation the fragment manager restores the existing fragment, and adding another
        // here would stack a duplicate in the container.
        if (savedInstanceState == null) {
            Fragment fragment = LoginRegisterFragment.newInstance(viewType);
            mFragmentManager.beginTransaction()
                    .add(R.id.frag_container, fragment, FRAG_TAG_LOGIN_REGISTER)
                    .commit();
        }
    }

    @Override
    public void onActionBarCreated(View view, Bundle savedInstanceState) {
        super.onActionBarCreated(view, savedInstanceState);

        mBtnLeft.setImageResource(R.drawable.ic_title_back);
        mTextTitle.setText(findString(R.string.LOGIN_REGISTER));
    }

    @Override
    protected void onActionBarBtnLeftClick(View view) {
        super.onActionBarBtnLeftClick(view);

        // The count is non-zero only after toForgetPasswordFragment pushed an entry, so the arrow
        // returns to login/register instead of closing the activity.
        if (mFragmentManager.getBackStackEntryCount() > 0) {
            // pop backstack
            mFragmentManager.popBackStack();

        } else {
            // self finish
            setResult(Activity.RESULT_CANCELED);
            finish();
            overridePendingTransition(R.anim.slide_in_left_to_right, R.anim.slide_out_left_to_right);
        }
    }

    @Override
    public void onBackPressed() {
        // super pops the fragment back stack or finishes the activity, and the slide transition is
        // applied after it.
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left_to_right, R.anim.slide_out_left_to_right);
    }

    /****************************  InteractionListener  ****************************/
    @Override // Interface LoginRegisterFragment.InteractionListener
    public void toForgetPasswordFragment() {

        // Replacing and adding to the back stack means a later pop restores the login/register
        // fragment that was replaced.
        mFragmentManager.beginTransaction()
                .replace(R.id.frag_container, ForgetAccountFragment.newInstance(), FRAG_TAG_FORGET_ACCOUNT)
                .addToBackStack(FRAG_TAG_LOGIN_REGISTER)
                .commit();
    }

    @Override // Interface LoginRegisterFragment.InteractionListener
    public void toMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);

        // The result is set before finish so the calling activity receives RESULT_OK.
        setResult(Activity.RESULT_OK);
        finish();
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
    }

    @Override // Interface ForgetAccountFragment.InteractionListener
    public void toLoginRegisterFragment() {
        // Pops the entry pushed by toForgetPasswordFragment; on an empty back stack nothing
        // happens.
        mFragmentManager.popBackStack();
    }
}
