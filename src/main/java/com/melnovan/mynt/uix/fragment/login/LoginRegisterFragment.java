/*
 * One form serves both sign-in and sign-up. The user-name row is shown only in register mode, and
 * a sliding arrow under the two tab labels marks the active mode. The mode comes from the viewType
 * argument, is applied once the labels have been laid out, and changes when a tab is tapped. The
 * submit button validates input, disables itself and calls login or register on the presenter.
 * Success registers the push alias, binds the user to the device client and asks the host to open
 * the main activity, while failures restore the button.
 */
package com.melnovan.mynt.uix.fragment.login;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import cn.jpush.android.api.JPushInterface;

import com.melnovan.common.util.StringUtils;
import com.melnovan.common.cloud.exception.CloudException;
import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.R;
import com.melnovan.mynt.cloud.UserCloudApi;
import com.melnovan.mynt.manager.DeviceManager;
import com.melnovan.mynt.presenter.LoginRegisterPresenter;
import com.melnovan.mynt.presenter.iview.ILoginRegisterView;
import com.melnovan.mynt.uix.base.BaseActivity;
import com.melnovan.mynt.uix.base.BaseFragment;
import com.melnovan.mynt.uix.dlg.MyntReminderPopWin;
import com.melnovan.mynt.uix.view.widget.ArrowView;

public class LoginRegisterFragment extends BaseFragment implements ILoginRegisterView {

  public interface InteractionListener {
    void toForgetPasswordFragment();

    void toMainActivity();
  }

  /**
   * Key for the mode argument; newInstance writes the same key as a literal. Any value other than
   * the two constants makes changeView do nothing.
   */
  public static final String EXTRA_VIEW_TYPE  = "viewType";
  public static final int VIEW_TYPE_LOGIN    = 0;
  public static final int VIEW_TYPE_REGISTER = 1;

  private int mViewType;

  /**
   * Measured left edges of the login and register labels; their difference is the arrow's travel
   * distance, which stays zero until the posted callback in onCreateView runs.
   */
  private int mLeftPosition;
  private int mRightPosition;
  private int mLeftRightDistance;
  private LoginRegisterPresenter  mLoginRegisterPresenter;
  private InteractionListener     mInteractionListener;
  private Unbinder mUnbinder;

  @BindView(R.id.et_email)      EditText            mEtEmail;
  @BindView(R.id.rl_username)   RelativeLayout      mRlUserNameView;
  @BindView(R.id.et_username)   EditText            mEtUserName;
  @BindView(R.id.et_password)   EditText            mEtPassword;
  @BindView(R.id.tx_login)      TextView            mTvLogin;
  @BindView(R.id.tx_register)   TextView            mTvRegister;
  @BindView(R.id.btn_login)     Button              mBtnLogin;
  @BindView(R.id.form_arrow)    ArrowView           mFormArrow;

  public static LoginRegisterFragment newInstance(int viewType) {
    Bundle args = new Bundle();
    args.putInt("viewType", viewType);
    LoginRegisterFragment fragment = new LoginRegisterFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (!(context instanceof InteractionListener)) {
      throw new RuntimeException(context.toString() + " must implement InteractionListener");
    }
    mInteractionListener = (InteractionListener) context;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    mInteractionListener = null;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without arguments mViewType stays 0, which is login mode.
    if (getArguments() != null) {
      mViewType = getArguments().getInt("viewType");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_login_register, container, false);
    mUnbinder = ButterKnife.bind(this, view);

    mLoginRegisterPresenter = new LoginRegisterPresenter(getActivity());
    mLoginRegisterPresenter.attachView(this);

    mEtEmail.setHint(findString(R.string.EMAIL_ADDRESS));
    mEtUserName.setHint(findString(R.string.USER_NAME));
    mEtPassword.setHint(findString(R.string.PASSWORD));
    mBtnLogin.setText(findString(R.string.LOGIN));
    mTvLogin.setText(findString(R.string.LOGIN));
    mTvRegister.setText(findString(R.string.REGISTER));

    TextView tvForgetPwd = (TextView) view.findViewById(R.id.tv_forget_password);
    tvForgetPwd.setText(R.string.FORGET_PASSWORD);

    // In login mode the last signed-in email is filled in and focus moves to the password field.
    if (mViewType == VIEW_TYPE_LOGIN) {
      String lastLoginEmail = MyntApplication.getCurrentUser().getUserPrefs().getLastLoginEmail();
      if (!TextUtils.isEmpty(lastLoginEmail)) {
        mEtEmail.setText(lastLoginEmail);
        mEtPassword.requestFocus();
      }
    }
    // Posted so it runs after layout, when getLeft returns real positions; changeView with
    // duration 0 then sets the starting mode with no visible slide. The activity check skips this
    // if the fragment was removed before the post ran.
    mTvLogin.post(() -> {
      if (getActivity() != null) {
        mLeftPosition = mTvLogin.getLeft();
        mRightPosition = mTvRegister.getLeft();
        mLeftRightDistance = mRightPosition - mLeftPosition;
        changeView(mViewType, 0);
      }
    });
    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    // Pairs with attachView in onCreateView; the presenter and the bindings are created again each
    // time the view is.
    mLoginRegisterPresenter.detachView();

    if (mUnbinder != null) {
      mUnbinder.unbind();
      mUnbinder = null;
    }
  }

