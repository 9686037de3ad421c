/*
 * Base Service that hosts one overlay view in WindowManager, driven by intents from a Builder in
 * the caller and reporting its state back by broadcast. Builder.show and hide send ACTION_SHOW or
 * ACTION_HIDE through startService after registering a receiver, and the Builder learns the result
 * only from the broadcasts that echo back with its window id. onStartCommand attaches on each
 * start, then applies the action. attach asks the subclass for content, adds the WindowFrame and
 * broadcasts ATTACH and SHOW; onDestroy detaches, broadcasting HIDE and DETACH, then calls
 * afterWindowDetach.
 */
package com.melnovan.common.ui.window;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;

import com.melnovan.common.ui.event.OnTouchMoveListener;
import com.melnovan.common.ui.event.TouchMoveDetector;

public abstract class Window extends Service {
	
	public interface OnWindowListener {	
		void onWindowAttach();
		
		void onWindowShow();

		void onWindowHide();
		
		void onWindowDetach();
	}
	
	public static class Builder {
		
		protected Context context;
		protected Intent intent;
		/**
		 * Defaults to 0, matching DEFAULT_ID when setWindowId is never called.
		 */
		protected int windowId;
		
		/**
		 * Set only when a SHOW or HIDE broadcast for this id arrives, so show called again before
		 * that echo starts the service again.
		 */
		protected boolean shown;
		
		protected OnWindowListener listener;
		
		private BroadcastReceiver receiver;

		public Builder(Context context, Class<? extends Window> windClazz) {
			this.context = context;
			intent = new Intent(context, windClazz);
		}
		
		public Builder setListener(OnWindowListener listener) {
			this.listener = listener;
			return this;
		}
		
		public Builder setWindowId(int id) {
			windowId = id;
			intent.putExtra(EXTRA_ID, id);
			return this;
		}
		
		public boolean isShown() {
			return shown;
		}
		
		public void show() {
			if (!shown) {
				// Registering before starting the service ensures the ATTACH and SHOW echoes are
				// caught.
				registerReceiver();
				intent.setAction(ACTION_SHOW);
				context.startService(intent);
			}
		}

		public void hide() {
			if (shown) {
				registerReceiver();
				intent.setAction(ACTION_HIDE);
				context.startService(intent);
			}
		}
		
		public void dismiss() {
			context.stopService(intent);
			// Cleared at once; the receiver stays registered until the DETACH broadcast
			// unregisters it.
			shown = false;
		}
		
		protected IntentFilter createFilter() {
			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION_ATTACH);
			filter.addAction(ACTION_SHOW);
			filter.addAction(ACTION_HIDE);
			filter.addAction(ACTION_DETACH);
			// notifyAction adds this category to every broadcast, so the filter matches only those
			// window broadcasts.
			filter.addCategory(CATEGORY_DEFAULT);
			return filter;
		}
		
		protected void dispatchAction(Intent intent) {
			String action = intent.getAction();
			// A missing id reads as DEFAULT_ID (0), so only a Builder with windowId 0 accepts such
			// intents.
			int wndId = intent.getIntExtra(EXTRA_ID, DEFAULT_ID);
			if (action != null && wndId == windowId) {
				if (ACTION_ATTACH.equals(action)) {
					if (listener != null) {
						listener.onWindowAttach();
					}
				} else if (ACTION_SHOW.equals(action)) {
					shown = true;
					if (listener != null) {
						listener.onWindowShow();
					}
				} else if (ACTION_HIDE.equals(action)) {
					shown = false;
					if (listener != null) {
						listener.onWindowHide();
					}
				} else if (ACTION_DETACH.equals(action)) {
					// Next show or hide registers a new receiver.
					unregisterReceiver();
					if (listener != null) {
						listener.onWindowDetach();
					}
				}
			}
		}

		private void registerReceiver() {
			if (receiver == null) {
				receiver = new WindowReceiver();
				context.registerReceiver(receiver, createFilter());
			}
		}

		private void unregisterReceiver() {
			if (receiver != null) {
				context.unregisterReceiver(receiver);
				receiver = null;
			}
		}

