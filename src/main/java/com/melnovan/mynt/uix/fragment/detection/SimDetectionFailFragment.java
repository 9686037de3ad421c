/*
 * Shows one failed SIM check: newInstance packs the device serial, an error title and its detail
 * lines into the arguments, and onCreateView reads them back into a title view and a detail list
 * without state marks. When the title matches the APN error text, tapping the detail row that
 * matches the second APN detail opens a dialog for typing a new APN. A confirmed value of at most
 * 37 bytes is written through DeviceManager's client to the device with the stored serial, and a
 * toast reports success, timeout or error. Closing the dialog in any way hides the soft keyboard.
 */
package com.melnovan.mynt.uix.fragment.detection;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melnovan.mynt.R;
import com.melnovan.mynt.TroubleshootItems;
import com.melnovan.mynt.api.internal.cmd.callback.CmdCallBack;
import com.melnovan.mynt.manager.DeviceManager;
import com.melnovan.mynt.uix.adapter.SimDetectionAdapter;
import com.melnovan.mynt.uix.base.BaseFragment;
import com.melnovan.mynt.uix.view.widget.BaseView;
import com.melnovan.mynt.uix.view.widget.ListForScroll;

public class SimDetectionFailFragment extends BaseFragment {

    private static final String EXTRA_ERROR_TITLE = "error_title";
    private static final String EXTRA_ERROR_DETAILS = "error_details";

    @BindView(R.id.tv_title)
    TextView mTextTitle;
    @BindView(R.id.lv_details)
    ListForScroll mLvDetails;
    /**
     * Created in onCreateView; the APN click listener reads rows from it by position.
     */
    private SimDetectionAdapter mDetectionItemAdapter;

    /**
     * Read from the arguments and used to address the APN write; it stays null if no arguments
     * were given.
     */
    private String mDeviceSn;

    public static SimDetectionFailFragment newInstance(String deviceSn, String title, String[] details) {
        SimDetectionFailFragment fragment = new SimDetectionFailFragment();
        Bundle args = new Bundle();
        // This key is a literal here and in onCreateView, so both places must change together.
        args.putString("device_sn", deviceSn);
        args.putString(EXTRA_ERROR_TITLE, title);
        args.putStringArray(EXTRA_ERROR_DETAILS, details);

        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.fragment_sim_detection_fail, container, false);
        ButterKnife.bind(this, parent);

        mDetectionItemAdapter = new SimDetectionAdapter(getContext());
        // Hides the per-item state marks, so the page shows only the list of problems.
        mDetectionItemAdapter.setStateVisible(false);
        mDetectionItemAdapter.setDivideMargin(true);
        mLvDetails.setAdapter(mDetectionItemAdapter);

        if (getArguments() != null) {
            mDeviceSn = getArguments().getString("device_sn");
            String title = getArguments().getString(EXTRA_ERROR_TITLE);
            String[] details = getArguments().getStringArray(EXTRA_ERROR_DETAILS);

            mTextTitle.setText(title);
            mDetectionItemAdapter.setList(details);

            // only the APN error allows editing the APN from its detail list
            if (TextUtils.equals(title, findString(TroubleshootItems.ErrorTextGroup.getApnTitle()))) {
                mLvDetails.setOnItemClickListener(mApnItemClickListener);
            }
        }

        return parent;
    }

    /**
     * Installed only for the APN error; tapping any row other than the one matching the second APN
     * detail does nothing.
     */
    private AdapterView.OnItemClickListener mApnItemClickListener = (parent, view, position, id) -> {
        SimDetectionAdapter.DetectionItem item = (SimDetectionAdapter.DetectionItem) mDetectionItemAdapter.getItem(position);
        if (TextUtils.equals(item.name, findString(TroubleshootItems.ErrorTextGroup.getApnDetails()[1]))) {
            LinearLayout ll = new LinearLayout(getContext());
            ll.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // 20 dp converted to pixels and used as the margin on all four sides of the input.
            int padding = (int) BaseView.dip2px(getContext(), 20);
            final EditText et = new EditText(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            lp.setMargins(padding, padding, padding, padding);
            ll.addView(et, lp);

            new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Dialog_Alert)
                    .setTitle(R.string.SIM_CHECK_APNSET_TITLE)
                    .setMessage(R.string.SIM_CHECK_APNSET_MESSAGE)
                    .setView(ll)
                    .setPositiveButton(R.string.GPS_DIALOG_YES, (dialog1, which1) -> {
                        // Dismissing first triggers the dismiss listener, so the keyboard is
                        // hidden before the length check or the write.
                        dialog1.dismiss();
                        String apn = et.getText().toString();

                        // the device accepts at most 37 bytes of APN
                        if (apn.getBytes().length > 37) {
                            showToast("APN长度过长");
                        } else {
                            // The write is asynchronous; each of the three callbacks only shows a
                            // toast, and the dialog is already closed.
                            DeviceManager.getInstance().getClient().writeSimApn(mDeviceSn, apn, new CmdCallBack() {
                                @Override
                                public void onSuccess(String sn) {
                                    showToast("APN设置成功");
                                }

                                @Override
                                public void onTimeOut(String sn) {
                                    showToast("APN设置失败");
                                }

                                @Override
                                public void onError(String sn, int errno) {
                                    showToast("APN设置失败");
                                }

                            });
                        }
                    })
                    .setNegativeButton(R.string.UNITS_CANCEL,
                            (dialog, which) ->
                                    dialog.dismiss())
                    .setOnDismissListener(dialog -> {
                        // Runs for OK, Cancel and outside taps alike, hiding the keyboard by way
                        // of the activity's decor view window token.
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
                    })
                    .create()
                    .show();
        }
    };
}
