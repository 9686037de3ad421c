/*
 * Describes one showcase target: its bounds in window coordinates, highlight shape and radius,
 * offsets, gravity, alignment, text settings and padding, carried as a Parcelable. The Builder
 * gathers the values, turning dimension units into pixels through the context's display metrics,
 * and build copies them into a new instance. copyFrom and applyTo move every field between an
 * instance and a builder. Static helpers measure a laid-out view and read platform dimensions such
 * as the status bar height.
 */
package com.melnovan.showcase;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;

public class ShowcaseInfo implements Parcelable {

    /** 用于获取状态栏高度的键名 */
    public static final String STATUS_BAR_HEIGHT_NAME = "status_bar_height";

    /**
     * Gravity picks one of four sides; ShowcaseActivity loops over exactly these values, 0 to 3,
     * when it computes its rectangles.
     */
    public static final int GRAVITY_TOP = 0;
    public static final int GRAVITY_BOTTOM = 1;
    public static final int GRAVITY_START = 2;
    public static final int GRAVITY_END = 3;

    /**
     * Alignment reuses gravity values, so POSITION_START is 0 and POSITION_END is 2, not 1.
     */
    public static final int POSITION_START = GRAVITY_TOP;
    public static final int POSITION_END = GRAVITY_START;

    /**
     * Window-coordinate rectangle of the target; setBounds stores the given RectF itself, so later
     * changes to that object show through.
     */
    private RectF bounds;
    private int targetId;
    private float radius;
    private float offsetX;
    private float offsetY;
    private int gravity;
    private boolean fullscreen;
    private int shape;
    private int alignment;
    private float textSize;
    private String text;
    private int textPadding;
    private float paddingX;
    private float paddingY;

    /**
     * Adds the measured size to the position from getLocationInWindow: a view at (40, 100) that is
     * 200 by 80 gives (40, 100, 240, 180). A view with zero width or height, such as one not yet
     * laid out, throws IllegalStateException.
     */
    public static RectF computeBounds(View target) {
        int[] locs = new int[2];
        target.getLocationInWindow(locs);

        int w = target.getWidth();
        int h = target.getHeight();

        if (w > 0 && h > 0) {
            return new RectF(locs[0], locs[1], locs[0] + w, locs[1] + h);
        } else {
            throw new IllegalStateException("could not get view width and height");
        }

    }

    /**
     * Half the longer side, so a 200 by 80 view gives 100; an unmeasured view throws as in
     * computeBounds.
     */
    public static float computeRadius(View target) {
        int w = target.getWidth();
        int h = target.getHeight();

        if (w > 0 && h > 0) {
            return Math.max(w, h) * 0.5f;
        } else {
            throw new IllegalStateException("could not get view width and height");
        }
    }

    public static int getStatusBarHeight(Resources res) {
        return getDimenByName(res, STATUS_BAR_HEIGHT_NAME);
    }

    /**
     * Looks the name up among the platform's own dimen resources; getIdentifier returns 0 when
     * there is none, and then 0 is returned instead of a pixel size.
     */
    public static int getDimenByName(Resources res, String name) {
        int dimenId = res.getIdentifier(name, "dimen", "android");
        return dimenId > 0 ? res.getDimensionPixelSize(dimenId) : 0;
    }

