/*
 * Handles one beacon connection for reading, writing and password changes. conn scans for the
 * given MAC; on a match it stops scanning and connects through a new SingleImpl that reports to
 * the SingleBeaconCallback. A 30-second timer reports 0x07 if no match comes first. updataPassword
 * and updateBeaconData need that SingleImpl to exist and not be disconnected, and report 10
 * otherwise. forgetPassword closes the connection and runs a separate ResetPWImpl with its own
 * callback.
 */
package com.ixmedex.sdk.ibeacon.data.helper;

import android.content.Context;
import android.os.Handler;

import com.ixmedex.sdk.ibeacon.adv.impl.DeviceScanner;
import com.ixmedex.sdk.ibeacon.data.BeaconData;
import com.ixmedex.sdk.ibeacon.data.ConnState;
import com.ixmedex.sdk.ibeacon.data.DeviceAdv;
import com.ixmedex.sdk.ibeacon.data.callback.PWResetCallback;
import com.ixmedex.sdk.ibeacon.data.callback.SingleBeaconCallback;
import com.ixmedex.sdk.ibeacon.data.impl.ResetPWImpl;
import com.ixmedex.sdk.ibeacon.data.impl.SingleImpl;
import com.ixmedex.sdk.ibeacon.exception.BeaconDataFormatException;
import com.ixmedex.sdk.ibeacon.util.Logger;

/**
 * 提供单设备相关操作<br>
 * <ul>
 * <b>功能:</b>
 * <li>1.设备连接</li>
 * <li>2.设备数据读取</li>
 * <li>3.设备数据写入</li>
 * <li>4.密码重置</li>
 * <li>5.密码修改</li>
 * </ul>
 * */
public class SingleHelper {

	/**
	 * Created only when conn finds the device. Until then it is null, which the update methods
	 * treat as not connected.
	 */
	private SingleImpl implUtil = null;
	/**
	 * Holds the latest reset task so cancelTask can stop it.
	 */
	private ResetPWImpl pwUtil = null;
	SingleBeaconCallback callback = null;

	public SingleHelper(SingleBeaconCallback callback) {
		this.callback = callback;
	}

