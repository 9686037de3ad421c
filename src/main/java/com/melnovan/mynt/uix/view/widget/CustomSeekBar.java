/*
 * Draws a SeekBar with two small filled dots once the first layout has recorded the view's size: a
 * white one just inside the left padding and a black one just inside the right padding. It then
 * paints the thumb again through the inherited drawThumb, found by reflection, so the thumb sits
 * above the dots.
 */
package com.melnovan.mynt.uix.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.melnovan.common.util.DensityUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CustomSeekBar extends SeekBar {

    private Paint mLeftPointPaint;
    private Paint mRightPointPaint;

    /**
     * Full view bounds, rebuilt on every layout change. It stays null until the first layout,
     * which is why onDraw checks mInited before reading it.
     */
    private Rect mRect;
    private boolean mInited;

    private Context mContext;

    public CustomSeekBar(Context context) {
        super(context);
        mContext = context;

        init();
    }

    public CustomSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;

        init();
    }

    /**
     * The dot paints have fixed colors. The layout listener re-captures the size each time the
     * bounds change, so the dot positions follow resizes.
     */
    private void init() {
        mLeftPointPaint = new Paint();
        mLeftPointPaint.setStyle(Paint.Style.FILL);
        mLeftPointPaint.setAntiAlias(true);
        mLeftPointPaint.setColor(Color.WHITE);
        mRightPointPaint = new Paint();
        mRightPointPaint.setStyle(Paint.Style.FILL);
        mRightPointPaint.setAntiAlias(true);
        mRightPointPaint.setColor(Color.BLACK);

        addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            mInited = true;
            mRect = new Rect(0, 0, getWidth(), getHeight());
        });
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mInited) {
            // The 3dp value serves as both the dot radius and its inset. At density 2 that is 6px,
            // so the left dot's center sits 6px past the left padding and the right dot's center
            // 6px before the right padding.
            int padding = DensityUtils.dp2px(mContext, 3);
            canvas.drawCircle(getPaddingLeft() + padding, mRect.height() / 2, padding, mLeftPointPaint);
            canvas.drawCircle(mRect.width() - (getPaddingRight() + padding), mRect.height() / 2, padding, mRightPointPaint);
        }
        // drawThumb
        try {
            // Looks up drawThumb two classes above the runtime class, which is AbsSeekBar for a
            // plain CustomSeekBar. Lookup or invoke failures are only logged, and the dots then
            // stay drawn over the thumb.
            Method m = getClass().getSuperclass().getSuperclass().getDeclaredMethod("drawThumb", new Class[] { Canvas.class });
            if (m != null) {
                m.setAccessible(true);
                m.invoke(this, new Object[] { canvas });
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
