/*
 * Draws a Gallery's children with effects scaled by how far each one sits from the gallery's
 * centre. getEffectsAmount turns that offset into a fraction of the child width, clamped to the
 * range -1 to 1. getChildStaticTransformation uses it to set alpha, a Y-axis camera turn and a
 * scale, and drawChild uses it to grey the child through an offscreen layer. init enables static
 * transformations in every constructor so the view group asks for them per child, and each setter
 * stores its value and invalidates so the next draw uses it.
 */
package com.melnovan.mynt.thirdpart.coverflow;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * A Gallery whose items shrink, fade, turn and lose colour the further they stand from the
 * centre. An item one item-width or more away gets the full "unselected" values.
 */
public class FancyCoverFlow extends Gallery {

    /**
     * Defaults at full distance: alpha 0.3, scale 0.75, saturation 0 (fully grey) and a 75-degree
     * turn.
     */
    private float mUnselectedAlpha = 0.3f;
    private float mUnselectedScale = 0.75f;
    private float mUnselectedSaturation = 0.0f;
    private int mMaxRotation = 75;
    /** 0 scales items towards their top, 0.5 towards their centre, 1 towards their bottom. */
    private float mScaleDownGravity = 0.5f;

    /**
     * Shared scratch objects reused for every child on each draw rather than made anew.
     */
    private final Camera mCamera = new Camera();
    private final ColorMatrix mColorMatrix = new ColorMatrix();
    private final Paint mLayerPaint = new Paint();

    public FancyCoverFlow(Context context) {
        super(context);
        init();
    }

    public FancyCoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FancyCoverFlow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setStaticTransformationsEnabled(true);
    }

    @Override
    public void setUnselectedAlpha(float unselectedAlpha) {
        // The value is also passed to Gallery so its own copy stays in step.
        super.setUnselectedAlpha(unselectedAlpha);
        mUnselectedAlpha = unselectedAlpha;
        invalidate();
    }

    public void setUnselectedScale(float unselectedScale) {
        mUnselectedScale = unselectedScale;
        invalidate();
    }

    public void setUnselectedSaturation(float unselectedSaturation) {
        mUnselectedSaturation = unselectedSaturation;
        invalidate();
    }

    public void setMaxRotation(int maxRotation) {
        mMaxRotation = maxRotation;
        invalidate();
    }

    public void setScaleDownGravity(float scaleDownGravity) {
        mScaleDownGravity = scaleDownGravity;
        invalidate();
    }

    /**
     * Distance of the child's centre from the centre of this view, in child widths, from -1 to 1.
     */
    private float getEffectsAmount(View child) {
        // Centre of the content area; for example, width 500 with left padding 20 and right
        // padding 30 gives (500 - 50) / 2 + 20 = 245.
        float center = (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f + getPaddingLeft();
        float childCenter = child.getLeft() + child.getWidth() / 2f;
        // Checked before dividing, so a child with no width yet gets no effects at all.
        if (child.getWidth() == 0) {
            return 0;
        }
        // Example: a 100-wide child centred at 295 with the view centre at 245 gives 0.5, while
        // one centred at 445 gives 2, which is clamped to 1.
        float amount = (childCenter - center) / child.getWidth();
        return Math.max(-1f, Math.min(1f, amount));
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        float amount = getEffectsAmount(child);
        float abs = Math.abs(amount);

        t.clear();
        t.setTransformationType(Transformation.TYPE_BOTH);
        // Alpha falls off linearly: with 0.3 and amount 0.5, the result is 1 - 0.7 * 0.5 = 0.65.
        t.setAlpha(1 - (1 - mUnselectedAlpha) * abs);

        Matrix matrix = t.getMatrix();
        int width = child.getWidth();
        int height = child.getHeight();

        // A zero maximum skips the camera, leaving the matrix empty for the scale below.
        if (mMaxRotation != 0) {
            mCamera.save();
            mCamera.rotateY(-mMaxRotation * amount);
            // getMatrix overwrites the matrix, so it must come before the translations and scale
            // that are added to it.
            mCamera.getMatrix(matrix);
            mCamera.restore();
            // Shifting by half the child's size before and after the turn makes it happen around
            // the child's centre; children on either side turn in opposite directions because of
            // the sign.
            matrix.preTranslate(-width / 2f, -height / 2f);
            matrix.postTranslate(width / 2f, height / 2f);
        }

        // Example: scale 0.75 at amount -0.5 gives 1 - 0.25 * 0.5 = 0.875; with gravity 0.5 and
        // height 200, the pivot is at x = width / 2, y = 100.
        float scale = 1 - (1 - mUnselectedScale) * abs;
        matrix.postScale(scale, scale, width / 2f, height * mScaleDownGravity);
        return true;
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        float saturation = 1 - (1 - mUnselectedSaturation) * Math.abs(getEffectsAmount(child));
        // Full saturation, as for the centred child or an unselected saturation of 1 or more,
        // skips the offscreen layer entirely.
        if (saturation >= 1) {
            return super.drawChild(canvas, child, drawingTime);
        }
        mColorMatrix.setSaturation(saturation);
        // The paint's filter is applied when the layer is merged back, greying everything the
        // child drew; restoreToCount then returns the canvas to the state before saveLayer.
        mLayerPaint.setColorFilter(new ColorMatrixColorFilter(mColorMatrix));
        int count = canvas.saveLayer(child.getLeft(), child.getTop(), child.getRight(), child.getBottom(), mLayerPaint);
        boolean result = super.drawChild(canvas, child, drawingTime);
        canvas.restoreToCount(count);
        return result;
    }

    /**
     * Gives items a LayoutParams under this class's name; it adds nothing to Gallery.LayoutParams.
     */
    public static class LayoutParams extends Gallery.LayoutParams {
        public LayoutParams(int w, int h) {
            super(w, h);
        }
    }
}