	/**
	 * 连接设备
	 * 
	 * @param address
	 *            对应设备mac地址
	 * @param context
	 *            上下文
	 * @param password
	 *            设备连接密码(此密码是修改密码后的密码)
	 * @throws BeaconDataFormatException
	 *             连接密码格式错误时抛出此异常
	 * */
	public void conn(final String address, final Context context,
			final String password) throws BeaconDataFormatException {
		// The password is checked before scanning, so a bad one throws and no scan or timer is
		// started.
		checPassword(password);
		// Created on the calling thread, so conn must run on a thread with a Looper. The match and
		// the timeout each use it to cancel the other path.
		final Handler handler = new Handler();
		DeviceScanner.getInstance().startScan(new DeviceScanner.DeviceScanCalback() {
			@Override
			public void onDeviceScan(DeviceAdv device) {
				// MACs are compared with String.equals, so the address must match the scanner's
				// text exactly, including letter case.
				if (device.mac.equals(address)) {
					DeviceScanner.getInstance().stopScan();
					implUtil = new SingleImpl(callback);
					implUtil.connPassword = password;
					implUtil.conn(address, context);
					// Removing all pending messages cancels the 30-second timeout, so no 0x07
					// follows a match.
					handler.removeCallbacksAndMessages(null);
				}
			}
		});
		// If no advertisement matches within 30000 ms, scanning stops and 0x07 goes to
		// onConnectResult.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				DeviceScanner.getInstance().stopScan();
				callback.onConnectResult(0x07);
				handler.removeCallbacksAndMessages(null);
			}
		}, 30000);
	}

	private void checPassword(String password)
			throws BeaconDataFormatException {
		// The password must be exactly six ASCII letters or digits: "abc123" passes, while "abc12"
		// and "abc-12" fail.
		if (!password.matches("[0-9a-zA-Z]{6}")) {
			throw new BeaconDataFormatException(
					"the length of password mush be 6 ");
		}
	}

	/**
	 * 修改设备连接密码<br>
	 * <b>注意:</b><br>
	 * 此方法并不会同时更新beacon data,如要更新请使用
	 * {@link #updateBeaconData(BeaconData)}
	 * 
	 * @param password
	 *            新密码
	 * @throws BeaconDataFormatException
	 *             密码格式错误时抛出此异常
	 * */
	public void updataPassword(String password)
			throws BeaconDataFormatException {
		checPassword(password);
		// The password check runs first, so a bad password throws even with no connection. With no
		// usable connection, 10 is reported and nothing is written.
		if (implUtil == null || implUtil.connState() == ConnState.DISCONNECTED) {
			callback.onDataUpdateResult(10);
		} else {
			implUtil.updataPassword(password);
		}

	}

	/**
	 * 设备连接密码重置
	 * 
	 * @param address
	 *            对应设备mac地址
	 * @param context
	 *            上下文
	 * @param password
	 *            新密码
	 * @throws BeaconDataFormatException
	 *             密码格式错误时抛出此异常
	 * */
	public void forgetPassword(final String address, final Context context,
			final String password, final PWResetCallback callback)
			throws BeaconDataFormatException {
		checPassword(password);
		// An open session is closed before the reset. implUtil itself is kept, so disConn and
		// readData still act on it afterwards.
		if (implUtil != null) {
			implUtil.disconn();
		}
		// Each reset gets its own ResetPWImpl, so its results go to the PWResetCallback given here.
		pwUtil = new ResetPWImpl(callback);
		pwUtil.resetPassword(address, context, password);
	}

	/**
	 * 修改设备data信息
	 * 
	 * @param data
	 *            设备需要新修改的参数
	 * @throws BeaconDataFormatException
	 *             数据不合法抛出此异常
	 * */
	public void updateBeaconData(BeaconData data)
			throws BeaconDataFormatException {
		// The connection check comes before the field checks, so while disconnected, invalid data
		// is reported as 10 instead of throwing.
		if (implUtil == null || implUtil.connState() == ConnState.DISCONNECTED) {
			callback.onDataUpdateResult(10);
		} else {
			if (!data.getUuid().matches("[0-9a-fA-F]{32}")) {
				throw new BeaconDataFormatException(
						"uuid format error,please check ");
			}
			if (data.getMajor() > 65535 || data.getMajor() < 0) {
				throw new BeaconDataFormatException(
						"major must between 0~65535 ");
			}
			if (data.getMinor() > 65535 || data.getMinor() < 0) {
				throw new BeaconDataFormatException(
						"minor must between 0~65535 ");
			}
			if (data.getMpower() > 0 || data.getMpower() < -80) {
				throw new BeaconDataFormatException("power must between -80~0 ");
			}
			if (data.getAdvTimes() < 100 || data.getAdvTimes() > 10000) {
				throw new BeaconDataFormatException(
						"advTimes must between 100~10000 ");
			}
			if (data.getStopTime().length != 8) {
				throw new BeaconDataFormatException(
						"the length of stopTime array must be 8");
			}
			// stopTime holds four hour/minute pairs: even indices must be 0 to 23 and odd indices
			// 0 to 59.
			if (data.getStopTime()[0] < 0 || data.getStopTime()[0] > 23
					|| data.getStopTime()[1] < 0 || data.getStopTime()[1] > 59
					|| data.getStopTime()[2] < 0 || data.getStopTime()[2] > 23
					|| data.getStopTime()[3] < 0 || data.getStopTime()[3] > 59
					|| data.getStopTime()[4] < 0 || data.getStopTime()[4] > 23
					|| data.getStopTime()[5] < 0 || data.getStopTime()[5] > 59
					|| data.getStopTime()[6] < 0 || data.getStopTime()[6] > 23
					|| data.getStopTime()[7] < 0 || data.getStopTime()[7] > 59) {
				throw new BeaconDataFormatException(
						"the hour or minute forrmat error ");
			}
			if (data.getStopWeekday().length != 7) {
				throw new BeaconDataFormatException(
						"the length of stopWeekday array must be 8");
			}
			// Reached only when every field is in range; SingleImpl was built with the same
			// SingleBeaconCallback that receives connection results.
			implUtil.updateBeaconData(data);
		}

	}

	/**
	 * 停止所有正在进行的任务
	 * */
	public void cancelTask() {// do not need to add conn state judge
		// Disconnects first, then cancels any pending password reset. Each call is skipped if its
		// object was never created.
		disConn();
		if (pwUtil != null)
			pwUtil.cancelTask();
	}

	/**
	 * 断开连接
	 * */
	public void disConn() {
		if (implUtil != null) {
			implUtil.disconn();
		}
	}

	/**
	 * 读取设备data信息
	 * */
	public void readData() {
		// Unlike the update methods, this checks only that a SingleImpl exists, not its connection
		// state, and reports nothing when it is missing.
		if (implUtil != null) {
			Logger.e("debug", "读取数据Beacon");
			implUtil.readData();
		}
	}
}
