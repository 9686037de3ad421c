/*
 * Connects LoginRegisterFragment's annotated fields and click methods to the views of its inflated
 * layout, and undoes that in unbind. The constructor resolves each required id, assigns eight
 * fields and attaches debouncing listeners for the two tab labels, the submit button and the
 * switch area. unbind clears them in the same groups. The fragment calls unbind from
 * onDestroyView, and ButterKnife.bind makes a new instance each time the view is inflated.
 */
package com.melnovan.mynt.uix.fragment.login;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melnovan.mynt.R;
import com.melnovan.mynt.uix.view.widget.ArrowView;

public class LoginRegisterFragment_ViewBinding implements Unbinder {
  private LoginRegisterFragment target;

  /**
   * Kept only so unbind can remove the four click listeners; layout_switch is bound by its
   * listener alone and has no fragment field.
   */
  private View viewTxRegister;
  private View viewTxLogin;
  private View viewBtnLogin;
  private View viewLayoutSwitch;

  @UiThread
  public LoginRegisterFragment_ViewBinding(final LoginRegisterFragment target, View source) {
    this.target = target;

    View view;
    // Each findRequiredViewAsType call throws if the id is missing or the view has another type,
    // so a changed layout fails at bind time rather than on first use.
    target.mEtEmail = Utils.findRequiredViewAsType(source, R.id.et_email, "field 'mEtEmail'", EditText.class);
    target.mRlUserNameView = Utils.findRequiredViewAsType(source, R.id.rl_username, "field 'mRlUserNameView'", RelativeLayout.class);
    target.mEtUserName = Utils.findRequiredViewAsType(source, R.id.et_username, "field 'mEtUserName'", EditText.class);
    target.mEtPassword = Utils.findRequiredViewAsType(source, R.id.et_password, "field 'mEtPassword'", EditText.class);
    // The tab labels are both fields and click targets, so one lookup feeds both.
    view = Utils.findRequiredView(source, R.id.tx_login, "field 'mTvLogin' and method 'onLoginClick'");
    target.mTvLogin = Utils.castView(view, R.id.tx_login, "field 'mTvLogin'", TextView.class);

    viewTxLogin = view;
    // The debouncing listener ignores further clicks on bound views until a runnable posted after
    // the first click has run, so a quick double tap switches the tab once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onLoginClick(clicked);
      }
    });

    view = Utils.findRequiredView(source, R.id.tx_register, "field 'mTvRegister' and method 'onRegister'");
    target.mTvRegister = Utils.castView(view, R.id.tx_register, "field 'mTvRegister'", TextView.class);

    viewTxRegister = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onRegister(clicked);
      }
    });

    view = Utils.findRequiredView(source, R.id.btn_login, "field 'mBtnLogin' and method 'onLoginRegisterClick'");
    target.mBtnLogin = Utils.castView(view, R.id.btn_login, "field 'mBtnLogin'", Button.class);

    viewBtnLogin = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        // The submit handler takes no View, so the clicked view is not passed on.
        target.onLoginRegisterClick();
      }
    });

    // The arrow is only animated, never clicked, so it needs no listener.
    target.mFormArrow = Utils.findRequiredViewAsType(source, R.id.form_arrow, "field 'mFormArrow'", ArrowView.class);

    view = Utils.findRequiredView(source, R.id.layout_switch, "method 'onLayoutSwitchClick'");

    viewLayoutSwitch = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onLayoutSwitchClick(clicked);
      }
    });
  }

  @CallSuper
  @Override
  public void unbind() {
    LoginRegisterFragment target = this.target;
    // Guards against a second unbind, which would otherwise reach views that were already
    // released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mEtEmail = null;
    target.mRlUserNameView = null;
    target.mEtUserName = null;
    target.mEtPassword = null;
    target.mTvLogin = null;
    target.mTvRegister = null;
    target.mBtnLogin = null;
    target.mFormArrow = null;

    // The listeners are removed so the views stop referencing the fragment through these
    // callbacks; each view reference is then dropped.
    viewTxLogin.setOnClickListener(null);
    viewTxLogin = null;
    viewTxRegister.setOnClickListener(null);
    viewTxRegister = null;
    viewBtnLogin.setOnClickListener(null);
    viewBtnLogin = null;
    viewLayoutSwitch.setOnClickListener(null);
    viewLayoutSwitch = null;
  }
}
