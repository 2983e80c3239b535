package com.ixmedex.sdk.ibeacon.data.callback;

import java.util.ArrayList;

/**
 * 固件升级的回调; onCurrentProgress and onTotalProgress have empty defaults.
 */
public abstract class OTACallback {
	/**
	 * 当前设备的进度
	 * 
	 * @param percent
	 *            进度百分比
	 * @param code
	 *            1:连接中 4:升级中
	 * @param mac
	 *            设备的mac地址
	 */
	public void onCurrentProgress(String percent, int code, String mac) {
	}

	/**
	 * 总进度
	 */
	public void onTotalProgress(int currentIndex, int deviceCount) {
	}

	/**
	 * 升级结束的回调,各结果的mac地址列表
	 */
	public abstract void onOTAResult(ArrayList<ArrayList<String>> results);
}
