/*
 * Upgrades firmware on a list of MAC addresses one device at a time and sorts each address into a
 * result list by outcome. startOTATask stores the inputs, builds the shared CodeCallback, resets
 * the lists and index, then loads and checks the hex file into OTAImpl's static fields before
 * nextDevice starts the first device. Each final code from the current OTAImpl adds its address to
 * one list and calls nextDevice, which starts a fresh OTAImpl on the next address. When the
 * addresses run out, taskFinish hands all nine lists to innerCode.onOTAResult.
 */
package com.ixmedex.sdk.ibeacon.ota.dialog;

import android.content.Context;

import com.ixmedex.sdk.ibeacon.data.callback.CodeCallback;
import com.ixmedex.sdk.ibeacon.data.helper.OTAHelper;
import com.ixmedex.sdk.ibeacon.exception.HexDataException;
import com.ixmedex.sdk.ibeacon.util.Logger;
import com.ixmedex.sdk.ibeacon.util.OtaFileUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

// 需要使用ota升级的时候，实例化此类

public final class DaOTAHelper {

	private OTAHelper.OTAHelperInnerCode innerCode;
	private Context context;
	private String password;

	// 输入流
	InputStream dataStream = null;
	/**
	 * Two streams over identical copies of the file bytes, because hexCheck reads one and
	 * installData needs the other from the start.
	 */
	InputStream srcStream = null;

	OtaFileUtil util = new OtaFileUtil();

	// 升级成功的mac
	private ArrayList<String> success;
	// 升级失败的mac
	private ArrayList<String> failure;
	// 连接超时
	private ArrayList<String> timeOut;
	// 不是目标产品的mac
	private ArrayList<String> notOur;
	// 连接返回密码错误
	private ArrayList<String> passEror;
	// 不支持此mac的ota升级
	private ArrayList<String> notSupport;
	// 最新版，不需要升级
	private ArrayList<String> laseVersion;
	// 版本错误
	private ArrayList<String> versionError;
	
	//电池电量低
	private ArrayList<String> lowBattery;

	/**
	 * Filled only by taskFinish, in the order success, failure, timeOut, notOur, notSupport,
	 * passEror, laseVersion, versionError, lowBattery.
	 */
	private ArrayList<ArrayList<String>> otaResult;

	private ArrayList<String> macList;

	private OTAImpl otaImpl;

	public static DaOTAHelper newOTAHelper() {
		return new DaOTAHelper();
	}

	private DaOTAHelper() {
		success = new ArrayList<String>();
		failure = new ArrayList<String>();
		timeOut = new ArrayList<String>();
		notOur = new ArrayList<String>();
		notSupport = new ArrayList<String>();
		passEror = new ArrayList<String>();
		laseVersion = new ArrayList<String>();
		versionError = new ArrayList<String>();
		lowBattery = new ArrayList<String>();;
		otaResult = new ArrayList<ArrayList<String>>();
		// clear() sets this back to -1 before the first nextDevice, so the first ++index lands on
		// 0.
		index = 0;
	}

	// 开始执行升级任务
	public void startOTATask(Context context, ArrayList<String> macList, String password, File file, OTAHelper.OTAHelperInnerCode code) throws HexDataException {
		this.macList = macList;
		this.context = context;
		this.password = password;

		// The callback must exist before loadData2Mermary reaches nextDevice, which passes it to
		// each new OTAImpl.
		init();
		this.innerCode = code;

		clear();

		// Throws HexDataException to the caller before any device is started if the file can't be
		// read or checked.
		loadData2Mermary(file);
	}

	private CodeCallback codeCallback;

	private void init() {
		codeCallback = new CodeCallback() {
			@Override
			public void onGetCode(int flag, String mac, String percentage) {
				// Codes 0-4, 7-9 and 11 end the current device: its address, taken from otaImpl
				// rather than the mac argument, goes into one list and the next device starts.
				// Codes 5, 10 and -1 only report progress or connecting, and 6 ends the whole
				// task.
				switch (flag) {
				case 0:
					// ota升级完成
					success.add(otaImpl.getMac());
					nextDevice();
					break;
				case 4:
					// 升级失败
					failure.add(otaImpl.getMac());
					nextDevice();
					break;
				case 1:
					// 链接超时
					timeOut.add(otaImpl.getMac());
					nextDevice();
					break;
				case 2:
					// 不是我们的目标产品
					notOur.add(otaImpl.getMac());
					nextDevice();
					break;
				case 3:
					// 连接返回密码错误
					passEror.add(otaImpl.getMac());
					nextDevice();
					break;
				case 5:
					// ota升级进度
					innerCode.onCurProgress(mac, Float.valueOf(percentage).intValue());
					break;
				case -1:
					// 连接中
					innerCode.onCode(OTAHelper.CONNING, mac);
					break;
				case 6:
					// 任务中止，剩余的mac全部记为失败
					for (; index < DaOTAHelper.this.macList.size(); index++) {
						failure.add(DaOTAHelper.this.macList.get(index));
					}
					taskFinish();
					break;
				case 7:
					notSupport.add(otaImpl.getMac());
					nextDevice();
					break;
				case 8:
					laseVersion.add(otaImpl.getMac());
					nextDevice();
					break;
				case 9:
					versionError.add(otaImpl.getMac());
					nextDevice();
					break;
				case 10:
					innerCode.onCurProgress(mac, 0);
					break;
				case 11:
					lowBattery.add(otaImpl.getMac());
					nextDevice();
					break;
				}
			}
		};
	}

