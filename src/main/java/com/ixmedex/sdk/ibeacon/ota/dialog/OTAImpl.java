/*
 * Upgrades one device over Bluetooth GATT as a chain of callbacks, each step starting the next
 * asynchronous read or write and each outcome reported as an integer code to the CodeCallback.
 * Service discovery maps known characteristic UUIDs to fields and picks a chip family; for DA14580
 * the version is read and checked, the password verified, the battery read, then a start command,
 * every chunk in order and a checksum command are written. The static chunk data must be filled
 * before startOTA. Paths that report a final code call disconn, which clears the state first so
 * the disconnect callback does not report again.
 */
package com.ixmedex.sdk.ibeacon.ota.dialog;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import com.ixmedex.sdk.ibeacon.data.BeaconConfig;
import com.ixmedex.sdk.ibeacon.data.BeaconData;
import com.ixmedex.sdk.ibeacon.data.ConnState;
import com.ixmedex.sdk.ibeacon.data.Manufacturer;
import com.ixmedex.sdk.ibeacon.data.VersionCode;
import com.ixmedex.sdk.ibeacon.data.callback.CodeCallback;
import com.ixmedex.sdk.ibeacon.data.dao.ConnDao;
import com.ixmedex.sdk.ibeacon.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

// 单台设备升级流程的实现类
// 请调用DaOTAHelper.newOTAHelper()的startOTATask方法

class OTAImpl implements ConnDao {

	public BluetoothGattCharacteristic da14580Version; // 版本
	public BluetoothGattCharacteristic da14580Data; // 电量以及状态
	public BluetoothGattCharacteristic da14580Password; // 密码
	public BluetoothGattCharacteristic da14580OtaCom; // ota命令
	public BluetoothGattCharacteristic da14580OtaData; // ota数据传输
	
	
	public BluetoothGattCharacteristic nrf51822MAMinor;  //nrf51822的major和minor
	public BluetoothGattCharacteristic nrf51822UUID;     //nrf51822的UUID

	public static ArrayList<byte[]> otaData;
	public static int otaDataLenght;
	public static int checkSum;
	public static VersionCode hexVersion;

	/**
	 * ota_line tells the command-characteristic write callback whether the write that finished was
	 * the start command or the closing checksum command.
	 */
	static final byte ota_start_line = 0x01; // ota升级判定位
	static final byte ota_end_line = 0x02; // ota升级结束
	byte ota_line = ota_start_line;// ota升级写入数据位
	protected ConnState state = ConnState.DISCONNECTED;
	protected BluetoothGatt bluetoothGatt;
	protected String connPassword = null;
	/**
	 * Set by stop(); checked when the link comes up or drops so the task reports 6 instead of
	 * going on or reporting a timeout.
	 */
	private boolean isStopTask = false;
	private CodeCallback codeCallback = null;
	private String mac = null;

	/**
	 * Position of the next chunk to send; starts at 0 for each instance.
	 */
	private int otaDataIndex = 0;

	public OTAImpl(CodeCallback codeCallback) {
		this.codeCallback = codeCallback;
	}

	public void startOTA(String mac, Context context, String connPassword) {
		this.mac = mac;
		this.connPassword = connPassword;
		conn(mac, context);
	}

	/**
	 * When connected, state is cleared before disconnecting so the disconnect callback takes the
	 * manual path and reports 6; when not yet connected, the flag is acted on once the connection
	 * attempt ends.
	 */
	public void stop() {
		isStopTask = true;
		if (state == ConnState.CONNECTED) {
			state = ConnState.DISCONNECTED;
			bluetoothGatt.disconnect();
		}
	}

	@Override
	public void conn(String mac, Context context) {
		codeCallback.onGetCode(-1, this.mac, "0");//连接中
		// The GATT callback below drives every later step of this device.
		bluetoothGatt = adapter.getRemoteDevice(mac).connectGatt(context, false, callback);
	}

	@Override
	public void disconn() {
		Logger.i("gatt",state.toString());
		if (state == ConnState.CONNECTED) {
			state = ConnState.DISCONNECTED;
			Logger.i("gatt","close");
			bluetoothGatt.disconnect();
		}
	}
	
	
	public String getMac(){
		return mac;
	}

