/*
 * Account settings screen. It shows the user's avatar, name and device count, plus the user id in
 * develop mode, and lets the user change the avatar, change the password or sign out. An
 * expandable StretchPanel holds the avatar editor. Its camera, gallery and default buttons drive
 * PhotoHelper or UserInfoPresenter, and the file PhotoHelper edits is handed to the presenter. The
 * presenter answers through mIUserInfoAdapter: a new avatar URL renames the local avatar file and
 * reloads the image, and logout clears the session and opens the login screen. The presenter is
 * attached in onCreate and detached in onDestroy.
 */
package com.melnovan.mynt.uix.fragment.setting;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.jpush.android.api.JPushInterface;

import com.melnovan.common.util.PermissionUtils;
import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.R;
import com.melnovan.mynt.cloud.UserCloudApi;
import com.melnovan.mynt.manager.DeviceManager;
import com.melnovan.mynt.manager.DeviceRegistry;
import com.melnovan.mynt.presenter.UserInfoPresenter;
import com.melnovan.mynt.uix.activity.ChangePasswordActivity;
import com.melnovan.mynt.uix.activity.LoginActivity;
import com.melnovan.mynt.uix.activity.MainActivity;
import com.melnovan.mynt.uix.base.BaseActivity;
import com.melnovan.mynt.uix.base.BaseFragment;
import com.melnovan.mynt.uix.base.BaseKillActivity;
import com.melnovan.mynt.uix.dlg.MyntPopWin;
import com.melnovan.mynt.uix.dlg.MyntReminderPopWin;
import com.melnovan.mynt.uix.helper.PhotoHelper;
import com.melnovan.mynt.uix.helper.StretchPanelHelper;
import com.melnovan.mynt.uix.view.widget.CircleImageView;
import com.melnovan.mynt.uix.view.widget.StretchPanel;
import com.melnovan.mynt.util.AvatarLoader;

import java.io.File;

/**
 * 账户设置.
 */
