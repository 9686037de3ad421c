/*
 * Runs the add-device flow as a sequence of fragments in one container, starting from
 * ChooseFragment. toActivity launches it with a slide-in animation, and finish plays the matching
 * slide-out. The back key and the action bar's left button both go straight to finish. Each
 * fragment requests the next step through toNextFragment, which slides the next fragment in and
 * can keep the current one on the back stack.
 */
package com.melnovan.mynt.uix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.melnovan.mynt.R;
import com.melnovan.mynt.uix.base.ActionBarActivity;
import com.melnovan.mynt.uix.fragment.add.BaseAddFragment;
import com.melnovan.mynt.uix.fragment.add.ChooseFragment;

public class AddDeviceActivity extends ActionBarActivity implements BaseAddFragment.FragmentInteractionListener {


    public static void toActivity(Activity activity) {
        Intent intent = new Intent(activity, AddDeviceActivity.class);
        // With SINGLE_TOP and CLEAR_TOP, an existing instance in the task has the activities above
        // it cleared and receives this Intent instead of a new instance being created.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);

        // Slide in
        activity.overridePendingTransition(R.anim.slide_in_left_to_right,
                R.anim.slide_out_left_to_right);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frag_container);

        if (savedInstanceState == null) {
            FragmentManager mgr = getSupportFragmentManager();
            ChooseFragment firstFragment = ChooseFragment.newInstance();

            FragmentTransaction trans = mgr.beginTransaction();
            // The fragment is tagged with its own getFragmentTag value, so findFragmentByTag can
            // return it.
            trans.add(R.id.frag_container, firstFragment, firstFragment.getFragmentTag());
            trans.commit();
        }
    }

    @Override
    public void finish() {
        // Setting the animation right after super.finish replaces the default close transition.
        super.finish();
        // Slide Out
        overridePendingTransition(R.anim.slide_in_right_to_left,
                R.anim.slide_out_right_to_left);
    }

    @Override
    public void onActionBarCreated(View headView, Bundle savedInstanceState) {
        mBtnLeft.setImageResource(R.drawable.ic_title_back);
        mTextTitle.setText(findString(R.string.PAIR_PAIRING_ADD_TITLE));
    }

    @Override
    protected void onActionBarBtnLeftClick(View view) {
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back finishes the activity outright, so fragments added with addToBackStack are not
        // popped one by one.
        finish();
    }

    // from Fragment
    @Override
    public void toNextFragment(BaseAddFragment curr, BaseAddFragment next, boolean isBack) {
        FragmentManager mgr = getSupportFragmentManager();

        FragmentTransaction trans = mgr.beginTransaction();
        // setCustomAnimations applies only to operations added after it, so it has to precede
        // replace.
        trans.setCustomAnimations(R.anim.slide_in_right_to_left,
                R.anim.slide_out_right_to_left)
                .replace(R.id.frag_container, next);
        if (isBack) {
            trans.addToBackStack(curr.getFragmentTag());
        }
        trans.commitAllowingStateLoss();
    }
}
