/*
 * Shows a pull-to-refresh list of nearby beacons found by the shared DeviceScanner, and lets the
 * user open one device or a batch screen from a popup menu. Before any scan, isCanScanDevice
 * checks permission, Bluetooth and location in that order and prompts for the first one that is
 * missing. A scan posts startTask to InnerHadler and schedules stopTask 30 seconds later. The scan
 * callback moves to the UI thread and merges each advertisement into allBeaconDevice by MAC
 * through addScan. InnerHadler switches the toolbar between a spinner and the device count on the
 * start and stop messages.
 */
package com.meldavel.ibeaconconfig.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixmedex.sdk.ibeacon.adv.impl.DeviceScanner;
import com.ixmedex.sdk.ibeacon.data.AdvMode;
import com.ixmedex.sdk.ibeacon.data.DeviceAdv;
import com.meldavel.ibeaconconfig.R;
import com.meldavel.ibeaconconfig.adapter.NPArrayAdapter;
import com.meldavel.ibeaconconfig.dialog.AboutDialog;
import com.meldavel.ibeaconconfig.log.LogUtil;
import com.meldavel.ibeaconconfig.util.MyBluetooth;
import com.meldavel.ibeaconconfig.util.PhoneFunctionUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import ycpermission.runchinaup.core.RequestPermissionInfo;
import ycpermission.runchinaup.core.YCPermissionRequester;
import ycpermission.runchinaup.core.callback.PermissionCallback;

@SuppressWarnings({"unchecked", "rawtypes"})
public class ScanUI extends Activity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, PermissionCallback {

	// Message codes for InnerHadler: start shows the spinner and the Stop label, stop shows the
	// device count and the Refresh label.
	static final int MSG_START_SCAN = 1;
	static final int MSG_STOP_SCAN = 2;

	// isCanScanDevice re-reads location and Bluetooth on each call, while isGetPermission is only
	// ever set true, by onGetAllPermission.
	private boolean isOpenLocation = false;//是否已经打开定位权限
	private boolean isGetPermission = false;//是否已经获得了权限
	private boolean isBleOpen = false;//蓝牙是否已经打开

	private DeviceScanner scanner = null;
	private InnerHadler handler = null;

	// Backing list shared with OneChoiceAdapter: one entry per MAC, merged in place by addScan and
	// cleared at the start of every scan.
	private ArrayList<DeviceAdv> allBeaconDevice = new ArrayList<DeviceAdv>();
	private ListView deviceList = null;
	private OneChoiceAdapter oneChoiceAdapter = null;
	SwipeRefreshLayout refreshLayout = null;
	private View progressBar = null;
	private TextView countTv = null;
	private Button scanBtn = null;

	// Set by startTask and stopTask and also flipped by the scan button; onStop and row clicks
	// read it to decide whether a stop is needed.
	boolean isScanning = false;
	final Runnable startTask = new Runnable() {
		@Override
		public void run() {
			// The flag is set before startScan, so the menu refresh and the start message both see
			// a running scan.
			isScanning = true;
			scanner.startScan(scanCalback);
			invalidateOptionsMenu();
			handler.sendEmptyMessage(MSG_START_SCAN);
		}
	};
	final Runnable stopTask = new Runnable() {
		@Override
		public void run() {
			scanner.stopScan();
			isScanning = false;
			invalidateOptionsMenu();
			handler.sendEmptyMessage(MSG_STOP_SCAN);
		}
	};
	// Each result is moved onto the UI thread before the list and adapter are touched; a null
	// result becomes a fresh DeviceAdv.newInstance() entry passed to addScan.
	final DeviceScanner.DeviceScanCalback scanCalback = new DeviceScanner.DeviceScanCalback() {

		@Override
		public void onDeviceScan(final DeviceAdv beaconDevice) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (beaconDevice == null) {
						DeviceAdv item = DeviceAdv.newInstance();
						addScan(item);
					} else {
						addScan(beaconDevice);
					}
					// Message 0 matches no case in InnerHadler, so it only reaches the base
					// handleMessage.
					handler.sendEmptyMessage(0);
				}
			});
		}

	};

	//================= views of layout ============
	private TextView otaTv;

	private TextView batchTv;
	// Popup menu built in initActionBar; its items and the list rows dismiss it before doing
	// anything else.
	PopupWindow settingWin = null;
	private AlertDialog dialog = null;
	// Set once a row opens BeaconInfoUI; while it is true, onResume does not start a scan on its
	// own.
	private boolean hasConnRequest = false;

	private static final int REQUEST_ENABLE_BT = 111;


