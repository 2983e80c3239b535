/*
 * Wraps the default Bluetooth adapter in a single shared instance that starts and stops Bluetooth
 * LE scans and forwards results to one listener. getInstance must be called first: it stores the
 * listener and turns the adapter on if it is off. Every scan uses the same callback object, which
 * passes named devices on to whichever listener was stored last.
 */
package com.meldavel.ibeaconconfig.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.UUID;

/**
 * Bluetooth LE 工具类封装
 *
 */
public class MyBluetooth{

	/**
	 * Static, so each getInstance call replaces the receiver of all scan results, including those
	 * from a scan already running.
	 */
	private static OnDeviceScanedListener mListener;
	private static MyBluetooth mBluetooth = new MyBluetooth();
	private static BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

	private MyBluetooth() {
	}

	public static MyBluetooth getInstance(OnDeviceScanedListener listener) {
		if (listener == null)
			throw new NullPointerException("OnDeviceScanedListener can't be null");

		MyBluetooth.mListener = listener;

		// 开启蓝牙
		if (!bluetoothAdapter.isEnabled())
			bluetoothAdapter.enable();
		System.out.println("蓝牙适配器=====" + bluetoothAdapter);
		return mBluetooth;
	}
	
	public static BluetoothAdapter getAdapter(){
		return bluetoothAdapter;
	}

	public void startScan() {
		// stopScan can cancel this scan only because it passes the same callback object.
		bluetoothAdapter.startLeScan(callback);
	}

	/**
	 * Limits results to devices advertising the given service UUIDs.
	 */
	public void startScan(UUID[] serviceUuids) {
		bluetoothAdapter.startLeScan(serviceUuids,callback);
	}

	public void stopScan() {
		bluetoothAdapter.stopLeScan(callback);
	}


	public static boolean isSupportB4(Context mContext) {
		return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	BluetoothAdapter.LeScanCallback callback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice bluetoothDevice, int i, byte[] bytes) {
			try {
				// Devices whose getName() is null are dropped, and any exception from the listener
				// is caught and only printed, so the scan keeps going.
				if(bluetoothDevice.getName()!=null)
				mListener.onLeScan(bluetoothDevice, i, bytes);
			}catch (Exception e){
				System.out.println("++++++");
			}
		}
	};

	/** 回调接口 */
	public interface OnDeviceScanedListener {
		void onLeScan(BluetoothDevice bluetoothDevice, int i, byte[] bytes);
	}
}