		/**
		 * Inner class so it can reach the Builder's dispatchAction and state.
		 */
		private class WindowReceiver extends BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent) {
				dispatchAction(intent);
			}
		}
	}
	
	public static final String ACTION_ATTACH = "window.action.attach";
	public static final String ACTION_SHOW = "window.action.show";
	public static final String ACTION_HIDE = "window.action.hide";
	public static final String ACTION_DETACH = "window.action.detach";
	
	public static final String CATEGORY_DEFAULT = "window.category.default";
	
	public static final int DEFAULT_ID = 0;
	
	public static final String EXTRA_ID = "extra_id";
	
	protected int mWndId;
	
	protected Context mContext;
	
	protected WindowManager mWindowManager;
	protected WindowFrame mWindowFrame;
	
	protected View mWindowContent;
	
	protected boolean mAttached = false;
	protected boolean mVisible = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
		mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		mWindowFrame = new WindowFrame(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = null;
		// A null intent skips the action but still attaches; mWndId then keeps its previous value.
		if (intent != null) {
			action = intent.getAction();
			mWndId = intent.getIntExtra(EXTRA_ID, DEFAULT_ID);
		}
		// Attach comes first and shows the window itself, so a first ACTION_HIDE broadcasts
		// ATTACH, SHOW, then HIDE.
		attach();
		if (action != null) {
			// Shows only if attach succeeded, i.e. the subclass returned content.
			if (ACTION_SHOW.equals(action) && mAttached) {
				setVisible(true);
			} else if (ACTION_HIDE.equals(action)) {
				setVisible(false);
			} else if (ACTION_DETACH.equals(action)) {
				// Stopping leads to onDestroy, which runs detach.
				stopSelf();
			}
		}
		// If the process is killed the system restarts the service and redelivers the last intent.
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		detach();
		super.onDestroy();
	}
	
	public boolean isAttached() {
		return mAttached;
	}
	
	public View getWindowContent() {
		if (mWindowContent == null) {
			// If the subclass returns null this is retried on the next call and attach stays
			// skipped.
			mWindowContent = createWindowContent();
			if (mWindowContent != null) {
				mWindowFrame.addView(mWindowContent);
			}
		}
		return mWindowContent;
	}
	
	public WindowManager.LayoutParams getLayoutParams() {
		return mWindowFrame.getLayoutParams();
	}
	
	public void setLayoutParams(WindowManager.LayoutParams layoutParams) {
		mWindowFrame.setLayoutParams(layoutParams);
	}
	
	protected abstract View createWindowContent();

	public boolean isVisible() {
		return mVisible;
	}
	
	public void setVisible(boolean visible) {
		// Broadcasts only on a real change, so repeated calls send nothing.
		if (mVisible != visible) {
			if (visible) {
				mWindowFrame.setVisibility(View.VISIBLE);
				notifyAction(ACTION_SHOW);
			} else {
				mWindowFrame.setVisibility(View.GONE);
				notifyAction(ACTION_HIDE);
			}
			mVisible = visible;
		}
	}
	
	public void updateViewLayout(WindowManager.LayoutParams layoutParams) {
		mWindowManager.updateViewLayout(mWindowFrame, layoutParams);
	}
	
	public void clickDelegate(View target, final View.OnClickListener l) {
		new TouchMoveDetector(target, new OnTouchMoveListener() {
			
			@Override
			public void onMove(View v, float dX, float dY) {
				// Deltas are truncated to whole pixels before moving the frame.
				mWindowFrame.updateViewCoord((int) dX, (int) dY);
			}
			
			@Override
			public void onClick(View v) {
				l.onClick(v);
			}
		});
	}
	
	protected void notifyAction(String action) {
		Intent notifyIntent = new Intent(action);
		notifyIntent.addCategory(CATEGORY_DEFAULT);
		notifyIntent.putExtra(EXTRA_ID, mWndId);
		sendBroadcast(notifyIntent);
	}
	
	protected void beforeWindowAttach() {
		
	}

	protected void afterWindowDetach() {
		
	}
	
	protected void attach() {
		if (!mAttached && getWindowContent() != null) {
			beforeWindowAttach();
			// Params come from the frame, after beforeWindowAttach has had a chance to change
			// them.
			mWindowManager.addView(mWindowFrame, getLayoutParams());
			mAttached = true;
			notifyAction(ACTION_ATTACH);
			setVisible(true);
		}
	}
	
	protected void detach() {
		if (mAttached) {
			// The view is removed before HIDE and DETACH are broadcast, and the subclass hook runs
			// last.
			mWindowManager.removeView(mWindowFrame);
			setVisible(false);
			mAttached = false;
			notifyAction(ACTION_DETACH);
			afterWindowDetach();
		}
	}
	

}
