/*
 * Root FrameLayout that Window adds to WindowManager; it owns the window's layout params and turns
 * drags into position changes. It listens for drags on itself, and Window.clickDelegate routes
 * drags on child buttons to updateViewCoord too. Each move edits the shared params and pushes them
 * through Window.updateViewLayout.
 */
package com.melnovan.common.ui.window;

import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.melnovan.common.ui.event.OnTouchMoveListener;
import com.melnovan.common.ui.event.TouchMoveDetector;

public class WindowFrame extends FrameLayout implements OnTouchMoveListener {

	protected Window mWindow;
	protected WindowManager.LayoutParams mLayoutParams;
	
	public WindowFrame(Window window) {
		super(window);
		this.mWindow = window;
		new TouchMoveDetector(this, this);
	}
	
	public void setLayoutParams(WindowManager.LayoutParams layoutParams) {
		mLayoutParams = layoutParams;
	}

	@Override
	public WindowManager.LayoutParams getLayoutParams() {
		if (mLayoutParams == null) {
			// Default: phone-type window that takes no focus, centered, sized to its content.
			WindowManager.LayoutParams defaultLayoutParams 
					= new WindowManager.LayoutParams(
							WindowManager.LayoutParams.TYPE_PHONE, 
							WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, 
							PixelFormat.RGBA_8888);
			defaultLayoutParams.gravity = Gravity.CENTER;
			defaultLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
			defaultLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			mLayoutParams = defaultLayoutParams;
		}
		return mLayoutParams;
	}

	public void updateViewCoord(int dX, int dY) {
		WindowManager.LayoutParams layoutParams = getLayoutParams();
		int gravity = layoutParams.gravity;
		
		// Gravity.END also holds the RIGHT bits, so for TOP|END a drag of +10 lowers x by 10 and
		// the window still moves right; with CENTER, 0x11 & 0x05 is not 0x05, so x is added.
		if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
			layoutParams.x -= dX;
		} else {
			layoutParams.x += dX;
		}
		
		if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
			layoutParams.y -= dY;
		} else {
			layoutParams.y += dY;
		}
		
		mWindow.updateViewLayout(layoutParams);
	}

	@Override
	public void onMove(View v, float dX, float dY) {
		// Each event's fraction of a pixel is dropped, so a move of 0.9 shifts nothing.
		updateViewCoord((int) dX, (int) dY);
	}

	@Override
	public void onClick(View v) {
		
	}
}
