/*
 * Renders the circle view into a bitmap with native graphics and reads pixels back to check a hex
 * colour fill, a two-colour left-to-right gradient, and a mask colour.
 */
package com.melnovan.mynt.uix.view.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CircleImageViewTest {

    /**
     * An exact 100 by 100 measure and layout fix the view's bounds, so pixel positions are
     * predictable and the centre is (50, 50).
     */
    private static Bitmap draw(CircleImageView view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void fillsItsCircleWithTheColourStringItIsGiven() {
        CircleImageView view = new CircleImageView(RuntimeEnvironment.getApplication());

        view.setBackgroundColor("4397ff");
        Bitmap solid = draw(view);
        // The six-digit string is read as RGB, with full alpha added.
        assertEquals(0xFF4397FF, solid.getPixel(50, 50));
        // (2, 2) is about 68 px from the centre, beyond any circle that fits inside the 100 px
        // box.
        assertEquals(Color.TRANSPARENT, solid.getPixel(2, 2)); // outside the circle

        view.setBackgroundColor("ff0000-0000ff");
        Bitmap gradient = draw(view);
        // Pixels 45 px left and 44 px right of the centre on the middle row test the gradient's
        // two ends.
        int left = gradient.getPixel(5, 50), right = gradient.getPixel(94, 50);
        assertTrue(Color.red(left) > 200 && Color.blue(left) < 50);
        assertTrue(Color.blue(right) > 200 && Color.red(right) < 50);

        view.setBackgroundColor("");
        view.setMaskColor(0xFF000000);
        assertEquals(0xFF000000, draw(view).getPixel(50, 50));
    }
}
