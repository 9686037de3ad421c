/*
 * Hosts the click-button binding step. It reads a serial number from the launching Intent and
 * shows a ClickBindFragment for it. Fragments move the flow on by calling toNextFragment, which
 * swaps them inside one container and can keep the replaced one on the back stack.
 */
package com.melnovan.mynt.uix.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;

import com.melnovan.mynt.R;
import com.melnovan.mynt.uix.base.BaseActivity;
import com.melnovan.mynt.uix.fragment.add.BaseAddFragment;
import com.melnovan.mynt.uix.fragment.add.ClickBindFragment;

public class AddBindClickButtonGuideActivity extends BaseActivity implements BaseAddFragment.FragmentInteractionListener {

    public static final String ARG_SN = "sn";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frag_container);

        // The Intent must carry extras; if there are none, getExtras returns null and this call
        // throws.
        Bundle extras = getIntent().getExtras();
        String sn = extras.getString(ARG_SN);

        // After a recreation the fragment manager restores the fragment itself, so adding it again
        // would create a second copy.
        if (savedInstanceState == null) {
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            trans.add(R.id.frag_container, ClickBindFragment.newInstance(sn));
            trans.commit();
        }
    }

    // from Fragment: the bound device goes on to its loss setting, as in AddDeviceActivity
    @Override
    public void toNextFragment(BaseAddFragment curr, BaseAddFragment next, boolean isBack) {
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.replace(R.id.frag_container, next);
        if (isBack) {
            trans.addToBackStack(curr.getFragmentTag());
        }
        // Allowing state loss keeps the commit from throwing when it runs after the state was
        // saved, but the change is then missing from that saved state.
        trans.commitAllowingStateLoss();
    }
}