  @OnClick(R.id.tx_login)
  public void onLoginClick(View view) {
    // Only a real mode change animates, over 300 ms; tapping the tab that is already active does
    // nothing.
    if (!isLoginView()) {
      changeView(VIEW_TYPE_LOGIN, 300);
    }
  }

  @OnClick(R.id.tx_register)
  public void onRegister(View view) {
    if (isLoginView()) {
      changeView(VIEW_TYPE_REGISTER, 300);
    }
  }

  @OnClick(R.id.layout_switch)
  public void onLayoutSwitchClick(View view) {
    mInteractionListener.toForgetPasswordFragment();
  }

  @OnClick(R.id.btn_login)
  public void onLoginRegisterClick() {
    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    // The keyboard is hidden before validation, whatever the outcome.
    imm.hideSoftInputFromWindow(mBtnLogin.getWindowToken(), 0);

    String email = mEtEmail.getText().toString();
    String name = mEtUserName.getText().toString();
    String pwd = mEtPassword.getText().toString();
    // Checks run in order: email present and valid, then password non-empty, then user name, in
    // register mode only. Each failure shows one toast and sends nothing. The button is disabled
    // before a request, so it cannot be sent twice until a callback re-enables it.
    if (!"".equals(email) && StringUtils.isEmail(email)) {
      if ("".equals(pwd)) {
        showToast(R.string.PASSWORD_EMPTY);
      } else {
        UserCloudApi cloudUser = MyntApplication.getCurrentUser();
        if (isLoginView()) {
          mBtnLogin.setEnabled(false);
          mBtnLogin.setText(findString(R.string.LOGIN_ING));
          mLoginRegisterPresenter.login(cloudUser, email, pwd);
        } else {
          if ("".equals(name)) {
            showToast(R.string.USER_NAME_EMPTY);
          } else {
            mBtnLogin.setEnabled(false);
            mBtnLogin.setText(findString(R.string.REGISTER_ING));
            mLoginRegisterPresenter.register(cloudUser, email, name, pwd);
          }
        }
      }
    } else {
      showToast(R.string.EMAIL_FORMART_ERROR);
    }
  }

  @Override
  public void onLoginSuccess(UserCloudApi cloudUser) {
    // Marks the user signed in, then uses the numeric user id as text for both the push alias and
    // the device binding, together with the stored token.
    cloudUser.setSignedIn(true);
    UserCloudApi.UserPrefs userPrefs = cloudUser.getUserPrefs();
    String alias = String.valueOf(userPrefs.getUserId());
    String token = userPrefs.getToken();
    registerNotification(alias);
    DeviceManager.getInstance().getClient().bindUserInfo(alias, token);

    // The listener is null after detach, so a result that arrives late skips navigation.
    if (mInteractionListener != null) {
      mInteractionListener.toMainActivity();
    }
  }

  @Override
  public void onLoginFail() {
    mBtnLogin.setEnabled(true);
    mBtnLogin.setText(findString(R.string.LOGIN));
  }

  @Override
  public void onRegisterSuccess(UserCloudApi cloudUser) {
    // A successful registration goes through the same alias, binding and navigation steps as a
    // login.
    onLoginSuccess(cloudUser);
  }

  @Override
  public void onRegisterFail() {
    if (!isActivityFinish(this)) {
      mBtnLogin.setEnabled(true);
      mBtnLogin.setText(findString(R.string.REGISTER));
    }
  }

