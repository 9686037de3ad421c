/*
 * Shows the list of SIM checks being run, in a ListView built in code rather than inflated from a
 * layout. The item names come from the array given to newInstance, and the state marks start
 * hidden. Callers report progress through notifyDetectStart, notifyDetectSuccess and
 * resetDetectState, each of which forwards to the adapter and does nothing until onCreateView has
 * created it.
 */
package com.melnovan.mynt.uix.fragment.detection;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melnovan.mynt.uix.adapter.SimDetectionAdapter;
import com.melnovan.mynt.uix.base.BaseFragment;

public class SimDetectionListFragment extends BaseFragment {

    private static final String EXTRA_DETECTION_ITEMS = "detection_items";

    private SimDetectionAdapter mDetectionAdapter;

    public static SimDetectionListFragment newInstance(String[] items) {
        SimDetectionListFragment fragment = new SimDetectionListFragment();
        Bundle args = new Bundle();
        args.putStringArray(EXTRA_DETECTION_ITEMS, items);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * position is the row index in the list, and the item at that row is marked as passed.
     */
    public void notifyDetectSuccess(int position) {
        if (mDetectionAdapter != null) {
            mDetectionAdapter.notifyStateChanged(position, true);
        }
    }

    public void notifyDetectStart() {
        if (mDetectionAdapter != null) {
            // Reveals the state marks that onCreateView hid, so results show from the start of a
            // run.
            mDetectionAdapter.setStateVisible(true);
        }
    }

    public void resetDetectState() {
        if (mDetectionAdapter != null) {
            mDetectionAdapter.resetState();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ListView listView = new ListView(getContext());
        listView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mDetectionAdapter = new SimDetectionAdapter(getContext());
        // Marks start hidden until notifyDetectStart is called.
        mDetectionAdapter.setStateVisible(false);
        listView.setAdapter(mDetectionAdapter);

        if (getArguments() != null) {
            mDetectionAdapter.setList(getArguments().getStringArray(EXTRA_DETECTION_ITEMS));
        }

        return listView;
    }
}
