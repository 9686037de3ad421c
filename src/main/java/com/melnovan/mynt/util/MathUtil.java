/*
 * Distance helpers for int points, float points and raw coordinates, plus a piecewise-linear
 * function built from sample points that interpolates inside the sampled x range and throws
 * MathOutOfRangeException outside it.
 */
package com.melnovan.mynt.util;

import android.graphics.Point;
import android.graphics.PointF;

import java.util.ArrayList;

public class MathUtil {

	public static class MathOutOfRangeException extends RuntimeException {
		public MathOutOfRangeException() {
			super();
		}
		public MathOutOfRangeException(String detailMessage) {
			super(detailMessage);
		}
	}
	
	public static class LinearSegment {
		
		final float startX;
		final float endX;
		final float startY;
		final float endY;
		
		public LinearSegment(float startX, float endX, float startY, float endY) {
			// The assert only runs with assertions enabled; equal endpoints would make the divisor
			// in interpolate zero.
			assert startX != endX;
			this.startX = startX;
			this.endX = endX;
			this.startY = startY;
			this.endY = endY;
		}
		
		public boolean covers(float x) {
			// The product is zero or negative exactly when x lies between the endpoints inclusive,
			// whichever way round they are: start 2, end 0, x 1 gives (−1)(1) = −1.
			return (x - startX) * (x - endX) <= 0;
		}
		
		public float interpolate(float x) {
			if (!covers(x)) {
				throw new MathOutOfRangeException();
			}
			// For x from 0 to 10 and y from 0 to 100, x = 2.5 gives 0 + 100 × 2.5 / 10 = 25.
			float y = startY + (endY - startY) * (x - startX) / (endX - startX);
			return y;
		}
	}
	
	public static class PiecewiseFunction {
		
		ArrayList<LinearSegment> segments;
		
		/**
		 * Segments join consecutive samples in array order; evaluate returns the first one
		 * covering x, so at a shared breakpoint the earlier segment answers.
		 */
		public PiecewiseFunction(float[] x, float[] y) {
			assert x.length >= 2 && x.length == y.length;
			segments = new ArrayList<MathUtil.LinearSegment>();
			int count = x.length - 1;
			for (int i = 0; i < count; i++) {
				segments.add(new LinearSegment(x[i], x[i + 1], y[i], y[i + 1]));
			}
		}
		
		public float evaluate(float x) {
			for (LinearSegment segment : segments) {
				if (segment.covers(x)) {
					return segment.interpolate(x);
				}
			}
			throw new MathOutOfRangeException();
		}
	}
	
    public static double distance(Point left, Point right) {
        double distance = distance(left.x, left.y, right.x, right.y);
        return distance;
    }

    public static double distance(PointF left, PointF right) {
        double distance = distance(left.x, left.y, right.x, right.y);
        return distance;
    }

    public static double distance(double x1, double y1, double x2, double y2) {
        // (x1, y1) ~ (x2, y2) 的距离
        return Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
    }
}