    /**
     * Fills a new metrics object for the default display on every call.
     */
    public static DisplayMetrics getDisplayMetrics2(Context context) {
        WindowManager service = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        service.getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    public RectF getBounds() {
        return bounds;
    }

    public int getTargetId() {
        return targetId;
    }

    public float getRadius() {
        return radius;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public int getGravity() {
        return gravity;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public int getShape() {
        return shape;
    }

    public int getAlignment() {
        return alignment;
    }

    public float getTextSize() {
        return textSize;
    }

    public String getText() {
        return text;
    }

    public int getTextPadding() {
        return textPadding;
    }

    public float getPaddingX() {
        return paddingX;
    }

    public float getPaddingY() {
        return paddingY;
    }

    public void setBounds(RectF bounds) {
        this.bounds = bounds;
    }

    /**
     * Throws before assigning when the view has no size, so bounds keeps its old value.
     */
    public void setBoundsFromView(View view) {
        this.bounds = computeBounds(view);
    }

    public void setTargetId(int targetId) {
        this.targetId = targetId;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    /**
     * Throws before assigning when the view has no size, so radius keeps its old value.
     */
    public void setRadiusFromView(View view) {
        this.radius = computeRadius(view);
    }

    public void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }

    public void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    public void setShape(int shape) {
        this.shape = shape;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTextPadding(int textPadding) {
        this.textPadding = textPadding;
    }

    public void setPaddingX(float paddingX) {
        this.paddingX = paddingX;
    }

    public void setPaddingY(float paddingY) {
        this.paddingY = paddingY;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // readFromParcel reads the fields back in exactly this order; a field added, removed or
        // moved on one side only would shift every later value.
        dest.writeParcelable(this.bounds, flags);
        dest.writeInt(this.targetId);
        dest.writeFloat(this.radius);
        dest.writeFloat(this.offsetX);
        dest.writeFloat(this.offsetY);
        dest.writeInt(this.gravity);
        // The flag is sent as a byte, 1 for true, and any nonzero byte reads back as true.
        dest.writeByte(this.fullscreen ? (byte) 1 : (byte) 0);
        dest.writeInt(this.shape);
        dest.writeInt(this.alignment);
        dest.writeFloat(this.textSize);
        dest.writeString(this.text);
        dest.writeInt(this.textPadding);
        dest.writeFloat(this.paddingX);
        dest.writeFloat(this.paddingY);
    }

    public void readFromParcel(Parcel source) {
        // The RectF class loader is passed so the nested Parcelable can be rebuilt; a null bounds
        // written earlier comes back as null.
        this.bounds = source.readParcelable(RectF.class.getClassLoader());
        this.targetId = source.readInt();
        this.radius = source.readFloat();
        this.offsetX = source.readFloat();
        this.offsetY = source.readFloat();
        this.gravity = source.readInt();
        this.fullscreen = source.readByte() != 0;
        this.shape = source.readInt();
        this.alignment = source.readInt();
        this.textSize = source.readFloat();
        // A null text written by writeString comes back as null.
        this.text = source.readString();
        this.textPadding = source.readInt();
        this.paddingX = source.readFloat();
        this.paddingY = source.readFloat();
    }

    public static final Parcelable.Creator<ShowcaseInfo> CREATOR = new ShowcaseInfoCreator();

    /**
     * Holds the same fields as ShowcaseInfo, starting at 0, false and null. It has no setter for
     * targetId, so that value only comes in through copyFrom.
     */
    public static class Builder {
        /**
         * May be null: applyDimension then falls back to system resources, but setTextResource and
         * setPaddingYStatusBar call it directly and need a real context.
         */
        private Context context;
        private RectF bounds;
        private int targetId;
        private float radius;
        private float offsetX;
        private float offsetY;
        private int gravity;
        private boolean fullscreen;
        private int shape;
        private int alignment;
        private float textSize;
        private String text;
        private int textPadding;
        private float paddingX;
        private float paddingY;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Converts a value in the given TypedValue unit to pixels, e.g. 8 in dip units on a screen
         * of density 2 gives 16.
         */
        private float applyDimension(int unit, float value) {
            Resources resources = context != null ? context.getResources() : Resources.getSystem();
            return TypedValue.applyDimension(unit, value, resources.getDisplayMetrics());
        }

        public Builder setBounds(RectF bounds) {
            this.bounds = bounds;
            return this;
        }

        /**
         * The view must already be laid out, or IllegalStateException is thrown.
         */
        public Builder setBoundsFromView(View view) {
            this.bounds = computeBounds(view);
            return this;
        }

        public Builder setShape(int shape) {
            this.shape = shape;
            return this;
        }

        /**
         * Shape 0 is the circle and 1 the rectangle; setShape accepts any int unchecked.
         */
        public Builder setShapeCircle() {
            this.shape = 0;
            return this;
        }

        public Builder setShapeRect() {
            this.shape = 1;
            return this;
        }

        public Builder setRadius(float radius) {
            this.radius = radius;
            return this;
        }

        public Builder setRadiusDimen(int unit, int radius) {
            this.radius = applyDimension(unit, radius);
            return this;
        }

        public Builder setRadiusFromView(View target) {
            this.radius = computeRadius(target);
            return this;
        }

        public Builder setOffsetX(float offsetX) {
            this.offsetX = offsetX;
            return this;
        }

        public Builder setOffsetXDimen(int unit, int offsetX) {
            this.offsetX = applyDimension(unit, offsetX);
            return this;
        }

        public Builder setOffsetY(float offsetY) {
            this.offsetY = offsetY;
            return this;
        }

        public Builder setOffsetYDimen(int unit, int offsetY) {
            this.offsetY = applyDimension(unit, offsetY);
            return this;
        }

        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setGravityTop() {
            this.gravity = GRAVITY_TOP;
            return this;
        }

        public Builder setGravityBottom() {
            this.gravity = GRAVITY_BOTTOM;
            return this;
        }

        public Builder setGravityStart() {
            this.gravity = GRAVITY_START;
            return this;
        }

        public Builder setGravityEnd() {
            this.gravity = GRAVITY_END;
            return this;
        }

        public Builder setFullscreen(boolean fullscreen) {
            this.fullscreen = fullscreen;
            return this;
        }

        public Builder setAlignment(int alignment) {
            this.alignment = alignment;
            return this;
        }

        /**
         * Writes the same alignment field as setAlignment, so the two are interchangeable.
         */
        public Builder setPosition(int position) {
            this.alignment = position;
            return this;
        }

        public Builder setPositionStart() {
            this.alignment = POSITION_START;
            return this;
        }

        public Builder setPositionEnd() {
            this.alignment = POSITION_END;
            return this;
        }

        public Builder setTextSize(float textSize) {
            this.textSize = textSize;
            return this;
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public Builder setTextResource(int resId) {
            this.text = context.getString(resId);
            return this;
        }

        public Builder setTextPadding(int textPadding) {
            this.textPadding = textPadding;
            return this;
        }

        public Builder setTextPaddingDimen(int unit, int textPadding) {
            // The pixel result is truncated, so 8.5 becomes 8.
            this.textPadding = (int) applyDimension(unit, textPadding);
            return this;
        }

        public Builder setPaddingX(float paddingX) {
            this.paddingX = paddingX;
            return this;
        }

        public Builder setPaddingXDimen(int unit, int paddingX) {
            this.paddingX = applyDimension(unit, paddingX);
            return this;
        }

        public Builder setPaddingY(float paddingY) {
            this.paddingY = paddingY;
            return this;
        }

        public Builder setPaddingYDimen(int unit, int paddingY) {
            this.paddingY = applyDimension(unit, paddingY);
            return this;
        }

        /**
         * Stores the status bar height as negative padding, e.g. 48 px gives -48. ShowcaseActivity
         * uses paddingY as the view's vertical offset, which moves the drawing up by that height.
         */
        public Builder setPaddingYStatusBar() {
            this.paddingY = -getStatusBarHeight(context.getResources());
            return this;
        }

        /**
         * Copies every field, targetId included; bounds is shared by reference, not duplicated.
         */
        public Builder copyFrom(ShowcaseInfo info) {
            this.bounds = info.bounds;
            this.targetId = info.targetId;
            this.radius = info.radius;
            this.offsetX = info.offsetX;
            this.offsetY = info.offsetY;
            this.gravity = info.gravity;
            this.fullscreen = info.fullscreen;
            this.shape = info.shape;
            this.alignment = info.alignment;
            this.textSize = info.textSize;
            this.text = info.text;
            this.textPadding = info.textPadding;
            this.paddingX = info.paddingX;
            this.paddingY = info.paddingY;
            return this;
        }

        /**
         * Overwrites all of the target's fields, so any value never set on the builder resets to
         * its default; returns the builder for chaining.
         */
        public Builder applyTo(ShowcaseInfo info) {
            info.bounds = this.bounds;
            info.targetId = this.targetId;
            info.radius = this.radius;
            info.offsetX = this.offsetX;
            info.offsetY = this.offsetY;
            info.gravity = this.gravity;
            info.fullscreen = this.fullscreen;
            info.shape = this.shape;
            info.alignment = this.alignment;
            info.textSize = this.textSize;
            info.text = this.text;
            info.textPadding = this.textPadding;
            info.paddingX = this.paddingX;
            info.paddingY = this.paddingY;
            return this;
        }

        /**
         * Each call gives a new instance that still shares the builder's bounds RectF.
         */
        public ShowcaseInfo build() {
            ShowcaseInfo info = new ShowcaseInfo();
            applyTo(info);
            return info;
        }

    }

}
