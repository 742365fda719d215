/*
 * Shows the Wi-Fi networks from the last scan, lets the user switch Wi-Fi on or off, join a
 * network with a password and leave the current one. A BroadcastReceiver, registered only between
 * onResume and onPause, turns Wi-Fi state and network state broadcasts into handler messages. The
 * handler updates the switch buttons and rebuilds the list through refreshList on the UI thread.
 * After a connect request a check is posted 3000 ms later: if the supplicant state is then
 * COMPLETED, the SSID, BSSID and password go into passwordStore, which is written out in
 * onDestroy. wifiHelper must be built in onCreate before initWifiState runs, since initWifiState
 * reads it and also creates passwordStore.
 */
package com.zalvobex.launcher.wifi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvobex.launcher.util.CommonUtils;
import com.zalvobex.launcher.util.DeviceUtils;
import com.zalvobex.launcher.util.FileLogger;
import com.pep.platform.R;

import java.util.ArrayList;

/** wifi列表页 */
public class WIFIMgrActivity extends Activity {

	private static final String TAG = WIFIMgrActivity.class.getSimpleName();

	private WifiListAdapter adapter;
	private IntentFilter intentFilter;

	private WifiManagerHelper wifiHelper;
	private TextView searchButton;
	private TextView switchOpenButton;
	private TextView switchCloseButton;

	private String scanResultText;

	private ListView networkList;

	/**
	 * BSSID the user last asked to join. The connect button sets it, refreshList clears it once a
	 * connection is reported, and each rebuilt adapter gets it as its connecting row.
	 */
	private String connectingBssid = "";

	private final View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.wifi_search_button:
				// A scan only runs while Wi-Fi is enabled, but the button animation plays on every
				// press.
				if (WifiManager.WIFI_STATE_ENABLED == wifiHelper.getWifiState()) {
					refreshList(CommonUtils.isNetworkConnected(WIFIMgrActivity.this));
				}
				animateSearchButton();
				break;
			case R.id.wifi_switch_open:
				// Both switches stay disabled until the receiver posts MSG_SWITCH_WIFI_ON or
				// MSG_SWITCH_WIFI_OFF, which turns them back on.
				switchOpenButton.setEnabled(false);
				switchCloseButton.setEnabled(false);
				wifiHelper.enableWifi();
				break;
			case R.id.wifi_switch_close:
				switchOpenButton.setEnabled(false);
				switchCloseButton.setEnabled(false);
				wifiHelper.disableWifi();
				break;

