/*
 * Shows one email field and a button that asks the presenter to send an account reset link, plus a
 * switch area that hands control back to the host's login/register screen. The host activity must
 * implement InteractionListener, which is checked on attach. A click validates the email, disables
 * the button and calls the presenter. The presenter answers through onForgetSuccess or
 * onForgetFail, and both go through onCloudResult to restore the button, after a three-step
 * countdown on success.
 */
package com.melnovan.mynt.uix.fragment.login;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.melnovan.common.util.StringUtils;
import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.R;
import com.melnovan.mynt.cloud.UserCloudApi;
import com.melnovan.mynt.presenter.ForgetAccountPresenter;
import com.melnovan.mynt.presenter.iview.IForgetAccountView;
import com.melnovan.mynt.uix.base.BaseFragment;

public class ForgetAccountFragment extends BaseFragment implements IForgetAccountView {

  /**
   * Implemented by the host activity; onAttach rejects any context that does not implement it.
   */
  public interface InteractionListener {
    void toLoginRegisterFragment();
  }

  private Unbinder mUnbinder;
  private ForgetAccountPresenter mForgetAccountPresenter;
  private InteractionListener mInteractionListener;

  @BindView(R.id.et_email)        EditText mEmailEditText;
  @BindView(R.id.btn_forget)      Button   mForgetButton;

  /**
   * Sets an empty arguments bundle; nothing in this class reads arguments.
   */
  public static ForgetAccountFragment newInstance() {
    Bundle args = new Bundle();
    ForgetAccountFragment fragment = new ForgetAccountFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Fails at attach time, so the switch click handler can call the listener without a null check
    // while the fragment is attached.
    if (!(context instanceof InteractionListener)) {
      throw new RuntimeException(context.toString() + " must implement InteractionListener");
    }
    mInteractionListener = (InteractionListener) context;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Cleared so the fragment does not keep the activity after detach.
    mInteractionListener = null;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_forget_account, container, false);
    mUnbinder = ButterKnife.bind(this, view);

    // The presenter is created together with the view and gets this fragment as the target of the
    // onForget callbacks; onDestroy detaches it.
    mForgetAccountPresenter = new ForgetAccountPresenter(getActivity());
    mForgetAccountPresenter.attachView(this);

    mEmailEditText.setHint(findString(R.string.EMAIL_ADDRESS));

    mForgetButton.setText(findString(R.string.FORGET));

    TextView tvBack = (TextView) view.findViewById(R.id.tv_back);
    String str = findString(R.string.LOGIN_REGISTER);
    tvBack.setText(str);

    return view;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Pairs with attachView in onCreateView and assumes the presenter was created there.
    mForgetAccountPresenter.detachView();

    // The null check and reset make a repeated call harmless, since the binding itself throws if
    // it is unbound twice.
    if (mUnbinder != null) {
      mUnbinder.unbind();
      mUnbinder = null;
    }
  }

  @OnClick(R.id.layout_switch)
  public void onSwitchLayoutClick(View view) {
    mInteractionListener.toLoginRegisterFragment();
  }

  @OnClick(R.id.btn_forget)
  public void onButtonForgetClick(View view) {
    // The email is accepted only if it is non-empty and StringUtils.isEmail passes. The button is
    // disabled before the request, so repeated taps cannot send it again until a result callback
    // arrives.
    String email = mEmailEditText.getText().toString();
    if (!"".equals(email) && StringUtils.isEmail(email)) {
      mForgetButton.setEnabled(false);
      mForgetButton.setText(findString(R.string.FORGET_ING));

      // The request is made for the application's current cloud user.
      UserCloudApi user = MyntApplication.getCurrentUser();
      mForgetAccountPresenter.forgetAccount(user, email);
    } else {
      showToast(R.string.EMAIL_FORMART_ERROR);
    }
  }

  @Override
  public void onForgetSuccess() {
    // Results can arrive after the activity is finishing; in that case they are ignored, so no
    // toast is shown and no view is updated.
    if (!isActivityFinish(this)) {
      showToast(R.string.CHECK_RESET_LINK);
      onCloudResult(true);
    }
  }

  @Override
  public void onForgetFail(int error, String info) {
    if (!isActivityFinish(this)) {
      // An error code of -1 gets the generic network message; any other code shows the info text
      // passed with the failure.
      if (error == -1) {
        showToast(R.string.CHECK_NETWORK);
      } else {
        showToast(info);
      }
      onCloudResult(false);
    }
  }

  /**
   * On success the button stays disabled during a countdown before it is re-enabled; on failure it
   * is re-enabled at once.
   */
  private void onCloudResult(boolean success) {
    if (success) {
      mForgetButton.setEnabled(false);
      mForgetButton.post(new Runnable() {
        // The counter is shared by every repost of this same Runnable. Trace: the label shows
        // FORGET 3, then 2, then 1, one second apart; at 0 the plain label returns and the button
        // is enabled, about three seconds after success.
        int num = 3;

        @Override
        public void run() {
          // If the activity finishes during the countdown, the chain stops without reposting.
          if (!isActivityFinish(ForgetAccountFragment.this)) {
            if (num == 0) {
              mForgetButton.setEnabled(true);
              mForgetButton.setText(findString(R.string.FORGET));
            } else {
              mForgetButton.setText(findString(R.string.FORGET) + " " + num);
              mForgetButton.postDelayed(this, 1000);
              num--;
            }
          }
        }
      });
    } else {
      mForgetButton.setEnabled(true);
      mForgetButton.setText(findString(R.string.FORGET));
    }
  }

}