//=========================================================================================

	/**
	 * activity的生命周期开始
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features can't be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ui_scan);
		deviceList = (ListView) findViewById(R.id.deviceList);
		// The handler has to exist before onResume, which may start a scan that posts to it.
		handler = new InnerHadler(this);
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
		refreshLayout.setOnRefreshListener(this);
		initActionBar();
		// initBle only connects the adapter to allBeaconDevice; scanning starts in onResume.
		initBle();
	}

	//初始化导航栏
	@SuppressLint("InflateParams")
	private void initActionBar() {
		findViewById(R.id.bar_more).setOnClickListener(this);
		scanBtn = (Button) findViewById(R.id.bar_scan);
		scanBtn.setOnClickListener(this);
		progressBar = findViewById(R.id.bar_bar);
		countTv = (TextView) findViewById(R.id.bar_count);

		View v = getLayoutInflater().inflate(R.layout.item_setting_layout, null);
		batchTv = (TextView) v.findViewById(R.id.action_batchupdate);
		batchTv.setOnClickListener(this);
		otaTv = (TextView) v.findViewById(R.id.action_uploadVersion);
		otaTv.setOnClickListener(this);
		v.findViewById(R.id.action_indexpage).setOnClickListener(this);
		v.findViewById(R.id.action_aboutpage).setOnClickListener(this);
		v.findViewById(R.id.action_helppage).setOnClickListener(this);

		// The popup is 200 dp wide; the empty BitmapDrawable background together with
		// outside-touchable lets a tap outside close it.
		settingWin = new PopupWindow(v, dip2px(this, 200), ViewGroup.LayoutParams.WRAP_CONTENT);
		settingWin.setTouchable(true);
		settingWin.setFocusable(true);
		settingWin.setBackgroundDrawable(new BitmapDrawable());
		settingWin.setOutsideTouchable(true);
	}

	private void initBle() {
		scanner = DeviceScanner.getInstance();
		oneChoiceAdapter = new OneChoiceAdapter(allBeaconDevice);
		deviceList.setAdapter(oneChoiceAdapter);
	}

	@Override
	public void onRefresh() {
		refreshLayout.setRefreshing(true);
		// Drops any pending stopTask from an earlier scan so it can't end the new one early.
		handler.removeCallbacksAndMessages(null);
		startOnceScan();
	}

	public void startOnceScan() {
		// Clearing first means each scan lists only the devices heard during it.
		allBeaconDevice.clear();
		oneChoiceAdapter.notifyDataSetChanged();
		handler.post(startTask);
		// The stop is delayed 30 * 1000 ms, so a scan lasts 30 seconds unless stopped sooner.
		handler.postDelayed(stopTask, 30 * 1000);
	}

	// Merges an advertisement into allBeaconDevice by MAC: a new MAC is appended, a known one is
	// updated in place. advtotalValue is a bitmask of the frame types seen, and each type's data
	// is copied only while its bit is clear. Example: an entry with only bit 0x0001 set receives a
	// URL frame; bit 0x0002 is clear, so the URL mode value is ORed in and urlData is copied, and
	// a later URL frame leaves urlData unchanged.
	public synchronized void addScan(DeviceAdv beaconDevice) {
		if (beaconDevice == null) {
			return;
		}
		// Lookup is a linear pass by MAC, so its cost grows with the list size.
		int index = getIndex(allBeaconDevice, beaconDevice.mac);
		if (index == -1) {
			allBeaconDevice.add(beaconDevice);
			oneChoiceAdapter.notifyDataSetChanged();
		} else {
			DeviceAdv tmpItem = allBeaconDevice.get(index);
			int totalValue = tmpItem.advtotalValue;
			//是IBeacon
			if (((totalValue & 0x0001) == 0x00) && (beaconDevice.advMode == AdvMode.IBEACON)) {
				totalValue = totalValue | AdvMode.IBEACON.getValue();
				tmpItem.major = beaconDevice.major;
				tmpItem.minor = beaconDevice.minor;
				tmpItem.uuid = beaconDevice.uuid;
			}
			//是Eddystone URL
			if (((totalValue & 0x0002) == 0X00) && (beaconDevice.advMode == AdvMode.URL)) {
				totalValue = totalValue | AdvMode.URL.getValue();
				tmpItem.urlData = beaconDevice.urlData;
			}
			//是Eddystone UID 
			if (((totalValue & 0X0004) == 0X00) && (beaconDevice.advMode == AdvMode.UID)) {
				totalValue = totalValue | AdvMode.UID.getValue();
				tmpItem.uiData = beaconDevice.uiData;
			}
			tmpItem.advtotalValue = totalValue;

			// RSSI is always replaced. Name, battery and temperature are filled only while the
			// stored value is empty or zero, so the first real reading sticks; humidity is copied
			// together with temperature.
			tmpItem.rssi = beaconDevice.rssi;
			if (tmpItem.beaconName.equals("") && !beaconDevice.beaconName.equals("")) {
				tmpItem.beaconName = beaconDevice.beaconName;
			}
			if (tmpItem.battery == 0 && beaconDevice.battery != 0) {
				tmpItem.battery = beaconDevice.battery;
			}
			if (tmpItem.temperature == 0 && beaconDevice.temperature != 0) {
				tmpItem.temperature = beaconDevice.temperature;
				tmpItem.humidity = beaconDevice.humidity;
			}
			// tmpItem is the list's own object, so set() stores the same reference; the notify
			// redraws the row.
			allBeaconDevice.set(index, tmpItem);
			oneChoiceAdapter.notifyDataSetChanged();
		}
	}

	// Redraws one visible row without a full adapter refresh by converting the list position to a
	// child index: with first visible position 5, index 7 maps to child 2. Rows above the screen
	// give a negative index and rows below give a null child, and both are skipped.
	public void updateItem(int index) {
		int startIn = deviceList.getFirstVisiblePosition();
		int realIndex = index - startIn;
		if (realIndex >= 0) {
			View item = deviceList.getChildAt(realIndex);
			if (item == null) {
				return;
			}
			Tag tag = (Tag) item.getTag();
			DeviceAdv beaconDevice = allBeaconDevice.get(index);
			setData(tag, beaconDevice);
		}
	}

	// All sections are hidden first because row views are recycled; without this, a row could keep
	// the iBeacon or Eddystone fields of the device it showed before.
	private void setData(Tag tag, DeviceAdv beaconDevice) {
		tag.name.setText(String.format(getString(R.string.for_name), beaconDevice.beaconName));
		tag.address.setText(String.format(getString(R.string.for_mac), beaconDevice.mac));
		tag.rssi.setText(String.format(getString(R.string.for_rssi), beaconDevice.rssi + ""));
		int totalValue = beaconDevice.advtotalValue;
		tag.iBeaconLayout.setVisibility(View.GONE);
		tag.EddystoneLayout.setVisibility(View.GONE);
		tag.uid.setVisibility(View.GONE);
		tag.url.setVisibility(View.GONE);
		// Each bit of advtotalValue shows its own section: 0x0001 iBeacon, 0x0002 URL and 0x0004
		// UID, with URL and UID sharing the Eddystone layout.
		if ((totalValue & 0x0001) == 0x0001) {
			tag.iBeaconLayout.setVisibility(View.VISIBLE);
			tag.uuid.setText("UUID:" + beaconDevice.uuid);
			tag.major.setText(String.format(getString(R.string.for_major), beaconDevice.major + ""));
			tag.minjor.setText(String.format(getString(R.string.for_minor), beaconDevice.minor + ""));
		}
		if ((totalValue & 0X0002) == 0X0002) {
			tag.EddystoneLayout.setVisibility(View.VISIBLE);
			tag.url.setVisibility(View.VISIBLE);
			tag.url.setText("URL:" + beaconDevice.urlData.getUrlString());

		}
		if ((totalValue & 0X0004) == 0X0004) {
			tag.EddystoneLayout.setVisibility(View.VISIBLE);
			tag.uid.setVisibility(View.VISIBLE);
			tag.uid.setText("UID:" + beaconDevice.uiData.getNameSpace() + "-" + beaconDevice.uiData.getInstance());
		}

		tag.power.setText(String.format(getString(R.string.for_send_power), (int) beaconDevice.txPower + ""));

		// A zero battery, temperature or humidity is shown as a dash, matching addScan, which
		// treats zero as not yet read.
		tag.battery.setText(String.format(getString(R.string.for_battery),
				(beaconDevice.battery == 0 ? "—" : beaconDevice.battery + "%")));
		tag.temperature.setText(String.format(getString(R.string.for_temperature),
				(beaconDevice.temperature == 0 ? "—" : beaconDevice.temperature + "°C")));
		tag.humidity.setText(String.format(getString(R.string.for_humidity),
				(beaconDevice.humidity == 0 ? "—" : beaconDevice.humidity + "%")));
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Scanning stops whenever the activity is no longer visible. A scan already stopped is left
		// alone: the shared scanner may be serving the next screen by then. The pending stop of this
		// scan is dropped so that it cannot end the scan onResume starts.
		if (isScanning) {
			handler.removeCallbacksAndMessages(null);
			handler.post(stopTask);
		}
	}


	//===== setting ====

	@SuppressLint("RtlHardcoded")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.bar_more:
				if (settingWin.isShowing()) {
					settingWin.dismiss();
				} else {
					settingWin.showAsDropDown(v, 0, dip2px(ScanUI.this, 5), Gravity.RIGHT);
				}
				break;
			case R.id.bar_scan:
				// isCanScanDevice also opens the prompt for the missing permission, Bluetooth or
				// location, so a blocked tap leads the user to it.
				if (!isCanScanDevice()) {
					return;
				}
				if (isScanning) {
					// Stopping clears every pending message, including the scheduled 30-second
					// stop, before posting stopTask.
					scanBtn.setText(R.string.refresh);
					handler.removeCallbacksAndMessages(null);
					handler.post(stopTask);
				} else {
					scanBtn.setText(R.string.stop);
					startOnceScan();
				}
				// The flag changes at once so the tap's state is visible immediately; the posted
				// tasks set the same value again when they run.
				isScanning = !isScanning;
				break;
			case R.id.action_indexpage:
				settingWin.dismiss();
				// Without a browser, startActivity throws ActivityNotFoundException, and a dialog
				// reports this instead.
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("http://www.vendor.example"));
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					new AboutDialog(ScanUI.this, getString(R.string.no_browser)).show();
				}
				break;
			case R.id.action_aboutpage:
				settingWin.dismiss();
				new AboutDialog(ScanUI.this).show();
				break;
			case R.id.action_helppage:
				settingWin.dismiss();
				startActivity(new Intent(ScanUI.this, HelpActivity.class));
				break;
			case R.id.action_batchupdate:
				settingWin.dismiss();
				// The two batch entries open MulliChoiceUI with different batch_type extras: 11
				// here and 22 for the version upload entry.
				startActivity(new Intent(ScanUI.this, MulliChoiceUI.class)
						.putExtra("batch_type", 11));
				// Scanning is stopped before the multi-choice screen takes over, and the pending stop of
				// this scan is dropped so that it cannot end that screen's scan.
				handler.removeCallbacksAndMessages(null);
				handler.post(stopTask);
				break;
			case R.id.action_uploadVersion:
				settingWin.dismiss();
				startActivity(new Intent(ScanUI.this, MulliChoiceUI.class)
						.putExtra("batch_type", 22));
				// Same stop sequence as the batch entry above, for the same reason.
				handler.removeCallbacksAndMessages(null);
				handler.post(stopTask);
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// Exit needs confirmation; the dialog can't be cancelled by back or an outside tap, so
		// only its buttons close it.
		dialog = new AlertDialog.Builder(this).setTitle(R.string.app_name)
				.setMessage(R.string.sure_exit).setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						finish();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
	}
//====  Settings end ====

	public static int dip2px(Context ctx, float dpValue) {
		final float scale = ctx.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	// Returns the first index whose MAC equals mac, or -1; equals is called on the stored entry's
	// mac, so stored entries need a non-null mac.
	public int getIndex(ArrayList<DeviceAdv> datas, String mac) {
		int count = datas.size();
		for (int i = 0; i < count; i++) {
			if (datas.get(i).mac.equals(mac)) {
				return i;
			}
		}
		return -1;
	}

	/*======================第一步:请求权限=======================================*/
	/*==========================请求定位权限=======================================*/
	private void requestLocationPermission() {
		// Fine location and external storage are requested together; the "again" texts are kept
		// for the recheck in onPermissionsDenied, which only runs when the again message is
		// non-empty.
		RequestPermissionInfo permissionInfo = new RequestPermissionInfo();
		permissionInfo.setPermissionArr(new String[]{
				android.Manifest.permission.ACCESS_FINE_LOCATION,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE});
		permissionInfo.setPermissionMessage($str(R.string.permission_location_message));
		permissionInfo.setPermissionCancelText(getString(android.R.string.cancel));
		permissionInfo.setPermissionSureText(getString(android.R.string.ok));

		permissionInfo.setAgainPermissionTitle($str(R.string.permission_agin_title));
		permissionInfo.setAgainPermissionMessage($str(R.string.permission_location_agin_message));
		permissionInfo.setAgainPermissionSureText(getString(android.R.string.ok));
		permissionInfo.setAgainPermissionCancelText(getString(android.R.string.cancel));
		requestPermission(permissionInfo);
	}

	protected String $str(int resId) {
		return getString(resId);
	}

	/*======================第二步:发现没有权限===========================================*/
	@Override
	protected void onResume() {
		super.onResume();
		isOpenLocation = PhoneFunctionUtil.isLocationModeOpenWith23(this);

		// Every return to the screen rechecks the requirements and, if they are met, starts a
		// fresh 30-second scan; otherwise the prompt for the first missing requirement appears and
		// the count shows 0.
		if (isCanScanDevice()) {
			// After a row has opened BeaconInfoUI, returning here does not rescan.
			if (hasConnRequest) {
				return;
			}
			progressBar.setVisibility(View.VISIBLE);
			countTv.setVisibility(View.GONE);
			startOnceScan();
		} else {
			progressBar.setVisibility(View.GONE);
			countTv.setVisibility(View.VISIBLE);
			countTv.setText("0");
		}
	}

	// Refreshes the location and Bluetooth state, prompts for the first missing requirement, and
	// returns true only when permission, Bluetooth and location are all available.
	public boolean isCanScanDevice() {
		isOpenLocation = PhoneFunctionUtil.isLocationModeOpenWith23(this);
		isBleOpen = MyBluetooth.getAdapter().isEnabled();
		verifyCanScanDevice();
		return isGetPermission && isOpenLocation && isBleOpen;
	}

	// Checks run in a fixed order and stop at the first failure, so the user sees one prompt at a
	// time: permission, then Bluetooth, then location.
	private void verifyCanScanDevice() {
		if (!isGetPermission) {
			requestLocationPermission();
			return;
		}
		if (!isBleOpen) {
			jump2OpenBleSetting();
			return;
		}
		if (!isOpenLocation) {
			dialogForLocation();
			return;
		}
	}

	//========以下是三方类库的调用=================
	private YCPermissionRequester ycPermissionRequester = null;