public class AccountSettingFragment extends BaseFragment implements View.OnClickListener,
        PhotoHelper.OnPhotoListener, StretchPanelHelper.StretchPanelStateChangeListener {

    /**
     * Request code that onRequestPermissionsResult matches before capturing a photo.
     */
    private static final int PERMISSION_REQ_CAMERA = 1;

    // User Info View
    private CircleImageView mCivUserAvatar;
    private TextView mTextName;
    private TextView mTextCount;
    private View mImgArrow;
    // Stretch View
    private View mStretchView;
    private ImageView mCamera;
    private ImageView mGallery;
    private ImageView mDefault;
    // Button
    private Button mBtnChangePassword;
    private Button mLogout;

    /**
     * Created in onCreate with this fragment, so photo results arrive through this fragment's
     * onActivityResult.
     */
    private PhotoHelper mPhotoHelper;
    private AvatarLoader mAvatarDisplayer;

    private View mStretchContentView;
    private StretchPanel mUserStretchPanel;
    private StretchPanelHelper mStretchPanelHelper;

    private UserInfoPresenter mUserSettingPresenter;
    /**
     * Taken once in onCreate from the current user; the user id, name and avatar are all read from
     * it.
     */
    private UserCloudApi.UserPrefs mUserEditor;
    /**
     * Filled in by ButterKnife.bind in onCreateView through AccountSettingFragment_ViewBinding,
     * which writes the field directly, so it cannot be private.
     */
    @BindView(R.id.tv_user_id)
    TextView mTvUserId;


    /**
     * Receives the presenter's callbacks; only the avatar-change and logout callbacks are
     * overridden here.
     */
    private UserInfoPresenter.EmptyUserInfoView mIUserInfoAdapter = new UserInfoPresenter.EmptyUserInfoView() {
        @Override
        public void onUserAvatarChanged(String url) {

            // The local avatar is stored as <userId>.jpg in the app's avatar directory. If that
            // file exists, it is renamed to the name AvatarLoader.fileNameOf gives for the new URL
            // (with the current name as its second argument) before the avatar view is reloaded.
            String currentAvatarFileName = mUserEditor.getUserId() + ".jpg";
            File currentAvatarFile = new File(MyntApplication
                    .getInstance().getDirAvatar(), currentAvatarFileName);
            if (currentAvatarFile.exists()) {
                currentAvatarFile.renameTo(new File(MyntApplication.getInstance().getDirAvatar(),
                        AvatarLoader.fileNameOf(url, currentAvatarFileName)));
            }
            mAvatarDisplayer.loadAvatar(mCivUserAvatar, mUserEditor);
        }

        @Override
        public void onLogout() {
            // The device client's user binding and the push alias are replaced with empty values.
            // MainActivity is closed next, then the login screen is started and this activity
            // finishes.
            DeviceManager.getInstance().getClient().bindUserInfo("", "");
            JPushInterface.setAlias(MyntApplication.getInstance(), 0, "");
            BaseKillActivity.kill(MainActivity.class);
            Intent intent = new Intent(getContext(), LoginActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP is set on the login intent.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            getActivity().overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
            startActivity(intent);
            getActivity().finish();
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPhotoHelper = new PhotoHelper.SupportFragmentPhotoHelper(this);
        mPhotoHelper.setOnPhotoListener(this);
        mAvatarDisplayer = new AvatarLoader();

        mUserSettingPresenter = new UserInfoPresenter(getContext());
        mUserSettingPresenter.attachView(mIUserInfoAdapter);
        // Requires a signed-in user; getCurrentUser is dereferenced without a null check.
        mUserEditor = MyntApplication.getCurrentUser().getUserPrefs();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_settings, container, false);
        // Binding must come before initViews, because initViews writes to mTvUserId in develop
        // mode.
        ButterKnife.bind(this, view);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        mUserStretchPanel = (StretchPanel) view.findViewById(R.id.stretch_user_info);
        // The helper builds the panel from two layouts: the account summary (content view) and the
        // avatar editor (stretch view).
        mStretchPanelHelper = new StretchPanelHelper(getActivity(), mUserStretchPanel,
                R.layout.layout_account_info, R.layout.layout_stretch_account_edit);
        mStretchContentView = mStretchPanelHelper.getContentView();
        mCivUserAvatar = (CircleImageView) mStretchContentView.findViewById(R.id.cir_userIcon);
        mAvatarDisplayer.loadAvatar(mCivUserAvatar, mUserEditor);
        mTextName = (TextView) mStretchContentView.findViewById(R.id.tv_user_name);
        mTextName.setText(mUserEditor.getUserName());
        mTextCount = (TextView) mStretchContentView.findViewById(R.id.tv_mynt_count);
        // The count is the registry size at the moment the view is created; it is not refreshed
        // later on this screen.
        mTextCount.setText(findString(R.string.MYNTS_IN_TOTAL,
                DeviceRegistry.getInstance().getDevices().size()));

        mStretchView = mStretchPanelHelper.getStretchView();
        TextView title = (TextView) mStretchView.findViewById(R.id.tv_title);
        title.setText(findString(R.string.CUSTOMIZE_THUMBNAIL));
        TextView camera = (TextView) mStretchView.findViewById(R.id.tv_camera);
        camera.setText(findString(R.string.CAMERA));
        mCamera = (ImageView) mStretchView.findViewById(R.id.ic_camera);
        mCamera.setOnClickListener(this);
        TextView gallery = (TextView) mStretchView.findViewById(R.id.tv_gallery);
        gallery.setText(findString(R.string.GALLERY));
        mGallery = (ImageView) mStretchView.findViewById(R.id.ic_gallery);
        mGallery.setOnClickListener(this);
        TextView save = (TextView) mStretchView.findViewById(R.id.tv_default);
        save.setText(findString(R.string.DEFAULT));
        mDefault = (ImageView) mStretchView.findViewById(R.id.ic_default);
        mDefault.setOnClickListener(this);

        mStretchPanelHelper.attachClickListener(mStretchContentView);
        // This fragment receives expand and collapse changes in onStateChange, which rotates
        // mImgArrow.
        mStretchPanelHelper.setStateChangeListener(this);

        mImgArrow = mStretchContentView.findViewById(R.id.iv_arrow);

        mBtnChangePassword = (Button) view.findViewById(R.id.btn_change_password);
        mBtnChangePassword.setText(findString(R.string.CHANGE_PASSWORD));
        mBtnChangePassword.setOnClickListener(this);
        mLogout = (Button) view.findViewById(R.id.btn_logout);
        mLogout.setText(findString(R.string.LOGOUT));
        mLogout.setOnClickListener(this);

        // The user id row is shown only in develop mode; tapping it copies the text through
        // onUserIdClicked.
        if (MyntApplication.developMode) {
            mTvUserId.setText("User ID: " + MyntApplication.getCurrentUser().getUserPrefs().getUserId());
            mTvUserId.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching here stops presenter callbacks from reaching the adapter after the fragment is
        // destroyed.
        mUserSettingPresenter.detachView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty result array, as when the request is interrupted, is ignored.
        if (grantResults.length <= 0) {
        } else if (requestCode == PERMISSION_REQ_CAMERA) {
            // Only the first result is checked, since this request asks for the camera alone.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mPhotoHelper.capturePhoto();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ic_camera:
                // Runtime permission checks apply only from Android M onward; on older versions
                // capture starts at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!PermissionUtils.hasPermission(getContext(), Manifest.permission.CAMERA)) {
                        requestPermissions(new String[]{Manifest.permission.CAMERA},
                                PERMISSION_REQ_CAMERA);
                        // Leaves the switch without capturing; capture resumes in
                        // onRequestPermissionsResult if the user grants the permission.
                        break;
                    }
                }
                mPhotoHelper.capturePhoto();
                break;
            case R.id.ic_gallery:
                mPhotoHelper.pickPhoto();
                break;
            case R.id.ic_default:
                // Passes an empty path to updateAvatar, whereas onPhotoEditResult passes the
                // edited file's path.
                mUserSettingPresenter.updateAvatar("");
                break;
            case R.id.btn_change_password:
                startActivity(new Intent(getContext(), ChangePasswordActivity.class));
                getActivity().overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);
                break;
            case R.id.btn_logout:  // 登出
                // Sign-out happens only through the dialog's confirm button, which dismisses the
                // dialog and asks the presenter to log out. The presenter's onLogout callback then
                // finishes the screen.
                MyntPopWin wm = new MyntReminderPopWin((BaseActivity) getActivity())
                        .setTitle(R.string.SIGN_OUT_TITLE)
                        .setMsg(R.string.SIGN_OUT_MESSAGE)
                        .setConfirmButton(R.string.SIGN_OUT_COMFORM,
                                (window, view) -> {
                                    window.dismiss();
                                    mUserSettingPresenter.logout(MyntApplication.getCurrentUser());
                                });
                wm.build().showAtWindowBottom();
                break;
            default:
                break;
        }
    }

    @OnClick(R.id.tv_user_id)
    public void onUserIdClicked(View v) {
        // The copied text is "MYNT " followed by the label's full text, which already includes
        // "User ID: ". For user id 42 the clipboard gets "MYNT User ID: 42".
        ClipData pressedText = ClipData.newPlainText("",  "MYNT " + mTvUserId.getText().toString());
        ClipboardManager cmb = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setPrimaryClip(pressedText);
        showToast("User ID has been copy!");
    }

    @Override
    public void onStateChange(boolean isExpand) {
        RotateAnimation animation;
        // Expanding turns the arrow from 0 to -180 degrees around its center, and collapsing turns
        // it back. setFillAfter keeps the arrow in its end pose after the 300 ms animation.
        if (isExpand) {
            animation = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
        } else {
            animation = new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
        }
        animation.setDuration(300);
        animation.setFillAfter(true);
        mImgArrow.startAnimation(animation);
    }

    @Override
    public void onContentViewClick(View v) {

    }


    @Override
    public boolean onPhotoSelectResult(File photoFile, int resultCode) {
        return true;
    }

    @Override
    public void onPhotoEditResult(File dstFile, int resultCode) {
        // The edited image's path is sent to the presenter as the new avatar.
        mUserSettingPresenter.updateAvatar(dstFile.toString());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // PhotoHelper receives <userId>.jpg in the avatar directory as its file. This is the same
        // name that onUserAvatarChanged later renames to a URL-based name.
        String currentAvatarFileName = mUserEditor.getUserId() + ".jpg";
        File currentAvatarFile = new File(MyntApplication
                .getInstance().getDirAvatar(), currentAvatarFileName);
        mPhotoHelper.onActivityResult(requestCode, resultCode, data, currentAvatarFile);
    }
}
