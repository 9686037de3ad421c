package com.melnovan.mynt.thirdpart.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Lets the user drag and pinch the picture of an ImageView. The picture starts centred and fitted
 * into the view (scale 1). Once a crop area is given with {@link #a(RectF)}, the picture is kept
 * covering that area wherever it is large enough to.
 */
public class PhotoViewAttacher implements View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener {

    private static final float DEFAULT_MAX_SCALE = 3.0f;

    private final ImageView mImageView;
    private final ScaleGestureDetector mScaleDetector;

    private final Matrix mBaseMatrix = new Matrix();
    private final Matrix mSuppMatrix = new Matrix();
    private final Matrix mDrawMatrix = new Matrix();
    private final float[] mMatrixValues = new float[9];

    private RectF mCropRect;
    private float mMinScale = 1.0f;
    private float mMaxScale = DEFAULT_MAX_SCALE;

    private float mLastTouchX, mLastTouchY;
    private int mLastPointerCount;

    private OnMatrixChangedListener mMatrixChangeListener;

    public PhotoViewAttacher(ImageView imageView) {
        mImageView = imageView;
        mImageView.setScaleType(ImageView.ScaleType.MATRIX);
        mImageView.setOnTouchListener(this);
        mScaleDetector = new ScaleGestureDetector(imageView.getContext(), this);
        update();
    }

    public void setOnMatrixChangeListener(OnMatrixChangedListener listener) {
        mMatrixChangeListener = listener;
    }

    /**
     * Sets the area (in view pixels) the picture must keep covering, fits the current picture
     * into the view again and reports the new bounds.
     */
    public void a(RectF cropRect) {
        mCropRect = new RectF(cropRect);
        update();
    }

    /**
     * The smallest scale relative to the fitted picture. A picture shown smaller is enlarged to it.
     */
    public void setMinimumScale(float minimumScale) {
        mMinScale = minimumScale;
        if (mMaxScale < mMinScale) {
            mMaxScale = mMinScale;
        }
        float scale = getScale();
        if (scale < mMinScale) {
            mSuppMatrix.postScale(mMinScale / scale, mMinScale / scale,
                    mImageView.getWidth() / 2f, mImageView.getHeight() / 2f);
            checkAndDisplayMatrix();
        }
    }

    public float getScale() {
        mSuppMatrix.getValues(mMatrixValues);
        return mMatrixValues[Matrix.MSCALE_X];
    }

    public RectF getDisplayRect() {
        Drawable d = mImageView.getDrawable();
        if (d == null) {
            return null;
        }
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        getDrawMatrix().mapRect(rect);
        return rect;
    }

    private Matrix getDrawMatrix() {
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mSuppMatrix);
        return mDrawMatrix;
    }

    /**
     * Fits the picture into the view, centred, and drops the user's zoom and drag.
     */
    private void update() {
        Drawable d = mImageView.getDrawable();
        int viewWidth = mImageView.getWidth() - mImageView.getPaddingLeft() - mImageView.getPaddingRight();
        int viewHeight = mImageView.getHeight() - mImageView.getPaddingTop() - mImageView.getPaddingBottom();
        mBaseMatrix.reset();
        mSuppMatrix.reset();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        mBaseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
        checkAndDisplayMatrix();
    }

    /**
     * Moves the picture back so it covers the crop area (or the view without a crop area) on each
     * side it is large enough to, and centres it on the sides it is not.
     */
    private void checkAndDisplayMatrix() {
        RectF rect = getDisplayRect();
        if (rect == null) {
            return;
        }
        RectF bounds = mCropRect != null ? mCropRect
                : new RectF(0, 0, mImageView.getWidth(), mImageView.getHeight());
        mSuppMatrix.postTranslate(fit(rect.left, rect.right, bounds.left, bounds.right),
                fit(rect.top, rect.bottom, bounds.top, bounds.bottom));

        mImageView.setImageMatrix(getDrawMatrix());
        if (mMatrixChangeListener != null) {
            mMatrixChangeListener.onMatrixChanged(getDisplayRect());
        }
    }

    private static float fit(float start, float end, float boundStart, float boundEnd) {
        if (end - start <= boundEnd - boundStart) {
            return (boundStart + boundEnd) / 2f - (start + end) / 2f;
        } else if (start > boundStart) {
            return boundStart - start;
        } else if (end < boundEnd) {
            return boundEnd - end;
        }
        return 0;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        if (mImageView.getDrawable() == null) {
            return false;
        }
        mScaleDetector.onTouchEvent(ev);

        // Drags follow the middle of all fingers, so adding or lifting one does not jump.
        float x = 0, y = 0;
        int count = ev.getPointerCount();
        int skip = ev.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? ev.getActionIndex() : -1;
        int used = 0;
        for (int i = 0; i < count; i++) {
            if (i == skip) continue;
            x += ev.getX(i);
            y += ev.getY(i);
            used++;
        }
        if (used > 0) {
            x /= used;
            y /= used;
        }

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                v.getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (used == mLastPointerCount && !mScaleDetector.isInProgress()) {
                    mSuppMatrix.postTranslate(x - mLastTouchX, y - mLastTouchY);
                    checkAndDisplayMatrix();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                v.getParent().requestDisallowInterceptTouchEvent(false);
                used = 0;
                break;
        }
        mLastTouchX = x;
        mLastTouchY = y;
        mLastPointerCount = used;
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float scale = getScale();
        float factor = detector.getScaleFactor();
        float target = Math.max(mMinScale, Math.min(mMaxScale, scale * factor));
        factor = target / scale;
        mSuppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
        checkAndDisplayMatrix();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    public interface OnMatrixChangedListener {
        void onMatrixChanged(RectF rect);
    }
}
