/*
 * Runs one GATT session with a beacon whose chip family, DA14580 or NRF51822, is chosen by which
 * characteristics service discovery finds. Each GATT operation is started from the completion
 * callback of the one before, so the anonymous BluetoothGattCallback routes events into
 * serService, serRead, serWrite or serNotity, which pick the next read or write. Shared state
 * lives in readData (manufacturer, firmware version, values read), in the phase fields
 * withInRead_password and withInWrite_eddystone, and in the chunk indexes. conn must finish first.
 * updataPassword and updateBeaconData assume that discovery, the version read and the password
 * check have already filled readData and the characteristic fields. Results reach
 * SingleBeaconCallback as integer codes.
 */
package com.ixmedex.sdk.ibeacon.data.impl;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.ixmedex.sdk.ibeacon.data.AdvMode;
import com.ixmedex.sdk.ibeacon.data.BeaconConfig;
import com.ixmedex.sdk.ibeacon.data.BeaconData;
import com.ixmedex.sdk.ibeacon.data.ConnState;
import com.ixmedex.sdk.ibeacon.data.Manufacturer;
import com.ixmedex.sdk.ibeacon.data.NordicVersion;
import com.ixmedex.sdk.ibeacon.data.UIDBean;
import com.ixmedex.sdk.ibeacon.data.URLBean;
import com.ixmedex.sdk.ibeacon.data.VersionCode;
import com.ixmedex.sdk.ibeacon.data.callback.SingleBeaconCallback;
import com.ixmedex.sdk.ibeacon.data.dao.ConnDao;
import com.ixmedex.sdk.ibeacon.exception.BeaconDataFormatException;
import com.ixmedex.sdk.ibeacon.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SingleImpl implements ConnDao {
	
	/**
	 * da14580操作阶段: 检验密码通过后读取数据
	 */
	private static final int afterConnRead = 0;
	/***
	 * da14580操作阶段: 修改密码前读取数据，在写得过程当中
	 */
	private static final int beforeUpdataRead = 1;
	/**
	 * da14580操作阶段:写密码成功后读取数据
	 */
	private static final int afterUpdateRead = 2;
	/**
	 * da14580操作阶段: 写eddystone属性
	 */
	private static final int beforeWriteEddy = 3;
	/***
	 * da14580操作阶段: 写eddystone属性
	 */
	private static final int afterWriteEddy = 4;

	/**
	 * nordic_auth类型 1.连接时权限验证
	 */
	private static final byte nordic_Auth = 0x01;
	/**
	 * nordic_auth类型 2.更新密码
	 */
	private static final byte nordic_Update = 0x02;
	
	/**
	 * 当前的连接状态
	 */
	protected ConnState state = ConnState.DISCONNECTED;
	
	/**
	 * Set by conn and set again to the callback's gatt on STATE_CONNECTED; every later read and
	 * write goes through it.
	 */
	protected BluetoothGatt bluetoothGatt;
	
	public String connPassword = null;
	
	/**
	 * Collects what is learned from the device: manufacturer after discovery, then version, gain,
	 * Eddystone fields, UUID, major/minor, name and battery. It is passed to onBeaconDataGet, and
	 * its manufacturer and version steer every later switch.
	 */
	private BeaconData readData =new BeaconData();
	/**
	 * Values to write, set by updateBeaconData; the NRF51822 write chain in serWrite takes major,
	 * minor and device name from it.
	 */
	private BeaconData writeData = null;
	
	/**
	 * 修改gain的值
	 */
	private  byte[] gainData =  {(byte)0xFF,0,-59,0,3};
	
	private SingleBeaconCallback singleBeaconCallback;

	
	/**
	 * Chunks from writeData.packData(); beacodataIndex points at the next chunk, and serWrite
	 * keeps writing while it is below 4, so chunks 0 to 3 are written.
	 */
	private ArrayList<byte[]> beacondataArray;  //数据data
	private int beacodataIndex = 0;   
	
	/**
	 * Eddystone chunks from packEddydata, built only when the version is above VERSION_12;
	 * serWrite writes indexes 0, 1 and 2 and then moves on to the data chunks.
	 */
	private ArrayList<byte[]> eddyDataArray;//数据eddy
	private int eddydataIndex = 0;
	
	/**
	 * Set by disconn when it is called before the link is up; the connect callback then
	 * disconnects instead of starting discovery.
	 */
	private boolean isStopTask = false;
	
	
	/**
	 * Phase of the DA14580 password exchange, or -1 once an update has finished, so that later
	 * password callbacks match no case.
	 */
	private int withInRead_password = 0; 
	/**
	 * Tells serWrite whether an Eddystone write completion belongs to the read path, where the
	 * value is read back, or to the chunked update, where the next chunk is written.
	 */
	private int withInWrite_eddystone = beforeWriteEddy;

	/**
	 * New password kept until the device confirms it, then copied into connPassword.
	 */
	private String updatePassword = null;
	/**
	 * Becomes true on the first successful connection. A disconnect before that counts as a
	 * timeout; a disconnect after it counts as a dropped or requested disconnect.
	 */
	private boolean hasConn = false;
	
	public SingleImpl(SingleBeaconCallback singleBeaconCallback){
		this.singleBeaconCallback = singleBeaconCallback;
	}
	
	/**
	 * Turns Android GATT events into the next step of the session; the handlers check status here
	 * and leave the real work to the ser* methods.
	 */
	private final BluetoothGattCallback callback = new BluetoothGattCallback() {
		
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,int newStatus) {
			super.onConnectionStateChange(gatt, status, newStatus);
			Logger.i("debug_gatt", "status__>"+status+"___newStatus__>"+newStatus);

			// A non-success status on any state change is reported as 6, and the GATT object is
			// closed without updating the state field.
			if(status == BluetoothGatt.GATT_SUCCESS){
				if(newStatus==BluetoothProfile.STATE_CONNECTED){  //连接到设备
					hasConn = true;
					state = ConnState.CONNECTED;
					bluetoothGatt = gatt;
					// Pauses 300 ms before service discovery; sleep catches interruption, so an
					// interrupt only ends the pause early.
					sleep(300);
					// A disconn call made while connecting only set isStopTask, so the request is
					// carried out here once the link exists.
					if(!isStopTask){
						gatt.discoverServices();
					}else{
						disconn();
					}
				}else if(newStatus == BluetoothProfile.STATE_DISCONNECTED){  //连接超时
					// Without a prior connection, a disconnect means the attempt never succeeded;
					// it is reported as 7.
					if(!hasConn){
						Logger.i("debug_gatt", "连接超时");
						singleBeaconCallback.onConnectResult(7);	
						gatt.close();
					}else{
						//回调连接已经断掉
						if(state == ConnState.CONNECTED){
							// state is still CONNECTED only if disconn was not called first,
							// because disconn sets DISCONNECTED before disconnecting; this branch
							// is therefore a link the device dropped, reported as 3.
							Logger.i("debug_gatt", "连接断开,异常断开的");
							singleBeaconCallback.onConnectResult(3);	
							disconn();
						}else{
							Logger.i("debug_gatt", "连接断开,手动断开的");
						}
						gatt.close();
					}
					
				}
			}else{
				singleBeaconCallback.onConnectResult(6);
				gatt.close();
			}
			
		}
		
		
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			super.onServicesDiscovered(gatt, status);
			if(status!=BluetoothGatt.GATT_SUCCESS){   //断开当前连接
				disConn4Exception();
			}else  //否则处理service
				serService();
		}
		
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicRead(gatt, characteristic, status);
			// A failed read ends the connection through disConn4Exception, which does nothing once
			// state is no longer CONNECTED.
			if(status!=BluetoothGatt.GATT_SUCCESS){  //reader失败
				disConn4Exception();
			}else{
				serRead(characteristic);
			}
						
		}
		
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicWrite(gatt, characteristic, status);
			// Status is passed on unchecked because serWrite treats some failures as results, such
			// as a rejected DA14580 password write.
			serWrite(characteristic,status);
		}


		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorWrite(gatt, descriptor, status);
			// Only the NRF51822 path writes a descriptor, to enable notifications on
			// nrf51822Notify. Once that succeeds, the connect check writes connPassword twice plus
			// "1" to nrf51822Auth; password "123456" gives "1234561234561". The verdict arrives
			// later through onCharacteristicChanged.
			if(status == BluetoothGatt.GATT_SUCCESS){
				nordicVersionType = nordic_Auth;
				nrf51822Auth.setValue(connPassword+connPassword+"1");
				bluetoothGatt.writeCharacteristic(nrf51822Auth);
			}else{
				disConn4Exception();
			}
		}
		
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			super.onCharacteristicChanged(gatt, characteristic);
			serNotity(characteristic);
		}
				
	};

	/**
	 * Filled by serService and used only while scanning the discovered services.
	 */
	private List<BluetoothGattService> services = null;
	private List<BluetoothGattCharacteristic> bluetoothGattCharacteristics = null;

	/**
	 * Handles found by serService, each null until a matching UUID is seen; the manufacturer
	 * chosen decides which group is used.
	 */
	public BluetoothGattCharacteristic da14580Version;
	public BluetoothGattCharacteristic da14580Data;
	public BluetoothGattCharacteristic da14580Password;
	public BluetoothGattCharacteristic da14580Gain;
	public BluetoothGattCharacteristic da14580Eddystone;
	
	/**
	 * NRF51822 handles: nrf51822MAMinor marks the family, and whether nrf51822Version exists
	 * decides between the old flow and the versioned flow.
	 */
	public BluetoothGattCharacteristic nrf51822Name;
	public BluetoothGattCharacteristic nrf51822Battery;
	public BluetoothGattCharacteristic nrf51822MAMinor;
	public BluetoothGattCharacteristic nrf51822UUID;  //这个才是nordic
	public BluetoothGattCharacteristic nrf51822Version;
	public BluetoothGattCharacteristic nrf51822Auth;
	public BluetoothGattCharacteristic nrf51822Notify;

	/**
	 * Property bitmask of da14580Password, compared with 0x0A in serRead to choose between reading
	 * and writing the password.
	 */
	private int passPro = 0;
	
	/**
	 * Tells serNotity whether an nrf51822Notify notification answers the connect check or a
	 * password update; set just before each nrf51822Auth write.
	 */
	private byte nordicVersionType = nordic_Auth;
	
	
	@Override
	public void conn(String address, Context mContext) {
		// Only starts the connection, with autoConnect false; everything after that follows from
		// the callbacks.
		bluetoothGatt = adapter.getRemoteDevice(address).connectGatt(mContext, false, callback);
	}
	
	public ConnState connState() {
		return state;
	}
	
	/**
	 * Starts a password change whose result arrives later through onPasswordUpdataResult. The
	 * default label comes first, so every manufacturer other than NRF51822 takes the DA14580 path.
	 */
	public void updataPassword(String password_new) {
		//判断大小决定做什么事情
		this.updatePassword = password_new;
		switch (readData.manufacturer()) {
		default:
			// Up to VERSION_11, the password is read first and old plus new are written in the
			// read callback. Newer firmware writes old + new + "0" directly: old "123456" and new
			// "654321" become "1234566543210", and serWrite judges the write status.
			if(readData.version.getMaxCode() <= VersionCode.VERSION_11.getMaxCode()){
				//修改密码的 方式
				withInRead_password = beforeUpdataRead;
				bluetoothGatt.readCharacteristic(da14580Password);
			}else{
				withInRead_password = afterUpdateRead;
				da14580Password.setValue((connPassword+password_new+"0").getBytes());
				bluetoothGatt.writeCharacteristic(da14580Password);
			}
			break;
		case NRF51822:
			// NRF51822 needs a parsed version of at least 1.2; with no version or a lower one, 0
			// is reported at once and nothing is written.
			if(readData.nordicVersion == null){   //版本不能识别
				singleBeaconCallback.onPasswordUpdataResult(0);
				return;
			}else if(readData.nordicVersion.getMajor()<1||(readData.nordicVersion.getMajor()==1&&readData.nordicVersion.getMinor()<2)){
				//1.2版本以下的都不支持修改密码
				singleBeaconCallback.onPasswordUpdataResult(0);
				return;
			}
			// The update uses the same auth characteristic as the connect check: connPassword,
			// then the new password, then "0". serNotity reads the answer as an update because
			// nordicVersionType is now nordic_Update.
			nordicVersionType = nordic_Update;
			nrf51822Auth.setValue(connPassword+password_new+"0");
			bluetoothGatt.writeCharacteristic(nrf51822Auth);
			break;
		}
	}
	
	/**
	 * Starts writing writeData; completion arrives through onDataUpdateResult after serWrite has
	 * chained the remaining writes. writeData copies readData's version, so a read must have
	 * filled readData first. Both indexes reset so that each update starts at the first chunk.
	 */
	public void updateBeaconData(BeaconData writeData) throws BeaconDataFormatException {
		System.out.println("更新数据data");
		this.writeData = writeData;
		this.writeData.version = readData.version;
		beacodataIndex = 0;
		eddydataIndex = 0;
		
		switch (readData.manufacturer()) {
		case DA14580:
			// Chunks are packed up front for every DA14580 version. From VERSION_11 on, gain is
			// written first, and serWrite continues with Eddystone or data chunks.
			beacondataArray = writeData.packData();
			//判断是否支持数据改变
			if(readData.version.getMaxCode() >= VersionCode.VERSION_11.getMaxCode()){ 	//支持新的更改数据方式 也就是 整NNN写
				// Only byte 3 of gainData is replaced; the other bytes are sent unchanged.
				gainData[3] = (byte)writeData.getGain();  //信号强度
				//在判断url
				if (readData.version.getMaxCode() > VersionCode.VERSION_12.getMaxCode()){
					// A missing URL, UID or mode gets a default before packing, so packEddydata
					// sees all three set.
					if(writeData.getURLData() == null)
						writeData.setURLData(URLBean.defaultURL);
					if(writeData.getUIDData() == null) //针对1.2版本的兼容
						writeData.setUIDData(UIDBean.defaultUID);
					if(writeData.advMode == null)
						writeData.advMode = AdvMode.IBEACON;
					eddyDataArray = writeData.packEddydata();
				}
				da14580Gain.setValue(gainData);
				bluetoothGatt.writeCharacteristic(da14580Gain);
			}else{
				//使用老的方法
				da14580Data.setValue(beacondataArray.get(beacodataIndex++));
				// Older firmware skips gain and writes data chunk 0 at once; serWrite writes
				// chunks 1 to 3.
				bluetoothGatt.writeCharacteristic(da14580Data);
			}
			break;
		case NRF51822:
			// NRF51822 writes the UUID, then major/minor, then the name, each started from the
			// previous write's callback in serWrite.
			byte[] uuidByte =BeaconData.uuidString2UUID(writeData.getUuid());
			nrf51822UUID.setValue(uuidByte);
			bluetoothGatt.writeCharacteristic(nrf51822UUID);
			break;
		}
	}
	
	@Override
	public void disconn() {
		Logger.i("gatt", state.toString());
		// Before the link is up there is nothing to disconnect, so the request goes into
		// isStopTask and is carried out in onConnectionStateChange. Setting state first lets the
		// disconnect callback tell a requested disconnect from a dropped one.
		if(state == ConnState.CONNECTED){
			state = ConnState.DISCONNECTED;
			bluetoothGatt.disconnect();	
		}else{
			isStopTask = true;
		}
	}
	
	public void readData() {
		Logger.e("debug_state", state+"==="+readData.manufacturer());
		// Only DA14580 can be read again here; for NRF51822 the call does nothing.
		if(state == ConnState.CONNECTED){
			switch (readData.manufacturer()) {
			case DA14580:
				readda14580Data();
				break;
			}
		}
	
	}
	
	//断开链接当断开处理
	private void disConn4Exception(){
		// Unlike disconn, this leaves state CONNECTED, so the resulting disconnect callback
		// reports 3, as it does for a dropped link.
		if(state == ConnState.CONNECTED){
			bluetoothGatt.disconnect();
		}
	}
	
	private void serNotity(BluetoothGattCharacteristic characteristic){
		UUID cha_uuid_base = characteristic.getUuid();
		byte[] data = characteristic.getValue();
		BeaconData.debugParam("debug_notify"+cha_uuid_base.toString(), characteristic.getValue());
		switch (readData.manufacturer()) {
		case NRF51822:
			// Only notifications from nrf51822Notify with at least two bytes and a first byte of 0
			// are used. Byte 1 equal to 1 means the check passed, and any other value means it
			// failed.
			if(cha_uuid_base.equals(BeaconConfig.nrf51822Notify)&&data != null&&data.length > 1&&data[0] == 0){
				//第一步权限验证
				boolean hasChecked = data[1] == 0x01;
				if(hasChecked){
					if(nordicVersionType == nordic_Auth){	
						Log.e("debug_nordic", "通过验证");				
						singleBeaconCallback.onConnectResult(0);
						// After a passed connect check, the read chain starts with the UUID and
						// goes on through major/minor, name and battery in serRead.
						bluetoothGatt.readCharacteristic(nrf51822UUID);
					}else if(nordicVersionType == nordic_Update){
						connPassword = updatePassword;
						Log.e("debug_nordic", "修改密码成功,新的密码为"+connPassword);
						singleBeaconCallback.onPasswordUpdataResult(0);
					}
				}else{
					if(nordicVersionType == nordic_Auth){
						Log.e("debug_nordic", "没有通过验证");	
						singleBeaconCallback.onConnectResult(8);
						disconn();
					}else if(nordicVersionType == nordic_Update){
						Log.e("debug_nordic", "修改密码失败");	
						singleBeaconCallback.onPasswordUpdataResult(3);
					}
				}
			}
			break;
		}
	}
	
	
	private void serService(){	
		System.out.println("处理service");
		// Every characteristic of every service is matched by UUID; characteristics with unknown
		// UUIDs are skipped.
		services = bluetoothGatt.getServices();
		//遍历服务发现特性
		for(BluetoothGattService service:services){
			bluetoothGattCharacteristics =  service.getCharacteristics();	
			for(BluetoothGattCharacteristic chara:bluetoothGattCharacteristics){
				Log.e("debug_chara", chara.getUuid().toString());
				//针对各种的不用进行处理
				UUID cha_uuid_base = chara.getUuid();
				if(cha_uuid_base.equals(BeaconConfig.da14580VersionUUID)){ //版本号特征
					da14580Version = chara;
				}else if(cha_uuid_base.equals(BeaconConfig.da14580DataUUID)){   //数据特征
					da14580Data = chara;
				}else if(cha_uuid_base.equals(BeaconConfig.da14580PasswordUUID)){   //密码特征
					da14580Password = chara;
					// Kept for serRead, which decides from these properties whether the password
					// is read back or written.
					passPro = da14580Password.getProperties();
					Log.e("versimnPro", "versimnPro__"+passPro);

				}else if(cha_uuid_base.equals(BeaconConfig.da14580GainUUID)){   //gain特征
					da14580Gain = chara;
				}else if(cha_uuid_base.equals(BeaconConfig.da14580EddystoneUUID)){   //eddstone特征
					da14580Eddystone = chara;
				}else if(cha_uuid_base.equals(BeaconConfig.nrf51822Name)){   //蓝牙名称
					nrf51822Name = chara;
				}else if(cha_uuid_base.equals(BeaconConfig.nrf51822Battery)){   //电池
					nrf51822Battery = chara;
				}else if(cha_uuid_base.equals(BeaconConfig.nrf51822MajorMinor)){   //主次版本号
					nrf51822MAMinor = chara;
				}else if(cha_uuid_base.equals(BeaconConfig.nrf51822UUID)){   //UUID
					nrf51822UUID = chara;
				}else if(cha_uuid_base.equals(BeaconConfig.nrf51822Version)){   //NORDIC版本号
					nrf51822Version = chara;
				}else if(cha_uuid_base.equals(BeaconConfig.nrf51822Auth)){   //验证密码
					nrf51822Auth = chara;
					Log.e("debug_sc", "auth"+nrf51822Auth.toString());
				}else if(cha_uuid_base.equals(BeaconConfig.nrf51822Notify)){   //验证密码
					nrf51822Notify = chara;
				}
				
			}
		}
		
		
		//服务都是一样发现的 都是在特征中被处理
		if(da14580Version == null && nrf51822MAMinor == null){   //不是da14580也不是nordic的就不通过
			// Neither family's marker characteristic was found, so the device is rejected with
			// code 2.
			Logger.i("gatt", "不是我们的产品");
			singleBeaconCallback.onConnectResult(2);
			disconn();
			return;
		}
		// If both markers are present, the NRF51822 assignment comes second and wins.
		if(da14580Version != null){  //如果有da的version，先按照da的处理
			readData.setManufacturer(Manufacturer.DA14580);
		}
		if(nrf51822MAMinor!=null){
			readData.setManufacturer(Manufacturer.NRF51822);
		}
		
		switch (readData.manufacturer()) {
		case DA14580:
			bluetoothGatt.readCharacteristic(da14580Version);
			break;
		case NRF51822:
			//判断版本号是否存在
			if(nrf51822Version == null){ //老版本
				// Without a version characteristic, success is reported at once with no password
				// check. A fixed version string is parsed and stored so that later version checks
				// have a value.
				singleBeaconCallback.onConnectResult(0);
				readData.nordicVersion = NordicVersion.parserVersion("000.000.000.001");
				bluetoothGatt.readCharacteristic(nrf51822UUID);
			}else{
				bluetoothGatt.readCharacteristic(nrf51822Version);
			}
			break;
		}
	}
	
	private void serRead(BluetoothGattCharacteristic characteristic){
		UUID cha_uuid_base = characteristic.getUuid();
		switch (readData.manufacturer()) {
		case DA14580:
			//判断针对不同的情况去处理
			if(cha_uuid_base.equals(BeaconConfig.da14580VersionUUID)){  //针对VersionUUID 的处理
				// The version string is read from offset 0; a null mapping rejects the device with
				// code 2.
				String ver = characteristic.getStringValue(0);
				readData.version = VersionCode.mappingCode(ver);
				Logger.e("debug_version", ver);
				//对版本进行过滤 
				if(readData.version == null){   //不是我们的合法版本号
					singleBeaconCallback.onConnectResult(2);
					disconn();
					return;
				}else{
					System.out.println(readData.version.versionInfo+"---versionInfo");
					// Below VERSION_12 the password is read and compared. From VERSION_12 on, it
					// is read only when passPro is exactly 0x0A (Android's PROPERTY_READ 0x02 plus
					// PROPERTY_WRITE 0x08). Otherwise connPassword twice plus "1" is written, and
					// serWrite judges by the write status.
					if(readData.version.getMaxCode() < VersionCode.VERSION_12.getMaxCode()){ 			//1.2版本以下
						System.out.println("1.2版本下获取密码的方式");
						withInRead_password = afterConnRead;
						bluetoothGatt.readCharacteristic(da14580Password);
					}else{	//else 获取另外的方式
						if(passPro != 0xa){   //不可读的话就直接写密码过去
							withInRead_password = afterConnRead;
							da14580Password.setValue(connPassword+connPassword+"1");
							bluetoothGatt.writeCharacteristic(da14580Password);
						}else{
							withInRead_password = afterConnRead;
							bluetoothGatt.readCharacteristic(da14580Password);
						}
					}
				}

				//对读取密码进行过滤
			}else if(cha_uuid_base.equals(BeaconConfig.da14580PasswordUUID)){  //针对PasswordUUID的处理
				switch (withInRead_password) {
				case afterConnRead:  //连接读
					// The stored password is read as a string from offset 6; an exact match passes
					// the connect check and starts the data read.
					String value = characteristic.getStringValue(6);
					if(connPassword.equals(value)){
						singleBeaconCallback.onConnectResult(0);
						readda14580Data();	
					}else{
						singleBeaconCallback.onConnectResult(8);
						disconn();
					}
					break;
				case beforeUpdataRead:  //获取密码写
					// Writes old and new password with no trailing flag; serWrite then switches to
					// afterUpdateRead and reads the password back to verify it.
					da14580Password.setValue((connPassword+updatePassword).getBytes());
					bluetoothGatt.writeCharacteristic(da14580Password);
					break;
				case afterUpdateRead:  //更新密码
					// Read from offset 6 again; the update succeeds only if the value equals
					// updatePassword exactly.
					String newPassword = characteristic.getStringValue(6);
					if(newPassword.equals(updatePassword)){
						singleBeaconCallback.onPasswordUpdataResult(0);
						connPassword = newPassword;
					}else{
						singleBeaconCallback.onPasswordUpdataResult(3);
					}
					// -1 matches no case, so password callbacks after the update are ignored.
					withInRead_password = -1;
					break;
				}
				
			}else if(cha_uuid_base.equals(BeaconConfig.da14580GainUUID)){  //针对Gain的处理
				byte[] gaindata = characteristic.getValue();
				// Gain is byte 3, so fewer than four bytes end the connection.
				if(gaindata == null || gaindata.length < 4){
					disconn();
					return;
				}
				byte gain = gaindata[3];
				readData.setGain(gain);			
				//判断da的险版本 ，1.3以上
				if(readData.version.getMaxCode()>=VersionCode.VERSION_13.getMaxCode()){
					//写eddy
					withInWrite_eddystone = beforeWriteEddy;
					// From VERSION_13, a fixed two-byte value is written in phase beforeWriteEddy.
					// Its write callback reads the characteristic back, and that read fills the
					// Eddystone fields before data is read.
					da14580Eddystone.setValue(new byte[]{0x0a,0x5a});
					bluetoothGatt.writeCharacteristic(da14580Eddystone);
				}else{ //续读data
					bluetoothGatt.readCharacteristic(da14580Data);
				}
				
			}else if(cha_uuid_base.equals(BeaconConfig.da14580DataUUID)){   //针对data的处理
				BeaconData.debugParam("debug_data", characteristic.getValue());
				// The DA14580 read chain ends here: the data value is parsed into readData, and
				// the whole object is reported.
				readData.load_da14580_Data(characteristic.getValue());
				singleBeaconCallback.onBeaconDataGet(readData);
				readData.debugData();
			}else if(cha_uuid_base.equals(BeaconConfig.da14580EddystoneUUID)){   //针对eddy的处理
				byte[] value = characteristic.getValue();
				// A valid value either starts with 0xFF or has at least 21 bytes: mode in byte 0,
				// UID in bytes 1 to 20, URL from byte 21 to the end. A 30-byte value gives a
				// 20-byte UID and a 9-byte URL.
				if(value == null || value.length == 0 || ((value[0]&0xFF) != 0xFF && value.length < 21)){
					disconn();
					return;
				}
				StringBuilder builder = new StringBuilder();
				for (byte b : value) {
				    builder.append(String.format("%02X", b&0xff));
					builder.append(",");
				}
				Logger.i("debug", builder.toString());
				
				// A first byte of 0xFF means no Eddystone data, so iBeacon mode and the default
				// UID and URL are used.
				if((value[0]&0xFF) == 0xFF){  //全是f说明老版本
					readData.advMode = AdvMode.IBEACON;
					//赋值URL UID
					readData.setUIDData(UIDBean.defaultUID);
					readData.setURLData(URLBean.defaultURL);
				}else{
					//数据正常 解析出来
					readData.advMode = AdvMode.mappingMode(value[0]);
					//uid
					byte[] uid = new byte[20];
					System.arraycopy(value, 1, uid, 0, uid.length);
					readData.setUIDData(UIDBean.parserData(uid));
					//url
					byte[] url = new byte[value.length-21];
					System.arraycopy(value, 21, url, 0, url.length);
					readData.setURLData(URLBean.parserData(url));
				}

				// Either way, the chain continues with the data read, which reports readData.
				bluetoothGatt.readCharacteristic(da14580Data);
			}
			break;
		case NRF51822:
			if(cha_uuid_base.equals(BeaconConfig.nrf51822Version)){			
				String version = characteristic.getStringValue(0);
				Log.e("denug_nordic_vertsion", version);
				readData.nordicVersion = NordicVersion.parserVersion(version);
				// Version 1.2 or later enables notifications and waits for onDescriptorWrite to
				// send the password. Versions 1.0 and 1.1, and anything below 1.0, skip the check,
				// report 0 and read the UUID; for example, 1.1 has major 1 and minor 1 and takes
				// the inner else.
				if(readData.nordicVersion.getMajor()>=1){
					if(readData.nordicVersion.getMajor()>1||readData.nordicVersion.getMinor()>=2){
						bluetoothGatt.setCharacteristicNotification(nrf51822Notify, true);
						// CLIENT_CHARACTERISTIC_CONFIG is the standard descriptor through which a
						// client turns notifications on; writing ENABLE_NOTIFICATION_VALUE to it
						// lets the device push auth results.
						BluetoothGattDescriptor descriptor=nrf51822Notify.getDescriptor(BeaconConfig.CLIENT_CHARACTERISTIC_CONFIG);
						descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						bluetoothGatt.writeDescriptor(descriptor);
					}else{
						//1.0,1.1版本之间跳过验证阶断，直接续读data
						singleBeaconCallback.onConnectResult(0);
						bluetoothGatt.readCharacteristic(nrf51822UUID);
					}
					
				}else{
					//1.0以下直接let不管了 直接连接成功 和读取数据
					singleBeaconCallback.onConnectResult(0);
					bluetoothGatt.readCharacteristic(nrf51822UUID);
				}
			}else if(cha_uuid_base.equals(BeaconConfig.nrf51822UUID)){
				byte[] value = characteristic.getValue();
				StringBuilder builder = new StringBuilder();
				// UUID bytes become an uppercase hex string with no separators; bytes 0xAB 0x01
				// give "AB01".
				for (byte b : value) {
					builder.append(String.format("%02X", b&0xff)); 
				}
				Log.e("debug_reaf_nordic_uuid", builder.toString());
				readData.setUuid(builder.toString());
				bluetoothGatt.readCharacteristic(nrf51822MAMinor);
			}else if(cha_uuid_base.equals(BeaconConfig.nrf51822MajorMinor)){
				byte[] value = characteristic.getValue();
				if(value == null || value.length < 4){
					disconn();
					return;
				}
				// Major and minor are big-endian 16-bit values; bytes 0x01 0x2C give 256 + 44 =
				// 300.
				int major = (value[0]&0xFF)*0x100+(value[1]&0xFF);
				int manor = (value[2]&0xFF)*0x100+(value[3]&0xFF);
				readData.setMajor(major);
				readData.setMinor(manor);
				Log.e("debug_reaf_nordic_uuid", readData.getMajor()+"___"+readData.getMinor());
				//续读数据
				bluetoothGatt.readCharacteristic(nrf51822Name);
			}else if(cha_uuid_base.equals(BeaconConfig.nrf51822Name)){
				String value = characteristic.getStringValue(0);
				Log.e("debug_data_name", value);
				readData.setDeviceName(value);
				bluetoothGatt.readCharacteristic(nrf51822Battery);
			}else if(cha_uuid_base.equals(BeaconConfig.nrf51822Battery)){
				byte[] batteryValue = characteristic.getValue();
				if(batteryValue == null || batteryValue.length == 0){
					disconn();
					return;
				}
				// Only byte 0 is used, read as 0 to 255; this read ends the NRF51822 chain and
				// reports readData.
				int valueint = batteryValue[0]&0xFF;
				readData.parserNrfBattery(valueint);
				singleBeaconCallback.onBeaconDataGet(readData);
				readData.debugData();
			}
			break;
		}
	}
	
	/**
	 * Continues the same chains as serRead. For DA14580, the characteristic UUID and the phase
	 * fields pick the next step; for NRF51822, any failed write disconnects.
	 */
	private void serWrite(BluetoothGattCharacteristic characteristic,int status){
		UUID cha_uuid_base = characteristic.getUuid();
		switch (readData.manufacturer()) {
		case DA14580:
			if(cha_uuid_base.equals(BeaconConfig.da14580PasswordUUID)){ //密码返回
				switch (withInRead_password) {
				case afterConnRead:
					// A written password check is judged by status alone: success starts the data
					// read, and any failure is reported as 8 before disconnecting.
					if(status == BluetoothGatt.GATT_SUCCESS){  //验证成功 通过连接回调 写读
						singleBeaconCallback.onConnectResult(0);
						readda14580Data();
					}else{
						Log.i("gatt", status== BluetoothGatt.GATT_SUCCESS ? "密码正确" : "密码错误");
						singleBeaconCallback.onConnectResult(8);	
						disconn();
					}
					break;
				case beforeUpdataRead:
					// Old firmware: after the combined write, the password is read back and
					// checked in serRead under afterUpdateRead.
					withInRead_password = afterUpdateRead;
					bluetoothGatt.readCharacteristic(da14580Password);
					break;
				case afterUpdateRead:
					// Newer firmware: the write status alone decides the update result.
					if(status == BluetoothGatt.GATT_SUCCESS){
						singleBeaconCallback.onPasswordUpdataResult(0);
						connPassword = updatePassword;
					}else{
						singleBeaconCallback.onPasswordUpdataResult(3);
					}
					withInRead_password = -1;
					break;
				}
				
			}else if(cha_uuid_base.equals(BeaconConfig.da14580GainUUID)){ //gain回调
				// Only a successful gain write continues. VERSION_13 and later send the first
				// Eddystone chunk; older versions send the first data chunk.
				if(status == BluetoothGatt.GATT_SUCCESS){
					//判断版本走不同的数据北写
					//判断da的险版本 ，1.3以上
					if(readData.version.getMaxCode()>=VersionCode.VERSION_13.getMaxCode()){
						//写eddy
						withInWrite_eddystone = afterWriteEddy;
						da14580Eddystone.setValue(eddyDataArray.get(eddydataIndex++));
						bluetoothGatt.writeCharacteristic(da14580Eddystone);
					}else{
						da14580Data.setValue(beacondataArray.get(beacodataIndex++));
						bluetoothGatt.writeCharacteristic(da14580Data);
					}
				}
			}else if(cha_uuid_base.equals(BeaconConfig.da14580DataUUID)){ //数据返回
				if(status == BluetoothGatt.GATT_SUCCESS){
					// Chunks 1 to 3 follow chunk 0, and the update is reported once the fourth
					// write succeeds; a failed data write ends the chain.
					if(beacodataIndex < 4){
						da14580Data.setValue(beacondataArray.get(beacodataIndex++));
						bluetoothGatt.writeCharacteristic(characteristic);
					}else{
						System.out.println("数据写完成了");
						singleBeaconCallback.onDataUpdateResult(0);
					}
				}
			}else if(cha_uuid_base.equals(BeaconConfig.da14580EddystoneUUID)){   //针对eddy的处理
				switch (withInWrite_eddystone) {
				// This write came from the read path, so the value is read back to load the
				// Eddystone fields.
				case beforeWriteEddy:
					bluetoothGatt.readCharacteristic(da14580Eddystone);
					break;
				case afterWriteEddy:
					// After three Eddystone chunks, the data chunks start from beacodataIndex,
					// which is still 0 on this path.
					if(eddydataIndex<3){
						withInWrite_eddystone = afterWriteEddy;
						da14580Eddystone.setValue(eddyDataArray.get(eddydataIndex++));
						bluetoothGatt.writeCharacteristic(da14580Eddystone);
					}else{
						da14580Data.setValue(beacondataArray.get(beacodataIndex++));
						bluetoothGatt.writeCharacteristic(da14580Data);
					}
					break;
				}
			}
			break;
		case NRF51822:
			if(status == BluetoothGatt.GATT_SUCCESS){ //写入成功
				if(cha_uuid_base.equals(BeaconConfig.nrf51822UUID)){ 
					//生成赋值
					int maj_1 = (writeData.getMajor()&0xFF00)>>8;
					int maj_2 = writeData.getMajor()&0xFF;
					int min_1 = (writeData.getMinor()&0xFF00)>>8;
					int min_2 = writeData.getMinor()&0xFF;
					byte[] majorminordata = new byte[4];
					majorminordata [0] = (byte)maj_1;
					majorminordata [1] = (byte)maj_2;
					majorminordata [2] = (byte)min_1;
					majorminordata [3] = (byte)min_2;
					nrf51822MAMinor.setValue(majorminordata);
					bluetoothGatt.writeCharacteristic(nrf51822MAMinor);
				}else if(cha_uuid_base.equals(BeaconConfig.nrf51822MajorMinor)){
					// For major version below 1, the update ends after major/minor; otherwise the
					// name is written too.
					if(readData.nordicVersion.getMajor()<1){ //1.0以下版本到此为止
						singleBeaconCallback.onDataUpdateResult(0);
						return;
					}
					//走到这里1.0以上的
					String name = writeData.getDeviceName();
					// Names longer than 9 characters are cut to 9; shorter ones go through
					// BeaconData.append0 with target length 9.
					if(name.length()>9){      //名字太长
						name = name.substring(0, 9);
					}else if(name.length()<9){   //名字缺少补0
						name = BeaconData.append0(9, name);
					}
					nrf51822Name.setValue(name);
					bluetoothGatt.writeCharacteristic(nrf51822Name);
				}else if(cha_uuid_base.equals(BeaconConfig.nrf51822Name)){
					singleBeaconCallback.onDataUpdateResult(0);
				}else if(cha_uuid_base.equals(BeaconConfig.nrf51822Auth)){ //密码
					// The auth write completion carries no verdict; the answer comes as a
					// notification handled by serNotity.
					Log.i("gatt", "写密码回调 nordic__len===>"+characteristic.getValue().length);
				}
			}else{
				disconn();
			}
			break;
		}
	}

	//--------------------------帮助函数----------------------------------------------
	private void readda14580Data(){
		// Firmware above VERSION_01 reads gain first, which leads on to Eddystone or data;
		// otherwise the data characteristic is read directly, and that read ends the chain.
		if(readData.version.getMaxCode() > VersionCode.VERSION_01.getMaxCode())  //1.1版本 需要读取gain
			bluetoothGatt.readCharacteristic(da14580Gain);
		else
			bluetoothGatt.readCharacteristic(da14580Data);
	}
	
	/**
	 * Blocks the calling thread; it is used once, in the connect callback before discovery.
	 */
	private static void sleep(int time){
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
}