  @Override
  public void onException(Throwable t) {
    // Only login mode resets the button here; in register mode it keeps its current state.
    if (isLoginView()) {
      mBtnLogin.setEnabled(true);
      mBtnLogin.setText(findString(R.string.LOGIN));
    }

    // Only CloudException is handled. Code 1001 opens the verification dialog, and every other
    // code goes to the base class's handling.
    if (t instanceof CloudException) {
      int errorCode = ((CloudException) t).getErrorCode();
      switch (errorCode) {
        case 1001: {
          showLoginVerifyDialog();
          break;
        }
        default: {
          super.onException(t);
          break;
        }
      }
    }
  }

  /**
   * Sets the mode, label colours, button text and arrow slide. The user-name row visibility set
   * here is what isLoginView reads later.
   */
  private void changeView(int viewType, int duration) {
    mViewType = viewType;
    switch (mViewType) {
      case VIEW_TYPE_LOGIN: {
        String email = MyntApplication.getCurrentUser().getUserPrefs().getLastLoginEmail();
        if (!TextUtils.isEmpty(email)) {
          mEtEmail.setText(email);
          mEtPassword.requestFocus();
        }

        mRlUserNameView.setVisibility(View.GONE);
        mTvRegister.setTextColor(getResources().getColor(R.color.login_label_unchecked));
        mTvLogin.setTextColor(getResources().getColor(R.color.login_label_checked));
        mBtnLogin.setText(findString(R.string.LOGIN));

        startArrowAnimation(VIEW_TYPE_REGISTER, VIEW_TYPE_LOGIN, duration);
        break;
      }
      case VIEW_TYPE_REGISTER: {
        mRlUserNameView.setVisibility(View.VISIBLE);
        // Switching to register clears the email and focuses it; switching back to login refills
        // the last login email if there is one.
        mEtEmail.setText("");
        mEtEmail.requestFocus();

        mTvRegister.setTextColor(getResources().getColor(R.color.login_label_checked));
        mTvLogin.setTextColor(getResources().getColor(R.color.login_label_unchecked));
        mBtnLogin.setText(findString(R.string.REGISTER));

        startArrowAnimation(VIEW_TYPE_LOGIN, VIEW_TYPE_REGISTER, duration);
        break;
      }
      default:
        break;
    }
  }

  private void startArrowAnimation(int from, int to, int duration) {
    // Adding VIEW_TYPE_LOGIN, which is 0, leaves to unchanged. Trace with labels at x=40 and
    // x=240: the distance is 200, so going from login to register moves the arrow from 0 to 200
    // px, and going back moves it from 200 to 0.
    int newPosition = VIEW_TYPE_LOGIN + to;
    TranslateAnimation animation = new TranslateAnimation(from * mLeftRightDistance, newPosition * mLeftRightDistance, 0f, 0f);
    // setFillAfter keeps the arrow at its end offset once the animation finishes.
    animation.setFillAfter(true);
    animation.setDuration(duration);
    mFormArrow.startAnimation(animation);
  }

  private boolean isLoginView() {
    // The mode is read from the user-name row rather than from mViewType, so it matches what is on
    // screen.
    return mRlUserNameView.getVisibility() != View.VISIBLE;
  }

  private void registerNotification(String alias) {
    Context context = MyntApplication.getInstance();

    // Uses the application context, so the call does not depend on this fragment's activity.
    JPushInterface.setAlias(context, 0, alias);
  }

  private void showLoginVerifyDialog() {
    // Confirming dismisses the popup, puts the button back into its loading state and asks the
    // presenter to load the current user's profile; the host activity must be a BaseActivity for
    // the cast to succeed.
    new MyntReminderPopWin((BaseActivity) getActivity())
        .setTitle(R.string.LOGIN_VERIFY_TITLE)
        .setMsg(R.string.LOGIN_VERIFY_MESSAGE)
        .setConfirmButton(R.string.LOGIN_VERIFY_OK, (window, view) -> {
              window.dismiss();
              mBtnLogin.setEnabled(false);
              mBtnLogin.setText(findString(R.string.LOGIN_ING));

              UserCloudApi user = MyntApplication.getCurrentUser();
              mLoginRegisterPresenter.loadUserProfile(user);
            }
        )
        .build()
        .showAtWindowBottom();
  }

}
