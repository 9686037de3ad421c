/*
 * Runs a floating debug overlay that shows live memory, heap and network-traffic figures and lets
 * the user route Logger output to a file at a chosen level. createWindowContent inflates the
 * layout and hands it to two nested helpers: DebugInfoUpdater, a Handler that redraws the stats
 * once a second, and LogOptionsPanel, which inflates its controls from a ViewStub on first show.
 * The fold-all button starts and stops the stats loop, and the fold-options button shows or hides
 * the panel. afterWindowDetach stops the loop whenever the window leaves the screen.
 */
package com.melnovan.common.ui.window;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melnovan.common.Logger;
import com.melnovan.common.Logger.FileLogWriter;
import com.melnovan.common.monitor.memory.MemoryStats;
import com.melnovan.common.monitor.traffic.TrafficStats;
import com.melnovan.common.util.ByteFormatter;
import com.melnovan.common.ui.R;

import java.util.HashMap;
import java.util.Map;

public class DebugWindow extends Window implements View.OnClickListener {

	static final String TAG = "DebugWindow";
	
	/**
	 * Differs from Window.DEFAULT_ID (0), so Builder.dispatchAction only reacts to broadcasts that
	 * carry this id.
	 */
	static final int WND_ID = -1;
	
	/**
	 * Maps each level label view to its android.util.Log constant; tapping one highlights it alone
	 * and reports its level to the listener.
	 */
	static class LogLevelSelector implements View.OnClickListener {
		
		private OnLevelSelectedListener listener;
		
		private View container;
		
		private HashMap<View, Integer> levelViews 
				= new HashMap<View, Integer>();

		public LogLevelSelector(View parent, OnLevelSelectedListener listener) {
			this.listener = listener;
			
			container = parent.findViewById(R.id.layout_levels);
			levelViews.put(container.findViewById(R.id.log_level_v), 
					Log.VERBOSE);
			levelViews.put(container.findViewById(R.id.log_level_d), 
					Log.DEBUG);
			levelViews.put(container.findViewById(R.id.log_level_i), 
					Log.INFO);
			levelViews.put(container.findViewById(R.id.log_level_w), 
					Log.WARN);
			levelViews.put(container.findViewById(R.id.log_level_e), 
					Log.ERROR);
			levelViews.put(container.findViewById(R.id.log_level_a), 
					Log.ASSERT);
			for (View levelView : levelViews.keySet()) {
				levelView.setOnClickListener(this);
			}
		}
		
		public boolean isShown() {
			return container.getVisibility() == View.VISIBLE;
		}
		
		public void setShown(boolean show) {
			if (show) {
				container.setVisibility(View.VISIBLE);
			} else {
				container.setVisibility(View.GONE);
			}
		}

		@Override
		public void onClick(View v) {
			// Views outside the map give null and are ignored.
			Integer newSelectLevel = levelViews.get(v);
			if (newSelectLevel != null) {
				setSelectedLevel(newSelectLevel);
				listener.onLevelSelected(newSelectLevel, v);
			}
		}
		
		public void setSelectedLevel(int level) {
			for (Map.Entry<View, Integer> entry : levelViews.entrySet()) {
				// getValue() is unboxed against the int, so this compares values, not Integer
				// references.
				entry.getKey().setSelected(entry.getValue() == level);
			}
		}
	}
	
	interface OnLevelSelectedListener {
		/*
		 * level: int - Log level
		 * sender: view - Log level view.
		 */
		void onLevelSelected(int level, View sender);
	}

	/**
	 * Drives the file-logging controls: a Y/N switch that adds or removes a FileLogWriter on
	 * Logger, and a level label that opens a LogLevelSelector.
	 */
	static class LogOptionsPanel implements View.OnClickListener, OnLevelSelectedListener {
		
		private Context context;
		
		private View rootView;
		private View optionsView;
		
		private TextView levelText;
		private TextView switchText;
		
		private LogLevelSelector levelSelector;
		
		private FileLogWriter fileLogger;
		
		private boolean logToFile = false;
		

		public LogOptionsPanel(Context context, View parent) {
			this.context = context;
			rootView = parent;
			// Null until ensureInflated replaces the stub, which is how setVisible(false) can be
			// called before the panel was ever shown.
			optionsView = parent.findViewById(R.id.layout_options);
		}
		
		private void ensureInflated() {
			if (optionsView == null) {
				// Listeners and the selector are set up only here, so onClick and setLogToFile
				// assume the panel has been inflated first.
				optionsView = ((ViewStub) rootView.findViewById(R.id.stub_options)).inflate();

				levelText = (TextView) optionsView.findViewById(R.id.log_file_level);
				switchText = (TextView) optionsView.findViewById(R.id.log_file_switch);
				levelText.setOnClickListener(this);
				switchText.setOnClickListener(this);
				
				levelSelector = new LogLevelSelector(optionsView, this);
				// Highlights INFO as the initial choice and keeps the level list hidden until the
				// level label is tapped.
				levelSelector.setSelectedLevel(Log.INFO);
				levelSelector.setShown(false);
			}
		}

