/*
 * Screen for changing the current user's password. The done button first checks the three text
 * fields locally. Only when all of them pass is the request handed to ChangePasswordPresenter,
 * with the current user and the trimmed old and new passwords. The IChangePasswordView callbacks
 * below then restore the done button or close the screen. The button stays disabled while a
 * request is in flight, so a second submit cannot start until onException re-enables it.
 */
package com.melnovan.mynt.uix.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.R;
import com.melnovan.mynt.presenter.ChangePasswordPresenter;
import com.melnovan.mynt.presenter.iview.IChangePasswordView;
import com.melnovan.mynt.uix.base.ActionBarActivity;

public class ChangePasswordActivity extends ActionBarActivity implements IChangePasswordView {

    @BindView(R.id.et_old_password)
    EditText oldPassword;
    @BindView(R.id.et_new_password)
    EditText newPassword;
    @BindView(R.id.et_re_new_password)
    EditText reNewPassword;
    @BindView(R.id.btn_done)
    Button mBtnDone;

    private ChangePasswordPresenter mChangePasswordPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        ButterKnife.bind(this);

        // The activity serves both as the constructor argument and as the attached
        // IChangePasswordView.
        mChangePasswordPresenter = new ChangePasswordPresenter(this);
        mChangePasswordPresenter.attachView(this);

        // Hints and the button label come from findString lookups of string resources.
        oldPassword.setHint(findString(R.string.OLD_PASSWORD));
        newPassword.setHint(findString(R.string.NEW_PASSWORD));
        reNewPassword.setHint(findString(R.string.CONFIRM_PASSWORD));
        mBtnDone.setText(findString(R.string.DONE));
    }

    @Override
    public void finish() {
        super.finish();
        // Applied right after super.finish() so every exit path, including the back button in
        // onActionBarBtnLeftClick and onChangeSuccess, uses the same close animation pair.
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
    }

    @Override
    protected void onActionBarBtnLeftClick(View v) {
        finish();
    }

    @Override
    public void onActionBarCreated(View toolBarView, Bundle savedInstanceState) {
        mTextTitle.setText(findString(R.string.CHANGE_PASSWORD));
        mBtnLeft.setImageResource(R.drawable.ic_title_back);
    }

    @OnClick(R.id.btn_done)
    public void onDoneClick() {
        boolean nextStep = true;

        // Earlier errors are cleared first, so a field fixed since the last tap loses its error
        // mark.
        oldPassword.setError(null);
        newPassword.setError(null);
        reNewPassword.setError(null);

        // A blank old password does not return early; the new and confirm fields are still checked
        // so every error shows in one pass.
        if (!checkNotBlank(oldPassword)) {
            nextStep = false;
        }
        if (checkNotBlank(newPassword)) {
            if (checkNotBlank(reNewPassword)) {
                // Comparison is on trimmed text, so "abc " and "abc" count as matching; a blank
                // confirm field already got CAN_NOT_BLANK from checkNotBlank and is never
                // compared.
                if (!checkValue(reNewPassword, getValue(newPassword))) {
                    reNewPassword.setError(findString(R.string.PASSWORD_NOTSAME));
                    nextStep = false;
                }
            } else {
                nextStep = false;
            }
        } else {
            nextStep = false;
        }

        if (nextStep) {
            // Disabled and relabelled before the request so repeated taps cannot send a second
            // change; onException undoes this, while onChangeSuccess only restores the label
            // before closing.
            mBtnDone.setEnabled(false);
            mBtnDone.setText(findString(R.string.CHANGE_ING));
            mChangePasswordPresenter.changePassword(
                    MyntApplication.getCurrentUser(),
                    getValue(oldPassword),
                    getValue(newPassword)
            );
        }
    }

    /**
     * Trimmed text, so leading and trailing spaces are never part of a submitted password.
     */
    private String getValue(EditText et) {
        return et.getText().toString().trim();
    }

    /**
     * Text of only spaces counts as blank; on failure the field is marked with CAN_NOT_BLANK as a
     * side effect, which onDoneClick relies on instead of setting that error itself.
     */
    private boolean checkNotBlank(EditText et) {
        if (checkValue(et, "")) {
            et.setError(findString(R.string.CAN_NOT_BLANK));
            return false;
        }
        return true;
    }

    private boolean checkValue(EditText et, String expect) {
        return getValue(et).equals(expect);
    }

    @Override
    public void onChangeSuccess() {
        showToast(R.string.CHANGE_PASSWORD_SUCCESS);
        mBtnDone.setText(findString(R.string.DONE));

        finish();
    }

    @Override
    public void onChangeFail(String errorMsg) {

    }

    @Override
    public void onException(Throwable throwable) {
        // Restores the button so the user can submit again after an error, then defers to the base
        // handling.
        mBtnDone.setEnabled(true);
        mBtnDone.setText(findString(R.string.DONE));

        super.onException(throwable);
    }
}
