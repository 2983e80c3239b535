/*
 * Writes one configuration to a list of beacons, one device at a time. startBatchTask stores the
 * inputs, resets the result lists, checks the BeaconData against the major and minor the last
 * device will get, and then calls nextDevice. nextDevice builds a BatchImpl for the current MAC
 * and hands it codeCallback. Each final code from codeCallback files that MAC into a result list
 * and calls nextDevice again, so devices run in list order. When the index passes the end, or code
 * 6 arrives, taskFinish gives all lists to the BatchCallback.
 */
package com.ixmedex.sdk.ibeacon.data.helper;

import android.content.Context;

import com.ixmedex.sdk.ibeacon.data.BeaconData;
import com.ixmedex.sdk.ibeacon.data.callback.BatchCallback;
import com.ixmedex.sdk.ibeacon.data.callback.CodeCallback;
import com.ixmedex.sdk.ibeacon.data.impl.BatchImpl;
import com.ixmedex.sdk.ibeacon.exception.BeaconDataFormatException;
import com.ixmedex.sdk.ibeacon.util.Logger;

import java.util.ArrayList;

/**
 * 批量修改助手,
 * 
 * @see {@link #startBatchTask(String, ArrayList, BeaconData)}
 * */
public final class BatchHelper {

	/**
	 * Gets status from the current BatchImpl. Codes 0 to 4 end the current device and move on to
	 * the next. Codes 5 and -1 only report progress, and unknown codes are ignored.
	 */
	final CodeCallback codeCallback = new CodeCallback() {

		@Override
		public void onGetCode(int code, String mac, String progress) {
			switch (code) {
			// 当前进度
			case 5:
				// Progress text is passed on as given at stage 4. Connecting (-1) is reported as
				// stage 1 with "0.00".
				callback.onCurrentProgress(progress, 4, mac);
				break;
			// 失败
			case 4:
				failure.add(mac);
				nextDevice();
				break;
			// 超时
			case 1:
				timeOut.add(mac);
				nextDevice();
				break;
			// 非本公司设备
			case 2:
				notOur.add(mac);
				nextDevice();
				break;
			// 密码错误
			case 3:
				passError.add(mac);
				nextDevice();
				break;
			// 成功
			case 0:
				success.add(mac);
				nextDevice();
				break;
			// 正在连接
			case -1:
				callback.onCurrentProgress("0.00", 1, mac);
				break;
			// 任务停止,剩余设备视为失败
			case 6:
				// The loop starts at the current index, so the device in progress also counts as
				// failed. With 5 MACs and index 2, entries 2, 3 and 4 go to failure and index ends
				// at 5.
				for (; index < macList.size(); index++) {
					failure.add(macList.get(index));
				}
				taskFinish();
				break;
			default:
				break;
			}
		}
	};
	Context context;
	BatchImpl batchImpl;
	ArrayList<String> success = new ArrayList<String>();
	ArrayList<String> timeOut = new ArrayList<String>();
	ArrayList<String> notOur = new ArrayList<String>();
	ArrayList<String> passError = new ArrayList<String>();
	ArrayList<String> failure = new ArrayList<String>();
	/**
	 * taskFinish fills this with the same list objects, not copies, in the order success, failure,
	 * timeOut, notOur, passError. clear() empties those objects, so lists handed out earlier
	 * become empty when a new batch starts.
	 */
	ArrayList<ArrayList<String>> batchResults = new ArrayList<ArrayList<String>>();
	String conPassword;
	String newPassword;
	ArrayList<String> macList;
	/**
	 * Position in macList of the device being written. It is -1 before the first nextDevice call,
	 * which increments it to 0 before use.
	 */
	int index = -1;
	/**
	 * This is the caller's own BeaconData. nextDevice writes each device's major and minor back
	 * into it, so after a run it holds the last device's values.
	 */
	BeaconData data;
	BatchCallback callback;

