/*
 * Lists devices in two modes chosen by the local and remote tabs. In local mode refresh reads
 * found devices from the shared DeviceStore into the adapter, and rows show report state and found
 * or report times. In remote mode it highlights the remote tab, shows a progress dialog and asks a
 * DeviceScanner to load, handing it a callback built with this activity. The mode field is shared
 * by refresh and the adapter's getView, so rows change layout when the tab changes.
 */
package com.melnovan.mynt.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melnovan.mynt.R;
import com.melnovan.mynt.api.DeviceScanner;
import com.melnovan.mynt.data.DeviceManager;
import com.melnovan.mynt.data.DeviceStore;
import com.melnovan.mynt.model.Device2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class FoundDeviceActivity extends BaseTitleBarActivity implements View.OnClickListener {
  
    ProgressDialog progressDialog;
	private ListView listView;
	DeviceAdapter adapter;
	DeviceStore deviceStore;
	private List<Device2> devices;
	
    int mode = STATE_LOCAL;
	private static final int STATE_LOCAL=1;
	private static final int STATE_REMOTE=2;
	private TextView localTab;
	private TextView remoteTab;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_found_device);
        deviceStore = DeviceManager.getInstance().getDeviceStore();
        adapter = new DeviceAdapter(this);
        // bindViews must come before refresh, which colours the tab views; refresh runs before
        // setAdapter so the adapter has a list when getCount is first called.
        bindViews();
        
        refresh();
        listView.setAdapter(adapter);
        
        // Created after the first refresh, which needs it only in remote mode, while mode starts
        // as local.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("提示");
        progressDialog.setMessage("正在加载数据");
    }

    @Override
    public void onViewReady(View titleBar, Bundle savedInstanceState) {
        titleBar.setBackgroundResource(R.drawable.app_title_bar_bg);

        leftButton.setImageResource(R.drawable.close_panel_btn_28dp);
        rightButton.setImageResource(android.R.drawable.ic_popup_sync);
        titleView.setText("发现设备");
        titleView.setOnClickListener(new FoundDeviceTitleClickListener(this));
    }

    @Override
    protected void onLeftClick(View leftButton) {
        finish();
    }

    @Override
    protected void onRightClick(View rightButton) {
    	 refresh();
         // 0 is Toast.LENGTH_SHORT; the toast appears as soon as refresh returns.
         Toast.makeText(this, "刷新成功", 0).show();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
    }
    
	final void refresh() {
		if (mode == STATE_LOCAL) {
			devices = deviceStore.getFoundDevices();
			adapter.setDevices(devices);
			adapter.notifyDataSetChanged();

			// The active tab gets the solid colour and the other a translucent one.
			localTab.setBackgroundColor(Color.parseColor("#3399FF"));
			remoteTab.setBackgroundColor(Color.parseColor("#33000000"));
		} else if (mode == STATE_REMOTE) {
			localTab.setBackgroundColor(Color.parseColor("#33000000"));
			remoteTab.setBackgroundColor(Color.parseColor("#3399FF"));

			DeviceScanner scan = new DeviceScanner(FoundDeviceActivity.this);
			// The cancel listener and the load callback both receive this activity.
			progressDialog.show();
			progressDialog.setOnCancelListener(new FoundDeviceCancelListener(this));
			// 获取设备
			scan.load(1, 100, new FoundDeviceLoadCallback(
					this));

		}
	}

	/**
	 * time is in milliseconds and is formatted in the device's default time zone.
	 */
	private String formatTime(long time) {
		Date date = new Date(time);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return format.format(date);
	}

	static class DeviceViewHolder {
		TextView sn;
		TextView address;
		TextView state;
		TextView time;
	}

	class DeviceAdapter extends BaseAdapter {
		private Context context;
		private List<Device2> devices;

		public void setDevices(List<Device2> devices) {
			this.devices = devices;
		}

		public DeviceAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			// Precondition: setDevices must have supplied a list before the list view asks for the
			// count.
			return devices.size();
		}

		@Override
		public Object getItem(int position) {
			return devices.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Device2 device = devices.get(position);

			DeviceViewHolder holder;
			// Recycled rows reuse the holder kept in their tag, so findViewById runs only when a
			// row is first inflated.
			if (convertView == null) {
				convertView = View.inflate(context,
						R.layout.found_devices_item, null);
				holder = new DeviceViewHolder();
				holder.sn = (TextView) convertView.findViewById(R.id.sn);
				holder.address = (TextView) convertView
						.findViewById(R.id.address);
				holder.state = (TextView) convertView.findViewById(R.id.state);
				holder.time = (TextView) convertView.findViewById(R.id.time);

				convertView.setTag(holder);
			} else {
				holder = (DeviceViewHolder) convertView.getTag();
			}

			// position is zero-based, so the first row shows number 1.
			holder.sn.setText("序号:" + (position + 1) + "  sn:" + device.getSn());
			holder.address.setText("经度:" + device.getLongitude() + "\n" + "纬度:"
					+ device.getLatitude());

			// A report state of 1 picks the reported label; any other value picks the unreported
			// one.
			String state = device.getReportState() == 1 ? "已上报" : "未上报";
			holder.state.setText(state);

			if (mode == STATE_LOCAL) {
				holder.state.setText(state);
				String timeStr = "发现时间:"
						+ formatTime(device.getFoundTime() * 1000L);
				// A report time of 0 means no report, so only the found line is shown.
				if (device.getReportTime() != 0L) {
					timeStr = timeStr + "\n"
							+ "上报时间:"
							+ formatTime(device.getReportTime() * 1000L);
				}
				holder.time.setText(timeStr);
				holder.state.setVisibility(View.VISIBLE);
				holder.time.setVisibility(View.VISIBLE);
			} else {
				// Remote rows clear and hide these views, since recycled rows may still carry
				// local-mode text.
				holder.state.setText("");
				holder.time.setText("");
				holder.state.setVisibility(View.GONE);
				holder.time.setVisibility(View.GONE);
			}
			return convertView;

		}
	}

	private void bindViews() {
		listView = (ListView) findViewById(R.id.list);
		localTab = (TextView) findViewById(R.id.text_local);
		remoteTab = (TextView) findViewById(R.id.text_remote);

		localTab.setOnClickListener(this);
		remoteTab.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Each tab sets the mode and reloads, so the adapter contents and tab colours follow.
		switch (v.getId()) {
		case R.id.text_local:
			mode = STATE_LOCAL;
			refresh();
			break;
		case R.id.text_remote:
			mode = STATE_REMOTE;
			refresh();
			break;
		}
	}
}
