/*
 * Lets the user pan and zoom a photo behind a circular mask and saves the part under the circle as
 * an avatar image. The photo and output paths arrive as intent extras. The matrix attacher reports
 * the image's on-screen rectangle on each change, which is kept as cropRect, and the first report
 * also sets a minimum scale derived from the circle. Confirming maps the circle's square from
 * screen to bitmap pixels, crops, scales down past 512 pixels and writes to the output path,
 * finishing with RESULT_OK only when the write succeeded.
 */
package com.melnovan.mynt.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.melnovan.common.util.BitmapUtils;
import com.melnovan.mynt.MyApplication;
import com.melnovan.mynt.R;
import com.melnovan.mynt.thirdpart.image.ImageMatrixAttacher;
import com.melnovan.mynt.uix.view.widget.CircleMaskImageView;

public class PhotoEditActivity extends BaseTitleBarActivity implements
        ImageMatrixAttacher.MatrixChangeListener {

    /**
     * Both extras are required; onCreate throws without either one.
     */
    public static final String EXTRA_PHOTO = "photo";
    public static final String EXTRA_OUTPUT = "output";

    /**
     * Limit in pixels for each side of the saved avatar; larger crops go to scaleBitmap with 512
     * as both target width and height.
     */
    public static final int AVATAR_SIZE = 512;

    private String photoPath;
    private String outputPath;

    ImageMatrixAttacher matrixAttacher;

    ImageView imageView;
    CircleMaskImageView maskView;

    /**
     * Latest on-screen image rectangle. It stays null until the first change, and then
     * computeCropRect returns null and saving shows the too-small message.
     */
    private RectF cropRect;

    /**
     * Ensures the minimum scale is computed from the first reported rectangle only.
     */
    private boolean minScaleApplied = false;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        Intent intent = getIntent();
        photoPath = intent.getStringExtra( EXTRA_PHOTO );
        outputPath = intent.getStringExtra( EXTRA_OUTPUT );
        if( photoPath == null || outputPath == null ) {
            throw new IllegalArgumentException(
                    "Should offer photo and output path" );
        }

        setupImage();
    }

    @Override
    public void configureTitleBar(View titleBar, Bundle savedInstanceState) {
        titleBar.setBackgroundResource(R.drawable.app_title_bar_bg);

        closeButton.setImageResource( R.drawable.title_bar_close_btn_white_40dp );
        actionButton.setImageResource( R.drawable.title_bar_confirm_btn_40dp );
        secondaryButton.setVisibility( View.GONE );
    }

    public void setupImage() {
        setContentView( R.layout.activity_photo_edit );

        maskView = (CircleMaskImageView) findViewById( R.id.maskView );

        imageView = (ImageView) findViewById( R.id.imageView );
        Bitmap imageBitmap = BitmapUtils.decodeFile( photoPath );
        imageView.setImageBitmap( imageBitmap );

        matrixAttacher = new ImageMatrixAttacher( imageView );
        matrixAttacher.setOnMatrixChangeListener( this );

        // Posted to the image view's queue, so the task runs later on the UI thread rather than
        // during onCreate.
        imageView.post( new PhotoEditLayoutTask( this ) );
    }

    @Override
    protected void onBackClick( View v ) {
        // Leaving through back reports RESULT_CANCELED.
        setResult( Activity.RESULT_CANCELED );
        finish();
    }

    @Override
    protected void onActionClick( View v ) {
        // The screen stays open on failure; saveAvatar has already shown a toast.
        boolean result = saveAvatar();
        if ( result ) {
            setResult( Activity.RESULT_OK );
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // clear temp dir
        MyApplication.getInstance().clearTempDir();
        super.onDestroy();
    }

    @Override
    public void onMatrixChanged(RectF rect) {
        cropRect = rect;

        if (!minScaleApplied) {
            minScaleApplied = true;
            // apply minimum scale
            int maskRadius = maskView.getCircleRadius();
            int min = maskRadius * 2;
            float imageSize = Math.min(rect.width(), rect.height());
            matrixAttacher.setMinimumScale(min / imageSize);
        }
    }

    /**
     * Converts the crop from screen to bitmap pixels by the ratio of bitmap size to displayed
     * size. Example: a 2000px-wide bitmap shown 1000px wide turns a left offset of 100 into 200.
     * The int casts truncate.
     */
    private boolean saveAvatar() {
        RectF bitmapRect = computeCropRect();
        if (bitmapRect != null) {
            // crop
            RectF horizontalRect = cropRect;
            BitmapDrawable bitmapDrawable = (BitmapDrawable) imageView
                    .getDrawable();
            Bitmap imageBitmap = bitmapDrawable.getBitmap();
            int left = (int) (bitmapRect.left * imageBitmap.getWidth() / horizontalRect.width());
            int top = (int) (bitmapRect.top * imageBitmap.getHeight() / horizontalRect.height());
            int width = (int) (bitmapRect.width() * imageBitmap.getWidth() / horizontalRect.width());
            int height = (int) (bitmapRect.height() * imageBitmap.getHeight() / horizontalRect.height());
            Bitmap croppedBitmap = BitmapUtils.cropBitmap(imageBitmap, left,
                    top, width, height);

            // save
            Bitmap avatar = croppedBitmap;
            // Only scales down; crops within 512x512 are saved as they are.
            if (croppedBitmap.getWidth() > AVATAR_SIZE
                    || croppedBitmap.getHeight() > AVATAR_SIZE) {
                avatar = BitmapUtils.scaleBitmap(croppedBitmap, AVATAR_SIZE,
                        AVATAR_SIZE);
            }
            boolean result = BitmapUtils.saveBitmap(avatar, outputPath);
            if (!result) {
                Toast.makeText(this, R.string.FAIL_SAVE_AVATAR,
                        Toast.LENGTH_SHORT).show();
            }
            return result;
        } else {
            Toast.makeText(this, R.string.PHOTO_EDIT_SMALL, Toast.LENGTH_SHORT)
                    .show();
            return false;
        }
    }

    /**
     * Builds the mask circle's bounding square, side 2*radius, centred in maskView, and returns it
     * relative to the image rectangle's top-left. Example: a 1080x1080 maskView with radius 400
     * gives the square 140..940; with the image at left 100 and top 50 the result is (40, 90, 840,
     * 890).
     */
    private RectF computeCropRect() {
        RectF ret = null;
        if (cropRect != null) {
            float centerX = maskView.getWidth() * 0.5f;
            float centerY = maskView.getHeight() * 0.5f;
            int size = maskView.getCircleRadius();

            RectF maskRect = new RectF(centerX
                    - size, centerY - size, centerX
                    + size, centerY + size);
            RectF bitmapRect = cropRect;
            // Returns null unless the image rectangle covers the whole square on all four sides.
            if (!((bitmapRect.left > maskRect.left)
                    || (bitmapRect.right < maskRect.right)
                    || (bitmapRect.top > maskRect.top) || (bitmapRect.bottom < maskRect.bottom))) {
                ret = new RectF(maskRect.left - bitmapRect.left, maskRect.top
                        - bitmapRect.top, maskRect.left - bitmapRect.left
                        + size * 2, maskRect.top - bitmapRect.top + size * 2);
            }
        }
        return ret;
    }

}
