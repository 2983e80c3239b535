package com.ixmedex.sdk.ibeacon.data.callback;

import com.ixmedex.sdk.ibeacon.data.BeaconData;

/**
 * 单个设备连接、读取和修改的回调
 */
public abstract class SingleBeaconCallback {
	/**
	 * 连接结果 0:成功 2:未知设备 8:密码错误 其他:失败
	 */
	public abstract void onConnectResult(int code);

	/**
	 * 读取到的设备数据
	 */
	public abstract void onBeaconDataGet(BeaconData beaconData);

	/**
	 * 修改数据的结果 0:成功
	 */
	public abstract void onDataUpdateResult(int code);

	/**
	 * 修改密码的结果 0:成功
	 */
	public abstract void onPasswordUpdataResult(int code);
}
