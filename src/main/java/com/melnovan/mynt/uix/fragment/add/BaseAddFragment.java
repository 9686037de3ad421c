/*
 * Base for the steps of the add-device flow: onAttach requires the host Activity to implement
 * FragmentInteractionListener and keeps it until onDetach clears it. Subclasses move on by calling
 * toNextFragment, which hands both the current and the next step to the host. The MYNT_TYPE
 * constants carry the chosen device kind from step to step.
 */
package com.melnovan.mynt.uix.fragment.add;

import android.content.Context;

import com.melnovan.mynt.uix.base.BaseFragment;

public abstract class BaseAddFragment<FRAGLISTENER extends BaseAddFragment.FragmentInteractionListener>
        extends BaseFragment {

    public static final int MYNT_TYPE_MYNT = 1;
    public static final int MYNT_TYPE_GPS = 2;
    public static final int MYNT_TYPE_ES = 3;

    protected FRAGLISTENER mInteractionListener;

    public interface FragmentInteractionListener {
        void toNextFragment(BaseAddFragment curFragment, BaseAddFragment nextFragment, boolean isReplace);
    }

    /**
     * The instanceof test checks only the base interface, so the cast to FRAGLISTENER is unchecked
     * and succeeds for any host implementing that interface.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof FragmentInteractionListener) {
            mInteractionListener = (FRAGLISTENER) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement InteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mInteractionListener = null;
    }

    /**
     * Does nothing while the fragment is not visible or after onDetach has cleared the listener,
     * so a late click or device callback cannot switch steps.
     */
    protected void toNextFragment(BaseAddFragment fragment, boolean isReplace) {
        if (isVisible() && mInteractionListener != null) {
            mInteractionListener.toNextFragment(this, fragment, isReplace);
        }
    }

    public abstract String getFragmentTag();
}