/*=======================================================================================*/

	/*=======================第三步:处理权限请求的情况==============================================*/
	/**
	 * 开始请求权限
	 * RequestPermissionInfo  权限请求的一些参数
	 */
	public void requestPermission(RequestPermissionInfo permissionInfo) {

		// A null info falls back to a default RequestPermissionInfo.
		if (null == permissionInfo) {
			permissionInfo = new RequestPermissionInfo();
		}
		// The requester is built once, so only the info from the first call is ever used; later
		// calls reuse it.
		if (null == ycPermissionRequester) {
			ycPermissionRequester = new YCPermissionRequester(permissionInfo);
		}
		LogUtil.e("debug请求权限=====>" + permissionInfo);
		ycPermissionRequester.requestPermission(this, this);
	}

	//请求权限回调
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The platform result is passed to the requester, which reports back through the
		// PermissionCallback methods below.
		ycPermissionRequester.onRequestPermissionsResult(this, requestCode, permissions, grantResults, this);
	}

	// 获取了所有权限
	@Override
	public void onGetAllPermission() {
		// Once granted, the flag stays true for the life of the activity, and the Bluetooth and
		// location checks continue at once.
		isGetPermission = true;

		LogUtil.e("所有权限得到");
		verifyCanScanDevice();
	}

	//拒绝权限处理
	@Override
	public void onPermissionsDenied(int requestCode, List<String> denyedList) {

		LogUtil.e("部分权限拒绝" + new Gson().toJson(denyedList));
		RequestPermissionInfo permissionInfo = ycPermissionRequester.getPermissionInfo();
		// The never-ask-again check runs only when the stored info carries a non-empty again
		// message.
		if (null != permissionInfo && !TextUtils.isEmpty(permissionInfo.getAgainPermissionMessage())) {
			ycPermissionRequester.checkDeniedPermissionsNeverAskAgain(ScanUI.this, denyedList);
		}
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> grantedList) {

	}

	/*==========================第四步:请求额外开启权限========================================*/
	/*==========================开启定位权限========================================*/
	private void dialogForLocation() {
		// The positive button opens location settings through PhoneFunctionUtil; the dialog can't
		// be dismissed by back or an outside tap.
		AlertDialog mAlertDialog = new AlertDialog.Builder(this).setTitle(R.string.scan_need_location_open_title)
				.setMessage(R.string.scan_need_location_open_message)
				.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						PhoneFunctionUtil.jump2LocationSetting(ScanUI.this);
					}
				}).setNegativeButton(R.string.cancel, null).create();
		mAlertDialog.setCanceledOnTouchOutside(false);
		mAlertDialog.setCancelable(false);
		mAlertDialog.show();
	}

	/*==========================开启蓝牙权限========================================*/
	private void jump2OpenBleSetting() {
		// Asks the system to turn Bluetooth on; the new state is read on the next isCanScanDevice
		// call, such as the one in onResume.
		startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
	}
