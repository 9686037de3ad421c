/*
 * Converts dp values to pixels with the current display metrics and reports the display size in
 * pixels; the extra names all lead to one conversion.
 */
package com.melnovan.common.util;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

public class DensityUtils {

    public static int dpToPx(Context context, int dp) {
        // applyDimension multiplies by the density and the cast truncates: density 1.5 and 3 dp
        // gives 4.5, returned as 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    public static int dpToPx(View view, int dp) {
        return dpToPx(view.getContext(), dp);
    }

    /**
     * Alias of dpToPx(Context, int).
     */
    public static int dp2px(Context context, int dp) {
        return dpToPx(context, dp);
    }

    public static int dip2px(Context context, int dp) {
        return dpToPx(context, dp);
    }

    public static Point getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Width and height follow the current orientation of the metrics.
        return new Point(dm.widthPixels, dm.heightPixels);
    }
}