	/**
	 * With a device running, stop() ends in code 6 through its connection callback; before any
	 * device has started, the results are delivered directly.
	 */
	public void stopOTATask() {
		if (otaImpl != null) {
			otaImpl.stop();
		} else {
			taskFinish();
		}
	}

	private void nextDevice() {
		// From -1 the first call starts address 0; with an empty list the first call goes straight
		// to taskFinish with all lists empty.
		if (++index < macList.size()) {
			// Reports the zero-based position of the device about to start, e.g. (0, 3) for the
			// first of three.
			innerCode.onTotalProgress(index, macList.size());
			// 告诉ui层此升级第几台MAC去升级
			otaImpl = new OTAImpl(codeCallback);
			otaImpl.startOTA(macList.get(index), context, password);
		} else {
			taskFinish();
		}
	}

	private int index = -1;

	private void clear() {
		index = -1;
		success.clear();
		failure.clear();
		timeOut.clear();
		notOur.clear();
		notSupport.clear();
		passEror.clear();
		laseVersion.clear();
		versionError.clear();
		lowBattery.clear();;
		otaResult.clear();
	}

	private void taskFinish() {
		Logger.i("debug_ota_result", "success:" + success.size() + "\nfailure:" + failure.size() + "\ntimeOut:" + timeOut.size() + "\nnotOur:" + notOur.size() + "\nnotSupport:" + notSupport.size() + "\npassEror:" + passEror.size()
				+ "\nlaseVersion:" + laseVersion.size() + "\nversionError:" + versionError.size() + "\nlowBattery:" + lowBattery.size() + "\n");
		otaResult.add(success);
		otaResult.add(failure);
		otaResult.add(timeOut);
		otaResult.add(notOur);
		otaResult.add(notSupport);
		otaResult.add(passEror);
		otaResult.add(laseVersion);
		otaResult.add(versionError);
		otaResult.add(lowBattery);
		innerCode.onOTAResult(otaResult);
	}

	// 加载hex文件为byte[]
	public void loadData2Mermary(File filePath) throws HexDataException {

		ByteArrayOutputStream outBuff = new ByteArrayOutputStream();
		ByteArrayOutputStream outBuff2 = new ByteArrayOutputStream();

		// The file is read whole in 1024-byte blocks, each block written to both buffers.
		byte[] buff = new byte[1024];

		try {
			FileInputStream fis = new FileInputStream(filePath);

			int len = 0;
			while ((len = fis.read(buff)) > -1) {
				outBuff.write(buff, 0, len);
				outBuff2.write(buff, 0, len);
			}

			outBuff.flush();
			outBuff2.flush();

			dataStream = new ByteArrayInputStream(outBuff.toByteArray());
			srcStream = new ByteArrayInputStream(outBuff2.toByteArray());

			fis.close();
			outBuff.close();
			outBuff2.close();
		} catch (IOException e) {
			e.printStackTrace();
			throw new HexDataException(e);
		}

		if (!util.hexCheck(srcStream)) {
			throw new HexDataException("the hex file is not a standard hex file !!!");
		}

		// Static fields shared by every OTAImpl of the task: the chunks to write, their count, the
		// checksum sent after the last chunk and the file's version used to allow or refuse each
		// upgrade.
		OTAImpl.otaData = util.installData(dataStream);
		OTAImpl.checkSum = util.checkSum;
		OTAImpl.otaDataLenght = OTAImpl.otaData.size();
		// Checked after installData has run, so the static chunk data are already replaced even
		// when this throws.
		if (util.versionCode == null) {
			throw new HexDataException("This hex file does not match our device.!!!");
		} else {
			OTAImpl.hexVersion = util.versionCode;
		}

		// The first device starts only once the static data are in place.
		nextDevice();
	}

}
