/*
 * Lets the user move and zoom a photo under a circular mask and saves the part inside the circle,
 * scaled down to at most 512 pixels per side. The intent must supply the source and output paths,
 * and the view work is posted so the ImageView has a measured size when the photo is decoded,
 * rotated and handed to PhotoViewAttacher. Each matrix change stores the displayed image
 * rectangle, and the first also fixes the minimum zoom. Confirm converts the circle's bounds from
 * screen coordinates to bitmap pixels, then crops, scales and writes the file, returning RESULT_OK
 * only when saving succeeds.
 */
package com.melnovan.mynt.uix.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.melnovan.common.util.ImageUtils;
import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.R;
import com.melnovan.mynt.notice.OvalToast;
import com.melnovan.mynt.thirdpart.photoview.PhotoViewAttacher;
import com.melnovan.mynt.uix.base.ActionBarActivity;
import com.melnovan.mynt.uix.view.widget.CircleMaskImageView;

/**
 * 裁剪头像界面
 */
public class PhotoEditActivity extends ActionBarActivity implements PhotoViewAttacher.OnMatrixChangedListener {

    public static final String EXTRA_PHOTO = "photo";
    public static final String EXTRA_OUTPUT = "output";

    /**
     * Upper bound in pixels on each side of the saved image; larger crops are scaled down before
     * saving.
     */
    public static final int PHOTO_LIMIT = 512;

    private String mPhoto;
    private String mOutput;

    private PhotoViewAttacher mAttacher;

    private ImageView mImageView;

    private CircleMaskImageView mMaskView;

    private RectF mImageRectF;

    /**
     * Guards the minimum-scale setup so it runs only on the first matrix change.
     */
    private boolean hasInited = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPhoto = getIntent().getStringExtra(EXTRA_PHOTO);
        mOutput = getIntent().getStringExtra(EXTRA_OUTPUT);

        // Both extras are required; a missing one fails fast in onCreate instead of later during
        // the crop.
        if (mPhoto == null || mOutput == null) throw new IllegalArgumentException("Should offer photo and output path");

        setContentView();
    }

    @Override
    public void onActionBarCreated(View v, Bundle savedInstanceState) {
        v.setBackgroundResource(R.drawable.app_title_bar_bg);
        mBtnLeft.setImageResource(R.drawable.title_bar_close_btn_white_40dp);
        mBtnRight.setImageResource(R.drawable.title_bar_confirm_btn_40dp);
        mImgLogo.setVisibility(View.GONE);
    }

    public void setContentView() {
        setContentView(R.layout.activity_photo_edit);
        mMaskView = (CircleMaskImageView) findViewById(R.id.maskView);
        mImageView = (ImageView) findViewById(R.id.imageView);
        // Posted so that getWidth and getHeight return measured sizes; they would be 0 if read
        // directly in onCreate.
        mImageView.post(() -> {
            mAttacher = new PhotoViewAttacher(mImageView);
            mAttacher.setOnMatrixChangeListener(PhotoEditActivity.this);
            // Decoding is sampled to the view's size, so mImageRectF and the crop below work on
            // this reduced bitmap, not on the original file's pixels.
            Bitmap bitmap = ImageUtils.decodeSampledBitmap(mPhoto, mImageView.getWidth(), mImageView.getHeight());
            int degree = ImageUtils.readRotation(mPhoto);
            // Rotation read from the file is applied only when it is non-zero, which avoids
            // creating an extra bitmap.
            if (degree != 0) {
                bitmap = ImageUtils.rotateBitmap(bitmap, degree);
            }
            mImageView.setImageBitmap(bitmap);

            float centerX = mImageView.getWidth() * 0.5f;
            float centerY = mImageView.getHeight() * 0.5f;
            int radius = mMaskView.getCircleRadius();
            mAttacher.a(new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius));
        });
    }

    @Override
    protected void onActionBarBtnLeftClick(View v) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onActionBarBtnRightClick(View v) {
        if (savePhoto()) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // The temporary directory is cleared whether the user confirmed or cancelled.
        MyntApplication.getInstance().cleanDirTemp();
        super.onDestroy();
    }

    @Override
    public void onMatrixChanged(RectF rect) {
        this.mImageRectF = rect;
        if(!hasInited) {
            hasInited = true;
            int circleWidth = 2 * mMaskView.getCircleRadius();
            // The scale is taken relative to the first rectangle: a circle 600 px wide over a
            // first rectangle of 1080 by 1440 gives a minimum scale of about 0.56.
            mAttacher.setMinimumScale((float) circleWidth / Math.min(rect.width(), rect.height()));
        }
    }

    private boolean savePhoto() {
        RectF rect = intersect();
        if (rect == null) {
            showToast(R.string.PHOTO_EDIT_SMALL);
            return false;
        }

        RectF imageRect = mImageRectF;
        // Assumes the ImageView's drawable is the BitmapDrawable set in setContentView.
        Bitmap bitmap = ((BitmapDrawable) mImageView.getDrawable()).getBitmap();
        // Each crop value is scaled by the ratio of bitmap pixels to displayed pixels. A bitmap
        // 1200 px wide shown 2400 px wide gives 0.5, so a circle offset of 100 becomes 50 px and a
        // diameter of 600 becomes 300 px.
        bitmap = ImageUtils.cropBitmap(bitmap,
                (int) (rect.left * bitmap.getWidth() / imageRect.width()),
                (int) (rect.top * bitmap.getHeight() / imageRect.height()),
                (int) (rect.width() * bitmap.getWidth() / imageRect.width()),
                (int) (rect.height() * bitmap.getHeight() / imageRect.height()));

        if (bitmap.getWidth() > PHOTO_LIMIT || bitmap.getHeight() > PHOTO_LIMIT) {
            bitmap = ImageUtils.scaleBitmap(bitmap, PHOTO_LIMIT, PHOTO_LIMIT);
        }
        boolean result = ImageUtils.saveBitmap(bitmap, mOutput);
        if (!result) {
            OvalToast.showToastById(this, R.string.FAIL_SAVE_AVATAR, Toast.LENGTH_SHORT);
            return false;
        } else {
            return true;
        }
    }

    private RectF intersect() {
        RectF result = null;
        if (mImageRectF != null) {
            float centerX = mMaskView.getWidth() * 0.5f;
            float centerY = mMaskView.getHeight() * 0.5f;
            int radius = mMaskView.getCircleRadius();
            RectF range = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
            // Produces a result only when the image fully covers the circle's bounding square; if
            // any edge falls inside the square, null is returned and savePhoto shows a too-small
            // message.
            if (!(mImageRectF.left > range.left || mImageRectF.right < range.right || mImageRectF.top > range.top || mImageRectF.bottom < range.bottom)) {
                result = new RectF();
                // The offsets convert the square to the image's own coordinates. With the mask
                // centred at 500,500 and radius 300, the range is 200 to 800; an image at left 100
                // and top 150 gives the result 100,50 to 700,650.
                float offsetX = range.left - mImageRectF.left;
                float offsetY = range.top - mImageRectF.top;
                result.left = offsetX;
                result.right = offsetX + 2 * radius;
                result.top = offsetY;
                result.bottom = offsetY + 2 * radius;
            }
        }
        return result;
    }

}