		public void setVisible(boolean visible) {
			if (visible) {
				ensureInflated();
				optionsView.setVisibility(View.VISIBLE);
			} else if (optionsView != null) {
				optionsView.setVisibility(View.GONE);
			}
		}
		
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.log_file_level) {
				levelSelector.setShown(!levelSelector.isShown());
			} else if (id == R.id.log_file_switch) {
				// Toggles against the tracked flag; setLogToFile also repaints the switch text and
				// selection state.
				setLogToFile(!logToFile);
			}
		}
		
		@Override
		public void onLevelSelected(int level, View sender) {
			// Creates the file writer on first use, so a level can be chosen before logging to
			// file is switched on.
			getFileLogger().setLevel(level);
			if (sender instanceof TextView) {
				// Copies the tapped label, e.g. the text of log_level_w, into the level field.
				levelText.setText(((TextView) sender).getText());
			}
			levelSelector.setShown(false);
		}
		
		private FileLogWriter getFileLogger() {
			if (fileLogger == null) {
				fileLogger = new FileLogWriter(context);
			}
			return fileLogger;
		}
		
		public void setLogToFile(boolean toFile) {
			// No-op when the state is unchanged, so the writer is never added twice.
			if (logToFile != toFile) {
				if (toFile) {
					Logger.log(TAG, "Enable log to file: " + getFileLogger().getLogPath());
					Logger.addWriter(getFileLogger());
					switchText.setText("Y");
					switchText.setSelected(true);
					levelText.setSelected(true);
				} else {
					// fileLogger is used directly because logToFile only becomes true through the
					// branch above, which creates it.
					Logger.removeWriter(fileLogger);
					Logger.log(TAG, "Disable log to file!");
					switchText.setText("N");
					switchText.setSelected(false);
					levelText.setSelected(false);
				}
				logToFile = toFile;
			}
		}
	}
	
	/**
	 * Polling loop: updateInfo redraws and then posts message 0 for one second later, and
	 * handleMessage calls updateInfo again. It uses the Looper of the thread that builds it, the
	 * one running createWindowContent.
	 */
	static class DebugInfoUpdater extends Handler {
		
		private TextView infoText;
		
		private MemoryStats memoryStats;
		private TrafficStats trafficStats;
		
		/**
		 * Previous readings, starting at 0, so on the first pass every positive value is drawn red
		 * by pickColor.
		 */
		private long lastMemory;
		private int lastPss;
		private long lastHeapVm;
		private long lastHeapNative;
		private long lastRxBytes;
		private long lastTxBytes;

		public DebugInfoUpdater(Context context, View parent) {
			infoText = (TextView) parent.findViewById(R.id.text_dbg_info);
			
			memoryStats = new MemoryStats(context);
			trafficStats = new TrafficStats(context);
		}
		
		public void start() {
			updateInfo();
		}
		
		public void stop() {
			// Drops the pending tick, which breaks the loop until start calls updateInfo again.
			removeMessages(0);
		}
		
		@Override
		public void handleMessage(Message msg) {
			updateInfo();
		}
		
		private void updateInfo() {
			memoryStats.update();
			trafficStats.update();
			
			// Used memory is total minus available; traffic below is counted from TrafficStats'
			// base values, not since boot.
			long memory = memoryStats.totalMem - memoryStats.availMem;
			int pss = memoryStats.totalPss;
			long heapVm = memoryStats.heapTotal - memoryStats.heapFree;
			long heapNative = memoryStats.nativeHeapAllocated;
			long rxBytes = trafficStats.rxBytes - trafficStats.baseRxBytes;
			long txBytes = trafficStats.txBytes - trafficStats.baseTxBytes;
			
			StringBuffer sb = new StringBuffer();
			if (memoryStats.lowMemory) {
				sb.append("<font color='#FF0000'>Low Memory</font>");
			} else {
				sb.append("Memory");
			}
			sb.append("<br/><font color='")
					.append(pickColor(lastMemory, memory)).append("'>")
					.append(formatSize(memory))
					.append("</font>")
					.append("/").append(formatSize(memoryStats.totalMem));
			
			sb.append("<br/>Pss")
					.append("<br/><font color='")
					.append(pickColor(lastPss, pss)).append("'>")
					.append(pss).append(" KB</font>");
			
			sb.append("<br/>Heap(VM)")
					.append("<br/><font color='")
					.append(pickColor(lastHeapVm, heapVm)).append("'>")
					.append(heapVm / 1024).append(" KB</font>")
					.append("/").append(formatSize(memoryStats.heapMax));
			
			sb.append("<br/>Heap(Native)")
					.append("<br/><font color='")
					.append(pickColor(lastHeapNative, heapNative)).append("'>")
					.append(heapNative / 1024).append(" KB</font>")
					.append("/").append(formatSize(memoryStats.nativeHeapSize));
			
			sb.append("<br/>Traffic")
					.append("<br/><font color='")
					.append(pickColor(lastRxBytes, rxBytes)).append("'>")
					.append("\u2193").append(formatSize(rxBytes))
					.append("</font>")
					.append("/")
					.append("<font color='")
					.append(pickColor(lastTxBytes, txBytes)).append("'>")
					.append("\u2191").append(formatSize(txBytes))
					.append("</font>");
			
			infoText.setText(Html.fromHtml(sb.toString()));
			
			lastMemory = memory;
			lastPss = pss;
			lastHeapVm = heapVm;
			lastHeapNative = heapNative;
			lastRxBytes = rxBytes;
			lastTxBytes = txBytes;
			
			// Scheduling last keeps one pending message per pass; stop removes it.
			sendEmptyMessageDelayed(0, 1000);
		}
		
		/**
		 * Red when the value rose, green when it fell, and an empty string, leaving an empty color
		 * attribute, when unchanged.
		 */
		private String pickColor(long value0, long value1) {
			String color = "";
			if (value1 > value0) {
				color = "#FF0000";
			} else if (value1 < value0) {
				color = "#00FF00";
			}
			return color;
		}
		
		private String formatSize(long size) {
			return ByteFormatter.format(size);
		}
	}
	
	/**
	 * Builder for this window that always uses WND_ID, so its receiver only matches this window's
	 * broadcasts.
	 */
	public static class DebugWindowBuilder extends Builder {

		public DebugWindowBuilder(Context context) {
			super(context, DebugWindow.class);
			setWindowId(WND_ID);
		}
	}
	
	// View components.
	private ImageButton mBtnClose;
	private ImageButton mBtnFoldAll;
	private ImageButton mBtnFoldOptions;
	private GridLayout mLayoutAll;
	
	private TextView mTextInfo;
	
	private LogOptionsPanel mLayoutOptions;

	private DebugInfoUpdater mDbgTextInfo;
	
	/**
	 * Track fold states for the toggles in onClick.
	 */
	private boolean mAllVisible;
	private boolean mOptionsVisible;
	
	@Override
	protected View createWindowContent() {
		View windContent = LayoutInflater.from(mContext).inflate(R.layout.comm_ui_wnd_dbg, null);
		mBtnClose = (ImageButton) windContent.findViewById(R.id.btn_close);
		mBtnFoldAll = (ImageButton) windContent.findViewById(R.id.btn_fold_all);
		mBtnFoldOptions = (ImageButton) windContent.findViewById(R.id.btn_fold_options);
		mLayoutAll = (GridLayout) windContent.findViewById(R.id.layout_all);
		mTextInfo = (TextView) windContent.findViewById(R.id.text_info);
		mTextInfo.setText(mContext.getPackageName());
		
		// Both helpers must exist before setAllVisible and setOptionsVisible, which call into
		// them.
		mDbgTextInfo = new DebugInfoUpdater(mContext, windContent);
		mLayoutOptions = new LogOptionsPanel(mContext, windContent);
		
		// Lets the header buttons both drag the window and react to taps.
		clickDelegate(mBtnClose, this);
		clickDelegate(mBtnFoldAll, this);
		clickDelegate(mBtnFoldOptions, this);

		// Starts the stats loop at once; the options panel starts folded and so stays uninflated.
		setAllVisible(true);
		setOptionsVisible(false);
		return windContent;
	}
	
	@Override
	protected void beforeWindowAttach() {
		// With END gravity WindowFrame.updateViewCoord takes x as an offset from the right edge,
		// so drags are subtracted from it.
		getLayoutParams().gravity = Gravity.TOP | Gravity.END;
	}

	@Override
	protected void afterWindowDetach() {
		// Runs for the close button and for a stop from outside alike.
		mDbgTextInfo.stop();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_close) {
			// Stopping the service leads to onDestroy, detach and afterWindowDetach.
			stopSelf();
		} else if (id == R.id.btn_fold_all) {
			setAllVisible(!mAllVisible);
		} else if (id == R.id.btn_fold_options) {
			setOptionsVisible(!mOptionsVisible);
		}
	}

	private void setAllVisible(boolean visible) {
		if (visible) {
			mLayoutAll.setVisibility(View.VISIBLE);
			mBtnFoldAll.setImageResource(R.drawable.comm_ui_fold);
			// Fold also pauses the once-a-second stats work, and open resumes it.
			mDbgTextInfo.start();
		} else {
			mLayoutAll.setVisibility(View.GONE);
			mBtnFoldAll.setImageResource(R.drawable.comm_ui_open);
			mDbgTextInfo.stop();
		}
		mAllVisible = visible;
	}
	
	private void setOptionsVisible(boolean visible) {
		if (visible) {
			mBtnFoldOptions.setRotationX(0.0f);
		} else {
			// Flipping the icon upside down marks the panel as folded.
			mBtnFoldOptions.setRotationX(180.0f);
		}
		mLayoutOptions.setVisible(visible);
		mOptionsVisible = visible;
	}
}
