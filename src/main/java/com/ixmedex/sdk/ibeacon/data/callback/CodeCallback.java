package com.ixmedex.sdk.ibeacon.data.callback;

/**
 * 单个设备任务的状态回调
 */
public abstract class CodeCallback {
	/**
	 * @param code
	 *            状态码
	 * @param mac
	 *            设备的mac地址
	 * @param msg
	 *            附加信息(如进度)
	 */
	public abstract void onGetCode(int code, String mac, String msg);
}
