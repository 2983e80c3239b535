/*
 * Contract to connect to one device by its MAC address and to disconnect from it.
 */
package com.ixmedex.sdk.ibeacon.data.dao;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

/**
 * 与单个设备建立和断开连接的接口
 */
public interface ConnDao {

	/**
	 * Interface fields are static and final, so every implementation shares this one adapter.
	 */
	BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

	/**
	 * 连接指定mac地址的设备
	 */
	void conn(String mac, Context context);

	/**
	 * 断开连接
	 */
	void disconn();
}
