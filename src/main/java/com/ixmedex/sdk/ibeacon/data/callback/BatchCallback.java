package com.ixmedex.sdk.ibeacon.data.callback;

import java.util.ArrayList;

/**
 * 批量修改的回调; onCurrentProgress and onTotalProgress have empty defaults.
 */
public abstract class BatchCallback {
	/**
	 * 当前设备的进度
	 * 
	 * @param percent
	 *            进度百分比
	 * @param code
	 *            1:连接中 4:写入中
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
	 * 批量结束的回调: success, timeOut, notOur, passError, failure
	 */
	public abstract void onBatchResult(ArrayList<ArrayList<String>> results);
}