/*=======================================================================================*/

	static final class InnerHadler extends Handler {
		/**
		 * A weak reference lets the activity be collected while messages are still queued;
		 * handleMessage drops them once it is gone.
		 */
		WeakReference<ScanUI> reference = null;

		public InnerHadler(ScanUI activity) {
			reference = new WeakReference<ScanUI>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			ScanUI activity = reference.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
				case MSG_START_SCAN:
					activity.countTv.setVisibility(View.GONE);
					activity.progressBar.setVisibility(View.VISIBLE);
					activity.scanBtn.setText(R.string.stop);
					break;
				case MSG_STOP_SCAN:
					activity.refreshLayout.setRefreshing(false);
					activity.progressBar.setVisibility(View.GONE);
					activity.countTv.setVisibility(View.VISIBLE);
					// The count shown is the number of distinct MACs heard during this scan.
					activity.countTv.setText("" + activity.allBeaconDevice.size());
					activity.scanBtn.setText(R.string.refresh);
					break;
			}
		}
	}

	// Renders allBeaconDevice rows through setData and opens BeaconInfoUI for a tapped row.
	final class OneChoiceAdapter extends NPArrayAdapter<DeviceAdv> {
		public OneChoiceAdapter(ArrayList<DeviceAdv> datas) {
			super(datas);
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final DeviceAdv beacon = mData().get(position);
			Tag tag = null;
			// Rows are reused: a new view gets a Tag holder, and a reused view returns the holder
			// stored on it.
			if (convertView == null) {
				convertView = LayoutInflater.from(ScanUI.this).inflate(R.layout.list_item_beacondevice_info, null);
				tag = new Tag(convertView);
			} else {
				tag = (Tag) convertView.getTag();
			}
			setData(tag, beacon);
			// The listener is replaced on each bind so that the captured beacon matches the row's
			// current position.
			tag.itemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A tap while the popup is open only closes the popup.
					if (settingWin.isShowing()) {
						settingWin.dismiss();
						return;
					}
					if (isScanning) {
						handler.post(stopTask);
						handler.removeCallbacksAndMessages(null);
					}
					// Marks that a detail screen was opened, so onResume skips the automatic scan
					// when the user comes back.
					hasConnRequest = true;
					Intent intent = new Intent(ScanUI.this, BeaconInfoUI.class);
					// The whole DeviceAdv is sent as an extra, so it has to be Serializable or
					// Parcelable for putExtra to accept it.
					intent.putExtra("beaconDevice", beacon);
					startActivity(intent);
				}
			});
			return convertView;
		}
	}

	// View holder for one row; the constructor stores itself on the view with setTag, and getView
	// and updateItem read it back.
	static class Tag {
		View itemView;
		View iBeaconLayout;
		View EddystoneLayout;
		TextView name;
		TextView address;
		TextView uuid;
		TextView major;
		TextView minjor;
		TextView uid;
		TextView url;
		TextView power;
		TextView rssi;
		TextView battery, temperature, humidity;
		Switch arrayIconCheckBox;

		public Tag(View v) {
			itemView = v;
			iBeaconLayout = v.findViewById(R.id.layoutIBeacon);
			EddystoneLayout = v.findViewById(R.id.layoutEddystone);
			name = (TextView) v.findViewById(R.id.name);
			address = (TextView) v.findViewById(R.id.address);
			uuid = (TextView) v.findViewById(R.id.uuid);
			major = (TextView) v.findViewById(R.id.major);
			minjor = (TextView) v.findViewById(R.id.minjor);
			uid = (TextView) v.findViewById(R.id.uid);
			url = (TextView) v.findViewById(R.id.url);
			power = (TextView) v.findViewById(R.id.txPower);
			rssi = (TextView) v.findViewById(R.id.rssi);
			battery = (TextView) v.findViewById(R.id.battery);
			temperature = (TextView) v.findViewById(R.id.temperature);
			humidity = (TextView) v.findViewById(R.id.humidity);
			v.setTag(this);
		}
	}
}