	public BatchHelper(Context context, BatchCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	/**
	 * 开始批量修改任务
	 * 
	 * @param conPassword
	 *            连接密码,mac列表内所有设备密码一致
	 * @param macList
	 *            mac地址列表,同一次任务的mac地址列表
	 * @param data
	 *            要修改的数据,修改一个修改多个设备,若有差异,对数据进行自增的参数如下:
	 *            <ul>
	 *            <li>--{@link BeaconData#getMajorIncrement()}</li>
	 *            <li>--{@link BeaconData#getMinorIncrement()}</li>
	 *            </ul>
	 *            请注意通过自增参数计算后的数值,若溢出对应的数值范围会抛出异常.
	 * @throws BeaconDataFormatException
	 *             BeaconData数据不合法抛出此异常
	 * */
	public void startBatchTask(String conPassword, ArrayList<String> macList,
			BeaconData data) throws BeaconDataFormatException {
		startBatchTask(conPassword, macList, data, null);
	}

	/**
	 * 开始批量修改任务
	 * 
	 * @param conPassword
	 *            连接密码,mac列表内所有设备密码一致
	 * @param macList
	 *            mac地址列表,同一次任务的mac地址列表
	 * @param data
	 *            要修改的数据,修改一个修改多个设备,若有差异,对数据进行自增的参数如下:
	 *            <ul>
	 *            <li>--{@link BeaconData#getMajorIncrement()}</li>
	 *            <li>--{@link BeaconData#getMinorIncrement()}</li>
	 *            </ul>
	 *            请注意通过自增参数计算后的数值,若溢出对应的数值范围会抛出异常.
	 * @param newPassword
	 *            修改后的密码,若不需要数据修改后的密码与需要修改的密码一致
	 * @throws BeaconDataFormatException
	 *             BeaconData数据不合法抛出此异常
	 * */
	public void startBatchTask(String conPassword, ArrayList<String> macList,
			BeaconData data, String newPassword)
			throws BeaconDataFormatException {
		this.macList = macList;
		this.conPassword = conPassword;
		this.data = data;
		this.newPassword = newPassword;
		// Index and results are reset before any check, so a call that throws still discards the
		// previous run's results.
		clear();
		if (!data.getUuid().matches("[0-9a-fA-F]{32}")) {
			throw new BeaconDataFormatException(
					"uuid format error,please check ");
		}
		// Checks the value the last device will receive. With major 100, increment 2 and 3 MACs,
		// this is 100 + 2 * 2 = 104. With an empty list the factor is -1.
		int major = data.getMajor() + (macList.size() - 1)
				* data.getMajorIncrement();
		if (major > 65535 || major < 0) {
			throw new BeaconDataFormatException(
					"major must between 0~65535 ");
		}
		int minor = data.getMinor() + (macList.size() - 1)
				* data.getMinorIncrement();
		if (minor > 65535 || minor < 0) {
			throw new BeaconDataFormatException(
					"minor must between 0~65535 ");
		}
		// mpower is a signed byte and must be in -80 to 0.
		byte power = data.getMpower();
		if (power > 0 || power < -80) {
			throw new BeaconDataFormatException("power must between -80~0 ");
		}
		int advTimes = data.getAdvTimes();
		if (advTimes < 0 || advTimes > 10) {
			throw new BeaconDataFormatException("advTimes must between -80~0 ");
		}
		if (data.getStopTime().length != 8) {
			throw new BeaconDataFormatException(
					"the length of stopTime array must be 8");
		}
		byte[] sTime = data.getStopTime();
		// The eight bytes are four hour/minute pairs. Even indices are hours (0 to 23) and odd
		// indices are minutes (0 to 59), so a first pair of 8, 30 passes and 24, 0 fails.
		if (sTime[0] < 0 || sTime[0] > 23 || sTime[1] < 0 || sTime[1] > 59
				|| sTime[2] < 0 || sTime[2] > 23 || sTime[3] < 0
				|| sTime[3] > 59 || sTime[4] < 0 || sTime[4] > 23
				|| sTime[5] < 0 || sTime[5] > 59 || sTime[6] < 0
				|| sTime[6] > 23 || sTime[7] < 0 || sTime[7] > 59) {
			throw new BeaconDataFormatException(
					"the hour or minute forrmat error ");
		}
		// Exactly seven weekday entries are needed, and their values are not checked here.
		if (data.getStopWeekday().length != 7) {
			throw new BeaconDataFormatException(
					"the length of stopWeekday array must be 8");
		}
		// Starts only the first device; later ones are started from codeCallback, so this method
		// returns before the batch ends.
		nextDevice();
	}

	/**
	 * 停止批量修改任务,修改任务停止后,未修改完成的设备全部视为修改失败
	 * */
	public void stopBatchTask() {
		// With no BatchImpl yet, results are reported at once. Otherwise stopping is left to
		// BatchImpl.stop, and the remaining devices count as failures only when code 6 comes back
		// through codeCallback.
		if (batchImpl != null)
			batchImpl.stop();
		else
			taskFinish();
	}

	// 下一设备
	private void nextDevice() {
		// Moves past the finished device. For an empty list, index goes from -1 to 0 and the batch
		// finishes at once with empty results.
		if (++index < macList.size()) {
			// Reports the zero-based index of the device being started, so the first of three is
			// reported as 0 of 3.
			callback.onTotalProgress(index, macList.size());
			// A new BatchImpl is made for each device. All of them share codeCallback and the
			// connection password.
			batchImpl = new BatchImpl(codeCallback, macList.get(index),
					conPassword);
			// data 的值逐台累加,每台设备只增加一次自增量
			data.setMajor(data.getMajor() + (index > 0 ? data.getMajorIncrement() : 0));
			// With minor 10 and increment 1, devices 0, 1 and 2 receive 10, 11 and 12; device 0
			// keeps the starting value.
			data.setMinor(data.getMinor() + (index > 0 ? data.getMinorIncrement() : 0));
			// Starts this device's write; its result comes back through codeCallback, which drives
			// the next step.
			batchImpl.modify(context, data, newPassword);
		} else
			taskFinish();
	}

	private void taskFinish() {
		Logger.i("batch", "batch 完成");
		Logger.i("debug_batch_result",
				"success:" + success.size() + "\ntimeOut:" + timeOut.size()
						+ "\nnotOur:" + notOur.size() + "\npassError:"
						+ passError.size() + "\nfailure:" + failure.size()
						+ "\n");
		// The callback receives the five lists in this fixed order, which differs from the order
		// used in the log line above.
		batchResults.add(success);
		batchResults.add(failure);
		batchResults.add(timeOut);
		batchResults.add(notOur);
		batchResults.add(passError);
		callback.onBatchResult(batchResults);

	}

	/**
	 * Setting index back to -1 makes the next nextDevice call start at the first MAC.
	 */
	private void clear() {
		index = -1;
		success.clear();
		failure.clear();
		timeOut.clear();
		notOur.clear();
		passError.clear();
		batchResults.clear();
	}
}
