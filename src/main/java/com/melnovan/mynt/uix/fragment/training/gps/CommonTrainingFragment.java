/*
 * Base for the animated GPS training pages: it inflates a layout with a Lottie animation, title
 * and description, fills them from subclass template methods and starts the animation at once. The
 * subclass's medal popup opens when the user taps the animation or when it finishes playing,
 * whichever comes first, and a flag keeps it to one showing per fragment instance.
 */
package com.melnovan.mynt.uix.fragment.training.gps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.airbnb.lottie.LottieAnimationView;
import com.melnovan.mynt.R;
import com.melnovan.mynt.uix.base.BaseFragment;

public abstract class CommonTrainingFragment extends BaseFragment {

    @BindView(R.id.lav_content)
    com.airbnb.lottie.LottieAnimationView mLavContent;
    @BindView(R.id.tv_title)
    TextView mTvTitle;
    @BindView(R.id.tv_description)
    TextView mTvDescription;

    /**
     * Shared by the tap and end-of-animation paths so the popup opens once; it is never reset.
     */
    private boolean FLAG_POP_WIN_SHOWN = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_training_lottie, container, false);
        ButterKnife.bind(this, v);
        mTvTitle.setText(generateTrainingTitle());
        mTvDescription.setText(generateTrainingDescription());
        mLavContent.setImageAssetsFolder(generateAnimImageFolder());
        // The weak cache strategy lets the parsed animation be dropped from the cache when nothing
        // else holds it.
        mLavContent.setAnimation(generateAnimJsonName(), LottieAnimationView.CacheStrategy.Weak);
        mLavContent.setDrawingCacheEnabled(true);
        mLavContent.useExperimentalHardwareAcceleration();
        mLavContent.playAnimation();

        mLavContent.setOnClickListener((v2) -> {
            if (!FLAG_POP_WIN_SHOWN) {
                FLAG_POP_WIN_SHOWN = true;
                showMedalPopWin();
            }
        });
        mLavContent.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (!FLAG_POP_WIN_SHOWN) {
                    FLAG_POP_WIN_SHOWN = true;
                    // The end callback can arrive while the host activity is finishing, so the
                    // popup is skipped then, though the flag is already set.
                    if (!isActivityFinish(CommonTrainingFragment.this)) {
                        showMedalPopWin();
                    }
                }
            }
        });

        return v;
    }

    protected abstract String generateTrainingTitle();
    protected abstract String generateTrainingDescription();
    protected abstract String generateAnimImageFolder();
    protected abstract String generateAnimJsonName();
    protected abstract void showMedalPopWin();

}