			default:
				break;
			}
		}
	};

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			handleItemClick(view, position);
		}
	};

	/**
	 * A network that is not the connected one and whose capabilities give security level 1 is
	 * joined at once with an empty password. Every other tap toggles the row open or closed, fills
	 * in the IP address, link speed and any stored password, then posts a scroll request.
	 */
	private void handleItemClick(View view, int position) {
		if (adapter == null || adapter.isEmpty()) return;
		WifiListAdapter.NetworkItem item = (WifiListAdapter.NetworkItem) adapter.getItem(position);
		if (item == null) return;

		String connectedBssid = wifiHelper.getBssid();
		boolean isConnectionDiff;

		// An empty BSSID or no active network counts as different, so even the row of the
		// last-known network is treated as a new target.
		if (TextUtils.isEmpty(connectedBssid) || !CommonUtils.isNetworkConnected(this)) {
			// 未连接网络
			isConnectionDiff = true;
		} else {
			isConnectionDiff = !connectedBssid.equals(item.scanResult.BSSID);
		}

		if (isConnectionDiff && WifiManagerHelper.getSecurityLevel(item.scanResult.capabilities) == 1) {
			// 连接前面点击的network
			wifiHelper.addAndConnect(wifiHelper.createConfiguration(item.scanResult.SSID, "", 1));
		} else {
			// Others are collapsed only when this row is about to open, so closing a row leaves
			// the rest as they are.
			if (!item.expanded) {
				// 打开已连接，关闭展开其余
				adapter.collapseAll();
			}

			wifiHelper.refreshConnectionInfo();
			item.ipAddress = wifiHelper.getIpAddress();
			item.speed = wifiHelper.getLinkSpeedText();

			// Here expanded only flips the row between expanded and collapsed; it is not the link
			// state.
			item.expanded = !item.expanded;
			item.password = passwordStore.findPassword(item.scanResult.BSSID);
			adapter.notifyDataSetChanged();

			// The scroll goes through the handler, so it runs on a later pass of the message loop
			// than the data change notification.
			Message message = handler.obtainMessage(MSG_SCROLL_TO_ITEM, view);
			handler.sendMessage(message);
		}
	}

	/**
	 * Handles the controls inside an expanded row: the password visibility toggle, connect,
	 * disconnect and the row body itself.
	 */
	private final WifiListAdapter.ItemActionListener itemActionListener = new WifiListAdapter.ItemActionListener() {

		@Override
		public void onAction(View view, int position) {
			if (adapter == null || adapter.isEmpty()) return;

			WifiListAdapter.NetworkItem item = (WifiListAdapter.NetworkItem) adapter.getItem(position);
			if (item == null) return;

			switch (view.getId()) {
			case R.id.password_image_btn:
				item.showPassword = !item.showPassword;
				adapter.notifyDataSetChanged();
				break;

			case R.id.wifi_connect_btn:

				// The password comes from the EditText under the same parent as the connect
				// button; if that field is missing or empty, an empty string is sent.
				View parent = (View) view.getParent();
				String password = "";
				if (parent != null) {
					EditText etPassword = (EditText) parent.findViewById(R.id.password_edit);
					if (etPassword != null && !TextUtils.isEmpty(password = etPassword.getText().toString())) {
					}
				}
				int securityType = WifiManagerHelper.getSecurityLevel(item.scanResult.capabilities);
				// Any earlier pending check is removed first, so only the latest connect attempt
				// is checked, 3000 ms later, with its own SSID, BSSID and password.
				if (wifiHelper.addAndConnect(wifiHelper.createConfiguration(item.scanResult.SSID, password, securityType))) {
					item.expanded = false;
					connectingBssid = item.scanResult.BSSID;
					adapter.setConnectingState(connectingBssid, false);
					adapter.notifyDataSetChanged();
					handler.removeMessages(MSG_WIFI_PASSWORD);
					Message message = handler.obtainMessage(MSG_WIFI_PASSWORD, new WifiPasswordStore.Entry(item.scanResult.SSID, item.scanResult.BSSID, password));
					handler.sendMessageDelayed(message, 3000);
				}
				break;

			case R.id.wifi_disconnect_btn:
				item.expanded = false;
				adapter.notifyDataSetChanged();

				// Leaves the network whose id wifiHelper reports, whichever row the button belongs
				// to.
				int connectedNetworkId = wifiHelper.getNetworkId();
				// -1 means no network id is reported, so there is nothing to leave.
				if (connectedNetworkId != -1) {
					wifiHelper.disableNetwork(connectedNetworkId);
				}
				break;

			case R.id.wifi_item_layout:
				handleItemClick(view, position);
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Detaches the adapter from the list and releases wifiHelper. Called from onDestroy.
	 */
	private void releaseAdapter() {
		if (networkList != null && networkList.getAdapter() != null) {
			networkList.setAdapter(null);
			if (adapter != null) {
				adapter = null;
			}
		}

		if (wifiHelper != null) {
			wifiHelper.release();
		}
	}

	private static final int MSG_SWITCH_WIFI_OFF = 1;
	private static final int MSG_SWITCH_WIFI_ON = 2;
	private static final int MSG_WIFI_STATE_CONNECTED = 3;
	private static final int MSG_WIFI_STATE_DISCONNECTED = 4;
	private static final int MSG_SCROLL_TO_ITEM = 5;
	private static final int MSG_SWITCH_SCAN_IMAGE = 6;
	private static final int MSG_CANCEL_SCAN = 7;
	private static final int MSG_WIFI_PASSWORD = 10;

	/** UI线程更新handler */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Checked 3000 ms after a successful connect request. If the state is not COMPLETED,
			// that BSSID's connecting state is set again with true, where other calls pass false.
			// A null supplicant state drops the entry without saving anything.
			case MSG_WIFI_PASSWORD:
				SupplicantState ss = wifiHelper.getSupplicantState();
				if (ss != null) {
					FileLogger.logError(TAG, ss.toString());
					WifiPasswordStore.Entry entry = (WifiPasswordStore.Entry) msg.obj;
					if (SupplicantState.COMPLETED != ss) {
						if (adapter != null && !TextUtils.isEmpty(entry.bssid)) {
							adapter.setConnectingState(entry.bssid, true);
							adapter.notifyDataSetChanged();
						}
					} else {
						// 连接完成后保存密码
						passwordStore.addEntry(entry.ssid, entry.bssid, entry.password);
					}
				}
				break;
			// Wi-Fi off shows only the open switch and Wi-Fi on shows only the close switch. Both
			// are re-enabled after the click handler disabled them.
			case MSG_SWITCH_WIFI_OFF:
				switchOpenButton.setEnabled(true);
				switchCloseButton.setEnabled(true);
				switchOpenButton.setVisibility(View.VISIBLE);
				switchCloseButton.setVisibility(View.INVISIBLE);
				break;
			case MSG_SWITCH_WIFI_ON:
				switchOpenButton.setEnabled(true);
				switchCloseButton.setEnabled(true);
				switchOpenButton.setVisibility(View.INVISIBLE);
				switchCloseButton.setVisibility(View.VISIBLE);
				break;
			case MSG_WIFI_STATE_CONNECTED:
				refreshList(CommonUtils.isNetworkConnected(WIFIMgrActivity.this));
				break;
			case MSG_WIFI_STATE_DISCONNECTED:
				refreshList(false);
				break;
			case MSG_SCROLL_TO_ITEM: {
				View view = (View) msg.obj;
				if (view != null) {
					// Asks the parents to scroll the whole row into view at once rather than
					// animated.
					view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
				}
				break;
			}
			// Each toggle flips the button between selected and unselected; animateSearchButton
			// queues five of them.
			case MSG_SWITCH_SCAN_IMAGE:
				searchButton.setSelected(!searchButton.isSelected());
				FileLogger.logWarn(TAG, "MSG_SWITCH_SCAN_IMAGE");
				break;
			case MSG_CANCEL_SCAN:
				searchButton.setSelected(false);
				FileLogger.logWarn(TAG, "MSG_SWITCH_SCAN_IMAGE");
				break;
			default:
				break;
			}
		}
	};

	private void bindViews() {
		searchButton = (TextView) findViewById(R.id.wifi_search_button);
		switchOpenButton = (TextView) findViewById(R.id.wifi_switch_open);
		switchCloseButton = (TextView) findViewById(R.id.wifi_switch_close);
		networkList = (ListView) findViewById(R.id.listNetWork);

		searchButton.setOnClickListener(clickListener);
		switchOpenButton.setOnClickListener(clickListener);
		switchCloseButton.setOnClickListener(clickListener);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DeviceUtils.setupFullscreenWindow(this);
		// 锁定字体不随系统设置变化
		Resources res = getResources();
		Configuration config = new Configuration();
		config.setToDefaults();
		res.updateConfiguration(config, res.getDisplayMetrics());

		setContentView(R.layout.wifi);
		// Must come before initWifiState, which reads the Wi-Fi state from it.
		wifiHelper = new WifiManagerHelper(this);

		bindViews();
		initWifiState();
		// Built here, but only used when onResume registers the receiver.
		intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
	}

	private void initWifiState() {
		// Only the enabled state changes the switches; every other state keeps the layout's own
		// visibility.
		if (WifiManager.WIFI_STATE_ENABLED == wifiHelper.getWifiState()) {
			switchOpenButton.setVisibility(View.INVISIBLE);
			switchCloseButton.setVisibility(View.VISIBLE);
		}
		// The store is created and loaded here, before any row click or password check can read
		// it.
		passwordStore = new WifiPasswordStore(this);
		passwordStore.load();
	}

	/**
	 * Pending frames are dropped first, so a new press restarts the sequence. Starting unselected,
	 * the button is selected at 200 ms, unselected at 400, selected at 600, unselected at 800,
	 * selected at 1000, and forced back to unselected at 1200.
	 */
	private void animateSearchButton() {
		handler.removeMessages(MSG_SWITCH_SCAN_IMAGE);
		handler.removeMessages(MSG_CANCEL_SCAN);
		handler.sendEmptyMessageDelayed(MSG_SWITCH_SCAN_IMAGE, 200);
		handler.sendEmptyMessageDelayed(MSG_SWITCH_SCAN_IMAGE, 400);
		handler.sendEmptyMessageDelayed(MSG_SWITCH_SCAN_IMAGE, 600);
		handler.sendEmptyMessageDelayed(MSG_SWITCH_SCAN_IMAGE, 800);
		handler.sendEmptyMessageDelayed(MSG_SWITCH_SCAN_IMAGE, 1000);
		handler.sendEmptyMessageDelayed(MSG_CANCEL_SCAN, 1200);
	}

	/**
	 * Drops the old adapter, asks for a scan, then builds a new adapter from the results
	 * wifiHelper returns. When there are no results the list is left with no adapter.
	 */
	public void refreshList(boolean isConnected) {
		if (adapter != null) {
			networkList.setAdapter(null);
			adapter = null;
		}

		wifiHelper.scan();
		wifiHelper.refreshConnectionInfo();

		// load scan results
		ArrayList<ScanResult> scanResults = (ArrayList<ScanResult>) wifiHelper.getScanResults();

		// Reset on each call and filled with the text of every scan result, duplicates included.
		scanResultText = "";
		if (scanResults != null && !scanResults.isEmpty()) {
			ArrayList<WifiListAdapter.NetworkItem> list = new ArrayList<WifiListAdapter.NetworkItem>();
			WifiListAdapter.NetworkItem checkedItem = null;

			String connectedBssid = wifiHelper.getBssid();

			for (ScanResult result : scanResults) {
				checkedItem = new WifiListAdapter.NetworkItem(result);

				if (!list.contains(checkedItem)) {
					list.add(checkedItem);
				} else {
					FileLogger.logError(TAG, "the same SSID:" + result.SSID + "  " + result.BSSID);

					// For example, if two results share a row and the second has the connected
					// BSSID, the first is removed and the second is appended at the end of the
					// list. If isConnected is false, the first one seen stays.
					if (isConnected && connectedBssid.equals(result.BSSID)) {
						// 同名SSID，但BBSID不同，取所连接网络
						list.remove(checkedItem);
						list.add(checkedItem);
						FileLogger.logError(TAG, "Replace the old with BSSID:" + result.BSSID);
					}
				}

				scanResultText += result.toString() + "\r\n";
			}

			adapter = new WifiListAdapter(this, list, itemActionListener);
			// Once a connection is reported the pending connect target is cleared, so the
			// connecting mark passed below is empty.
			if (!isConnected) {
				adapter.setConnected("", false);
			} else {
				adapter.setConnected(connectedBssid, true);
				connectingBssid = "";
			}
			adapter.setConnectingState(connectingBssid, false);
			networkList.setAdapter(adapter);
		}
	}

	@Override
	protected void onDestroy() {
		releaseAdapter();
		// save runs before release, because release clears the context that save needs to reach
		// SharedPreferences.
		passwordStore.save();
		passwordStore.release();
		super.onDestroy();
	}

	private WifiPasswordStore passwordStore;

	@Override
	protected void onPause() {
		// Unregistered here and registered in onResume, so broadcasts only reach the activity
		// while it is in the foreground.
		unregisterReceiver(receiver);
		super.onPause();
	}

	@Override
	protected void onResume() {
		registerReceiver(receiver, intentFilter);
		super.onResume();
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// 获取wifi信号状态
			if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
				WifiManager wifiManager;
				WifiInfo wifiInfo;
				int rssi;
				int level;

				// A missing extra reads as 0, the value of WIFI_STATE_DISABLING, which only logs.
				int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
				wifiManager = (WifiManager) WIFIMgrActivity.this.getSystemService(Context.WIFI_SERVICE);
				wifiInfo = wifiManager.getConnectionInfo();
				// 获得信号强度值
				rssi = wifiInfo.getRssi();
				// The absolute RSSI is only logged; it does not change the display.
				level = Math.abs(rssi);
				FileLogger.logError(TAG, "level:" + level);
				switch (wifiState) {
				case WifiManager.WIFI_STATE_DISABLING: {
					FileLogger.logError(TAG, "BroadcastReceiver 1111:WIFI_STATE_DISABLING");
					break;
				}
				case WifiManager.WIFI_STATE_DISABLED: {
					FileLogger.logError(TAG, "BroadcastReceiver 2222:WIFI_STATE_DISABLED");
					handler.sendEmptyMessage(MSG_SWITCH_WIFI_OFF);
					break;
				}
				case WifiManager.WIFI_STATE_ENABLING: {
					FileLogger.logError(TAG, "BroadcastReceiver 3333:WIFI_STATE_ENABLING");
					break;
				}
				case WifiManager.WIFI_STATE_ENABLED: {
					FileLogger.logError(TAG, "BroadcastReceiver 4444:WIFI_STATE_ENABLED");
					handler.sendEmptyMessage(MSG_SWITCH_WIFI_ON);
					break;
				}
				case WifiManager.WIFI_STATE_UNKNOWN: {
					FileLogger.logError(TAG, "BroadcastReceiver 5555:WIFI_STATE_UNKNOWN");
					break;
				}
				}
			}

			// 获取连接状态
			if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
				Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				if (parcelableExtra != null) {
					NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
					// Wifi的连接状态信息
					boolean isConnected = networkInfo.getState() == NetworkInfo.State.CONNECTED;

					FileLogger.logError(TAG, "networkInfo:" + networkInfo);
					if (isConnected) {
						FileLogger.logWarn(TAG, "MSG_WIFI_STATE_CONNECTED");
						handler.sendEmptyMessage(MSG_WIFI_STATE_CONNECTED);
					} else {
						FileLogger.logWarn(TAG, "MSG_WIFI_STATE_DISCONNECTED");
						handler.sendEmptyMessage(MSG_WIFI_STATE_DISCONNECTED);
					}
				}
			}
		}
	};
}