	final BluetoothGattCallback callback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			super.onConnectionStateChange(gatt, status, newState);
			Logger.i("gatt", "status__>" + status + "___newStatus__>" + newState);
			// A failed status with any state other than disconnected only closes the handle, with
			// no code reported.
			if (status == BluetoothGatt.GATT_SUCCESS || newState == BluetoothGatt.STATE_DISCONNECTED) {
				if (newState == BluetoothGatt.STATE_CONNECTED) {
					hasConn = true;
					state = ConnState.CONNECTED;
					bluetoothGatt = gatt;
					// Blocks the callback thread 300 ms before service discovery starts.
					sleep(300);
					if (!isStopTask) {
						gatt.discoverServices();
					} else {
						codeCallback.onGetCode(6, mac, "0");
						disconn();
					}
				} else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
					// hasConn false means the link never came up: reported as timeout 1, or 6 if
					// stop was requested.
					if (!hasConn) {
						Logger.i("gatt", "\u8fde\u63a5\u8d85\u65f6");
						codeCallback.onGetCode(isStopTask ? 6 : 1, mac, "0");
						gatt.close();
					} else {
						// state still CONNECTED means neither disconn nor stop started the drop,
						// since both clear it first, so the upgrade counts as failed;
						// disConn4Exception leaves state set and ends here too.
						if (state == ConnState.CONNECTED) {
							Logger.i("gatt", "\u8fde\u63a5\u4e2d\u65ad");
							codeCallback.onGetCode(4, mac, "0");//中断连接，升级失败
						} else {
							Logger.i("gatt", "\u8fde\u63a5\u65ad\u5f00,\u624b\u52a8\u65ad\u5f00\u7684");
							// Here a final code was already sent before disconn, so only a
							// requested stop adds code 6.
							if (isStopTask) {
								codeCallback.onGetCode(6, mac, "0");
							}
						}
						gatt.close();
					}
				}
			} else {
				gatt.close();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			super.onServicesDiscovered(gatt, status);
			if (status != BluetoothGatt.GATT_SUCCESS) {
				disConn4Exception();
			} else {
				serService();
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicRead(gatt, characteristic, status);
			if (status != BluetoothGatt.GATT_SUCCESS) {
				disConn4Exception();// 失败则断开
				return;
			}
			serRead(characteristic);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicWrite(gatt, characteristic, status);
			serWrite(characteristic, status);
		};

	};

	private boolean hasConn = false;

	// 服务
	private List<BluetoothGattService> services = null;
	// 特征
	private List<BluetoothGattCharacteristic> bluetoothGattCharacteristics = null;

	private void disConn4Exception() {
		if (state == ConnState.CONNECTED) {
			bluetoothGatt.disconnect();
		}
	}

	// 处理services
	private void serService() {
		System.out.println("\u5904\u7406service");
		services = bluetoothGatt.getServices();
		
		int size = services.size();
		// The first two services are skipped and only the rest are searched.
		services = services.subList(2, size);

		for (BluetoothGattService bgs : services) {
			bluetoothGattCharacteristics = bgs.getCharacteristics();
			for (BluetoothGattCharacteristic bgc : bluetoothGattCharacteristics) {
				chaUUID = bgc.getUuid();
				
			
				if (chaUUID.equals(BeaconConfig.da14580VersionUUID)) {// 版本
					da14580Version = bgc;
				} else if (chaUUID.equals(BeaconConfig.da14580DataUUID)) {// 电量以及状态
					da14580Data = bgc;
				} else if (chaUUID.equals(BeaconConfig.da14580PasswordUUID)) {// 密码
					da14580Password = bgc;
					// Kept for serRead: 0x0a is PROPERTY_READ | PROPERTY_WRITE, which selects
					// reading the password instead of writing it.
					passPro = da14580Password.getProperties();
				} else if (chaUUID.equals(BeaconConfig.da14580OTAComaUUID)) {// ota命令
					da14580OtaCom = bgc;
				} else if (chaUUID.equals(BeaconConfig.da14580OTADataUUID)) {// ota数据
					da14580OtaData = bgc;

				}else if(chaUUID.equals(BeaconConfig.nrf51822MajorMinor)){
					nrf51822MAMinor = bgc;
				}else if(chaUUID.equals(BeaconConfig.nrf51822UUID)){
					nrf51822UUID = bgc;
				}
				
			}
		}
		// With both characteristics found, NRF51822 wins because it is assigned last; NRF51822
		// devices are then refused with code 9.
		if(da14580Version==null&&nrf51822MAMinor==null){
			Logger.i("gatt", "\u4e0d\u662f\u6211\u4eec\u7684\u4ea7\u54c1");
			codeCallback.onGetCode(2, mac, "0");
			disconn();
			return;
		}else if(da14580Version!=null){
			manufacturer = Manufacturer.DA14580;
		}
		
		if(nrf51822MAMinor!=null){
			manufacturer = Manufacturer.NRF51822;
		}
		
		switch (manufacturer) {
		case DA14580:// DA14580先读取版本
			bluetoothGatt.readCharacteristic(da14580Version);
			break;
		case NRF51822:
			codeCallback.onGetCode(9, mac, "0");
			disconn();
			break;
		}
	}

	// 处理read回调值
	private void serRead(BluetoothGattCharacteristic characteristic) {
		chaUUID = characteristic.getUuid();
		switch (manufacturer) {
		case DA14580:
			if (chaUUID.equals(BeaconConfig.da14580VersionUUID)) {
				VersionCode code = VersionCode.mappingCode(characteristic.getStringValue(0));
				// null means the version string matched no known VersionCode: code 7.
				if(code==null){
					codeCallback.onGetCode(7, mac, "0");
					disconn();
					return;
				}
				if (!enableOTA(code)) {//判断版本号
					return;
				}
				// Below the 1.2 series the password is read and compared here; from 1.2 on, unless
				// the characteristic is exactly read and write, the password twice plus "1" is
				// written and the device judges it, e.g. "abc" writes "abcabc1".
				if (code.getMaxCode()<VersionCode.VERSION_12.getMaxCode()) {
					System.out.println("1.2\u7248\u672c\u4e0b\u83b7\u53d6\u5bc6\u7801\u7684\u65b9\u5f0f");
					bluetoothGatt.readCharacteristic(da14580Password);
				}else{
					if(passPro==0x0a){
						bluetoothGatt.readCharacteristic(da14580Password);
					}else{
						da14580Password.setValue(connPassword+connPassword+"1");
						bluetoothGatt.writeCharacteristic(da14580Password);
					}
				}
			} else if (chaUUID.equals(BeaconConfig.da14580PasswordUUID)) {
				// The password compared starts at byte offset 6 of the value.
				String str = characteristic.getStringValue(6);// 读取密码
				if (connPassword.equals(str)) {// 密码判定
					bluetoothGatt.readCharacteristic(da14580Data);
				} else {
					// 密码错误
					Logger.i("ota", "\u5bc6\u7801\u9519\u8bef");
					codeCallback.onGetCode(3, mac, "0");
					disconn();
				}
			} else if (chaUUID.equals(BeaconConfig.da14580DataUUID)) {// 判断电量
				byte[] buff = characteristic.getValue();

				// Bytes 29 and 30 form a raw reading scaled by 0.003515 minus 2, capped at 1 and
				// turned into a percentage. E.g. raw 700 gives 0.46 and 46, enough to go on; raw
				// 650 gives 28 and code 11.
				float vol = (BeaconData.getShortData(buff[29], buff[30]) * 0.003515f - 2);
				
				int percent = (int) ((vol>1?1:vol)*100);
				
				Logger.i("battery", "__"+percent);
				
				if(percent>=40){
					ota_line = ota_start_line;// ota设置的判定位
					// Start command 'p' 00 00 FF FF; its completion is handled in serWrite under
					// ota_start_line.
					byte[] buf = new byte[5];
					buf[0] = 'p';
					buf[1] = 0x00;
					buf[2] = 0x00;
					buf[3] = (byte) 0xFF;
					buf[4] = (byte) 0xFF;
					da14580OtaCom.setValue(buf);// 发送数据
					bluetoothGatt.writeCharacteristic(da14580OtaCom);
				}else{
					codeCallback.onGetCode(11, mac, "0");
					disconn();
				}
			}
			break;
		case NRF51822:
			break;
		}
	}
	
	/**
	 * Compares the device's series (max code) and minor with hexVersion; on refusal it reports and
	 * disconnects itself, so callers only return. E.g. a 1.1 device accepts a 1.2 file or a 1.1
	 * file with a higher minor and refuses the rest with 8.
	 */
	private boolean enableOTA(VersionCode code){
		// Series up to 0.1 cannot be upgraded: code 7.
		if(code.getMaxCode()<=VersionCode.VERSION_01.getMaxCode()){
			// 这种版本不支持升级
			Logger.i("ota","v0.1\u7248\u672c\u4e0d\u652f\u6301");
			codeCallback.onGetCode(7, mac, "0");
			disconn();
			return false;
		}else if(code.getMaxCode()==VersionCode.VERSION_11.getMaxCode()){
			//系列1.1的，但是不能降级
			if(hexVersion.getMaxCode()>code.getMaxCode()){
				//版本号大于
				return true;
			}else  if(hexVersion.getMaxCode()<code.getMaxCode()){
				Logger.i("ota","v1.1\u4e0d\u80fd\u964d\u7ea7\uff01\uff01\uff01");
				codeCallback.onGetCode(8, mac, "0");
				disconn();
				return false;
			}else if(hexVersion.getMinCode()>code.getMinCode()){
				return true;
			}
				// Same 1.1 series with an equal or lower minor is refused as code 8.
				Logger.i("ota","\u540c1.1 \u4e0d\u80fd\u964d\u7ea7\uff01\uff01\uff01");
				codeCallback.onGetCode(8, mac, "0");
				disconn();
			return false;
		}else if(code.getMaxCode()==VersionCode.VERSION_12.getMaxCode()){
			//系列1.2   的,但是不能降级
			if(code.getMinCode()==0x00){
				//第一版本1.2不能降级
				if(hexVersion.getMaxCode()>code.getMaxCode()||
						hexVersion.getMaxCode()==code.getMaxCode()&&hexVersion.getMinCode()>code.getMinCode()){
					// A 1.2 device with minor 0 accepts a higher series or a higher 1.2 minor;
					// anything else is code 8.
					return true;
				}
				
				Logger.i("ota","1.2\u7cfb\u5217\u4e0d\u80fd\u964d\u7ea7\uff01\uff01\uff01");
				codeCallback.onGetCode(8, mac, "0");
				disconn();
				return false;
				
			}else{
				//1.21不能向1.3及以上升级
				if(hexVersion.getMaxCode()>code.getMaxCode()){
					// A 1.2 device with a nonzero minor stays within 1.2: a higher series in the
					// file is code 9, a lower one code 8, and the same series needs a higher
					// minor.
					Logger.i("ota","1.21\u7cfb\u5217\u4e0d\u80fd\u5f80v1.3\u4ee5\u4e0a\u5347\u7ea7\uff01\uff01\uff01\uff01");
					codeCallback.onGetCode(9, mac, "0");
					disconn();
					return false;
				}else if(hexVersion.getMaxCode()<code.getMaxCode()){
					Logger.i("ota","\u4e0d\u80fd\u964d\u7ea7\uff01\uff01\uff01");
					codeCallback.onGetCode(8, mac, "0");
					disconn();
					return false;
				}else if(hexVersion.getMinCode()>code.getMinCode()){
					return true;
				}
					Logger.i("ota","\u540c1.2\u7ea7\uff0c\u4e0d\u80fd\u964d\u7ea7\uff01\uff01\uff01");
					codeCallback.onGetCode(8, mac, "0");
					disconn();
				return false;
			}
		}else if(code.getMaxCode()==VersionCode.VERSION_13.getMaxCode()){
			Logger.i("debug_version", "1.3\u7248\u672c\u7cfb\u5217");
			if(hexVersion.getMaxCode()>code.getMaxCode()){
				return true;
			}else if(hexVersion.getMaxCode()<code.getMaxCode()){
				Logger.i("ota","\u4e0d\u80fd\u964d\u7ea7\uff01\uff01\uff01");
				codeCallback.onGetCode(8, mac, "0");
				disconn();
				return false;
			}else if(hexVersion.getMinCode()>=code.getMinCode()){
				// In the 1.3 series an equal minor is accepted, so a device on 1.3 minor 2 takes a
				// file on 1.3 minor 2 again.
				return true;
			}
				Logger.i("ota","\u540c1.3\u7ea7\uff0c\u4e0d\u80fd\u964d\u7ea7\uff01\uff01\uff01");
				codeCallback.onGetCode(8, mac, "0");
				disconn();
				return false;
			
		}
		// A series matched by none of the branches above gets false with no code sent.
		return false;
	}

	// 处理write回调
	private void serWrite(BluetoothGattCharacteristic characteristic, int status) {
		chaUUID = characteristic.getUuid();
		switch (manufacturer) {
		case DA14580:
			if (chaUUID.equals(BeaconConfig.da14580PasswordUUID)) {// 密码返回状态
				// Reached only on the write path from 1.2 on; a successful write means the device
				// accepted the password.
				if(status==BluetoothGatt.GATT_SUCCESS){
					bluetoothGatt.readCharacteristic(da14580Data);// 读取电量以及状态
					Log.i("gatt", status == BluetoothGatt.GATT_SUCCESS ? "\u5bc6\u7801\u6b63\u786e" : "\u5bc6\u7801\u9519\u8bef");
				} else {
					Logger.i("ota", "\u5bc6\u7801\u9519\u8bef");
					codeCallback.onGetCode(3, mac, "0");
					disconn();
				}
			} else if (chaUUID.equals(BeaconConfig.da14580OTAComaUUID)) {
				switch (ota_line) {
				case ota_start_line:
					if (status == BluetoothGatt.GATT_SUCCESS) {
						Logger.i("gatt", "\u5f00\u59cb\u547d\u4ee4");
						// The first chunk follows the accepted start command; every later chunk is
						// chained from the data write callback.
						byte[] buff = otaData.get(otaDataIndex++);
						da14580OtaData.setValue(buff);// 发送数据
						bluetoothGatt.writeCharacteristic(da14580OtaData);
					} else {
						Logger.i("gatt", "\u5f00\u59cb\u547d\u4ee4\uff0c\u5931\u8d25");
						disConn4Exception();
					}
					break;
				case ota_end_line:
					Logger.i("gatt", "\u6570\u636e\u5199\u5b8c\u4e86");
					// The upgrade is judged only when the checksum command write returns; a failed
					// status there is code 4.
					codeCallback.onGetCode(status == BluetoothGatt.GATT_SUCCESS ? 0 : 4, mac, "0");// 升级完成; a refused checksum fails it
					disconn();
					break;
				}
			} else if (chaUUID.equals(BeaconConfig.da14580OTADataUUID)) {
				if (otaDataIndex < otaDataLenght) {
					// Progress is (index+1)/count*100 with two decimals in Locale.US so
					// DaOTAHelper can parse it, e.g. index 9 of 200 gives "5.00".
					codeCallback.onGetCode(5, mac, String.format(Locale.US, "%.2f", (otaDataIndex+1f)/otaDataLenght*100));// 升级进度
					byte[] buf = otaData.get(otaDataIndex++);
					da14580OtaData.setValue(buf);// 发送数据
					bluetoothGatt.writeCharacteristic(da14580OtaData);
				}
				else {
					// After the last chunk, 'P' plus the checksum in four bytes, most significant
					// first: 0x12345678 gives 'P', 0x12, 0x34, 0x56, 0x78.
					ota_line = ota_end_line;// ota设置的判定位
					byte[] buf = new byte[5];
					buf[0] = 'P';
					for (int i = 1; i < 5; i++) {
						buf[5 - i] = (byte) (checkSum >> (i - 1) * 8 & 0x000000ff);
					}
					da14580OtaCom.setValue(buf);// 发送数据
					bluetoothGatt.writeCharacteristic(da14580OtaCom);
				}
			}
			break;
		case NRF51822:
			break;
		}
	}

	private Manufacturer manufacturer;
	
	private UUID chaUUID;
	/**
	 * Stays 0 until a password characteristic is found; only exactly 0x0a selects the read path in
	 * serRead.
	 */
	private int passPro = 0x00;

	private void sleep(int time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

}
