/*
 * Entry point for firmware updates. Static methods pass firmware listing and downloading on to
 * NetUtil. A single shared instance starts updates over a list of MACs through either
 * NordicOTAHelper or DaOTAHelper. Each start creates a new vendor helper and a new
 * OTAHelperInnerCode, which turns that helper's events into calls on the caller's OTACallback.
 * stopOTATask stops every helper created so far, whichever path started it.
 */
package com.ixmedex.sdk.ibeacon.data.helper;

import android.content.Context;
import android.util.Log;

import com.ixmedex.sdk.ibeacon.data.callback.OTACallback;
import com.ixmedex.sdk.ibeacon.exception.HexDataException;
import com.ixmedex.sdk.ibeacon.ota.dialog.DaOTAHelper;
import com.ixmedex.sdk.ibeacon.ota.nordic.NordicOTAHelper;
import com.ixmedex.sdk.ibeacon.util.net.NetUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * 该工具类提供对多个设备固件升级的接口
 */
public class OTAHelper {

	/**
	 * Status values for OTAHelperInnerCode.onCode; the adapter built in initInnerCallback acts
	 * only on CONNING.
	 */
	public static final byte SUCCESS = 0X00;
	public static final byte FAULIRE = 0X01;
	public static final byte INIFILE = 0X02;
	public static final byte CONNING = 0X03;
	public static final byte BOOTLOADER = 0X04;
	public static final byte TIMEOUT = 0X05;
	public static final byte OTAING = 0X06;

	/**
	 * 接收固件文档信息的监听器
	 */
	public static void listFirmware(NetUtil.OnRequestParameterListener listener) {
		NetUtil.listFirmware(listener);
	}
	
	/**
	 * 根据program的值从网络下载固件文件的接口
	 * @param program
	 */
	public static void downloadFile(String program,NetUtil.onRequestFileListener listener) {
		NetUtil.downloadFirmware(program,listener);
	}
	
	/**
	 * 接收固件文档信息的监听器
	 */
	public static void listAllFirmware(NetUtil.OnRequestAllParameterListener listener) {
		NetUtil.listAllFirmware(listener);
	}
	
	/**
	 * Set by startOTAForNordic and never cleared here, so stopOTATask also reaches a helper from
	 * an earlier run.
	 */
	private NordicOTAHelper nordicOTAHelper;

	private OTAHelper() {
	}

	/**
	 * Created once when the class loads. Every getInstance call returns this object, so all
	 * callers share the fields below.
	 */
	private static OTAHelper otaHelper = new OTAHelper();

	public static OTAHelper getInstance() {
		return otaHelper;
	}

	private DaOTAHelper daHelper = null;
	/**
	 * Replaced on each start. A helper already running keeps the reference it was given, so its
	 * events still go to the OTACallback of its own call.
	 */
	private OTAHelperInnerCode innerCode;

	/**
	 * 固件升级操作(该方法适用于nordic的设备--试用)
	 * 
	 * @param context
	 *            上下文
	 * @param macList
	 *            mac地址列表
	 * @param filepath
	 *            固件文件
	 * @param otaCallback
	 *            监听器
	 * 
	 */
	public void startOTAForNordic(Context context, ArrayList<String> macList,
			File filepath, OTACallback otaCallback) {
		// initInnerCallback must run before startOTA so that the new helper gets an innerCode for
		// this otaCallback.
		nordicOTAHelper = NordicOTAHelper.newOTAHelper();
		initInnerCallback(otaCallback);
		nordicOTAHelper.startOTA(context, macList,filepath,innerCode);
	}

	/**
	 * 固件升级操作
	 * 
	 * @param context
	 *            上下文
	 * @param macList
	 *            mac地址列表
	 * @param password
	 *            密码
	 * @param fileContent
	 *            固件内容
	 * @param otaCallback
	 *            监听器
	 * 
	 */
	public void startOTATask(Context context, ArrayList<String> macList,
			String password, File fileContent, OTACallback otaCallback)
			throws HexDataException {
		daHelper = DaOTAHelper.newOTAHelper();
		initInnerCallback(otaCallback);
		// Unlike the Nordic path, this one takes the connection password and can throw
		// HexDataException.
		daHelper.startOTATask(context, macList, password, fileContent,
				innerCode);
	}

	/**
	 * 停止ota升级任务
	 */
	public void stopOTATask() {
		// The two checks are independent, so if both paths have been started, both are stopped.
		if (daHelper != null) {
			daHelper.stopOTATask();
		}
		if (nordicOTAHelper != null) {
			nordicOTAHelper.stopOTATask();
		}
	}

	
	/**
	 * Receives events from the vendor helpers. onCode and onOTAResult must be implemented; the two
	 * progress methods have empty defaults.
	 */
	public static abstract class OTAHelperInnerCode {
		/**
		 * 对固件信息处理时的回调
		 * 
		 * @param value
		 *            处理结果
		 * @param address
		 *            对应设备的mac地址
		 */
		public abstract void onCode(byte value, String address);

		/**
		 * ota结束的回调
		 * 
		 * @param value
		 *            所有设备成功失败的情况集合
		 */
		public abstract void onOTAResult(ArrayList<ArrayList<String>> value);
		/**
		 * 单个设备ota的回调
		 * @param address 设备的mac地址
		 * @param progress 返回ota的进度
		 */
		public void onCurProgress(String address,int progress) {};
		/**
		 * 多个设备ota的回调
		 */
		public void onTotalProgress(int total,int progress) {};
	}
	
	// OTA升级的结果回调
	private void initInnerCallback(final OTACallback otaCallback) {
		innerCode = new OTAHelperInnerCode() {

			@Override
			public void onCode(byte value, String address) {
				// Only the connecting status is passed on, as progress "0" at stage 1; all other
				// codes are dropped here.
				if (value == CONNING) {
					otaCallback.onCurrentProgress("0", 1, address);
				}
			}

			@Override
			public void onCurProgress(String address, int progress) {
				super.onCurProgress(address, progress);
				Log.e("debug_progress", address+"___progress__"+progress);
				// The integer progress is sent as a string at stage 4, the same stage BatchHelper
				// uses for write progress.
				otaCallback.onCurrentProgress(progress+"", 4, address);
			}

			@Override
			public void onTotalProgress(int total, int progress) {
				super.onTotalProgress(total, progress);
				// The log shows total + 1, but total is passed on unchanged.
				Log.e("debug_progress", (total+1)+"_/_"+progress);
				otaCallback.onTotalProgress(total, progress);
			}

			@Override
			public void onOTAResult(ArrayList<ArrayList<String>> value) {
				// The per-device result lists are passed through as they are.
				otaCallback.onOTAResult(value);
			}
		};
	}
	
}
