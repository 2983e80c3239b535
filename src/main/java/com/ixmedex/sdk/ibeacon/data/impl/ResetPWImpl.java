/*
 * Changes a beacon's password over Bluetooth LE as a chain of GATT callbacks. resetPassword stores
 * the new password and connects. A successful connect triggers service discovery, and serService
 * keeps the chip-specific characteristics it finds and reads the version. serRead then picks a
 * write path for that chip and version, and serWrite or serNotity confirms the change. The result
 * code goes to resetCallback, followed by disconn. The callbacks share state, bluetoothGatt,
 * manufacturer and withInRead_password, so one instance serves one reset at a time.
 */
package com.ixmedex.sdk.ibeacon.data.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.ixmedex.sdk.ibeacon.data.BeaconConfig;
import com.ixmedex.sdk.ibeacon.data.BeaconData;
import com.ixmedex.sdk.ibeacon.data.ConnState;
import com.ixmedex.sdk.ibeacon.data.Manufacturer;
import com.ixmedex.sdk.ibeacon.data.NordicVersion;
import com.ixmedex.sdk.ibeacon.data.VersionCode;
import com.ixmedex.sdk.ibeacon.data.callback.PWResetCallback;
import com.ixmedex.sdk.ibeacon.data.dao.ConnDao;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * 实现修改密码的实体类
 * */
public class ResetPWImpl implements ConnDao{
    private PWResetCallback resetCallback;
    private String password;//新密码
    private Manufacturer manufacturer;
	/**
	 * Set to CONNECTED on connect. disconn and cancelTask set it to DISCONNECTED before
	 * disconnecting, so the disconnect callback that follows only closes the GATT instead of
	 * reporting 6.
	 */
	protected ConnState state;
	protected BluetoothGatt bluetoothGatt;
    /**
     * Set by cancelTask when no connection exists yet; checked once the connect callback arrives.
     */
    private boolean isCancelTask = false;
    private List<BluetoothGattService> services = null;
    private List<BluetoothGattCharacteristic> bluetoothGattCharacteristics = null;
    private VersionCode versionCode;
    NordicVersion nordicVersion =  null;
	
    private static final int beforeUpdataRead = 1;
    private static final int afterUpdateRead = 2;
    
    /**
     * DA14580 phase: beforeUpdataRead while the current password is read and the new one written,
     * afterUpdateRead while the result is checked, and -1 once done so later callbacks fall to
     * default and do nothing.
     */
    private int withInRead_password = beforeUpdataRead;
    
    
    /**
     * Filled by serService by UUID match; each stays null when the device lacks that
     * characteristic.
     */
    public BluetoothGattCharacteristic da14580Version,da14580Password;
    public BluetoothGattCharacteristic nrf51822MAMinor,nrf51822Password,nrf51822Notify,nrf51822Version;

    final BluetoothGattCallback gattCallback =  new BluetoothGattCallback() {
		
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,int newState) {
			super.onConnectionStateChange(gatt, status, newState);
			if(status == BluetoothGatt.GATT_SUCCESS){
				if(newState == BluetoothProfile.STATE_CONNECTED){
					state = ConnState.CONNECTED;
					bluetoothGatt = gatt;
					if(isCancelTask){
						cancelTask();
					}else{
						//没有取消
						sleep(300);
						gatt.discoverServices();
					}
				}else if(state == ConnState.CONNECTED){
					Log.e("gatt", "连接断开,异常断开的");
					resetCallback.OnResetresult(6);
					disconn();
					gatt.close();
				}else{
					gatt.close();
				}
			}else{
				//连接失败
				resetCallback.OnResetresult(6);
				gatt.close();
			}
		}
		
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			super.onServicesDiscovered(gatt, status);
			if(status != BluetoothGatt.GATT_SUCCESS){
				disConn4Exception();
			}else{
				serService();
			}
				
		}
		
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicRead(gatt, characteristic, status);
			if(status != BluetoothGatt.GATT_SUCCESS){
				disConn4Exception();
				return;
			}
			serRead(characteristic);
		}
		
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic) {
			super.onCharacteristicChanged(gatt, characteristic);
			serNotity(characteristic);
		}
		
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorWrite(gatt, descriptor, status);
			if(status == BluetoothGatt.GATT_SUCCESS){
				// Only the NRF51822 1.2+ path writes a descriptor. The password is sent twice
				// followed by the character 3; for example "1234" is sent as "123412343". The
				// outcome arrives later through serNotity.
				nrf51822Password.setValue(password+password+3);
				bluetoothGatt.writeCharacteristic(nrf51822Password);
			}else{
				disConn4Exception();
			}
			
		}
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicWrite(gatt, characteristic, status);
			serWrite(characteristic, status);
		}
	};
    
    /**
     * 实例化实体类
     * @param resetCallback 回调
     * */
    public ResetPWImpl(PWResetCallback resetCallback) {
		this.resetCallback = resetCallback;
	}
    /**
     * 开始任务
     * @param address 蓝牙地址
     * @param context 上下文
     * @param password 新的密码
     * */
    public void resetPassword(String address,Context context,String password) {
    	// Must be set before conn, because the callbacks read it.
    	this.password = password;
    	conn(address, context);
	}
    /**
     * 取消任务
     * */
    public void cancelTask() {
    	if(state == ConnState.CONNECTED){
			//断开连接,连接成功
			state = ConnState.DISCONNECTED;
			bluetoothGatt.disconnect();
		}else{
			//还没有成功，设置标志位
			isCancelTask = true;
		}
	}

	@Override
	public void conn(String address, Context context) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		bluetoothGatt = device.connectGatt(context, false, gattCallback);
	}

	@Override
	public void disconn() {
		if(state == ConnState.CONNECTED){
			//断开连接,连接成功
			state = ConnState.DISCONNECTED;
			bluetoothGatt.disconnect();
		}
	}
	/**
	 * 出现异常需要主动断开连接
	 * */
	private void disConn4Exception(){
		if(state == ConnState.CONNECTED){
			//断开连接,连接成功
			bluetoothGatt.disconnect();
		}
	}
	/**
	 * Walks every characteristic of every service; if a UUID appears more than once, the last
	 * match wins.
	 */
	private void serService() {
		System.out.println("处理service");
		services = bluetoothGatt.getServices();
		
		Iterator<BluetoothGattService> iterator = services.iterator();
		while (iterator.hasNext()) {
			BluetoothGattService service = iterator.next();
			bluetoothGattCharacteristics = service.getCharacteristics();
			Iterator<BluetoothGattCharacteristic> charIterator = bluetoothGattCharacteristics.iterator();
			while (charIterator.hasNext()) {
				BluetoothGattCharacteristic bluetoothGattCharacteristic = charIterator.next();
				UUID tempuuid = bluetoothGattCharacteristic.getUuid();
				if(tempuuid.equals(BeaconConfig.da14580VersionUUID)){
					da14580Version = bluetoothGattCharacteristic;
					continue;
				}
				if(tempuuid.equals(BeaconConfig.da14580PasswordUUID)){
					da14580Password = bluetoothGattCharacteristic;
					continue;
				}
				
				if(tempuuid.equals(BeaconConfig.nrf51822MajorMinor)){
					nrf51822MAMinor = bluetoothGattCharacteristic;
					continue;
				}
				if(tempuuid.equals(BeaconConfig.nrf51822Auth)){
					nrf51822Password = bluetoothGattCharacteristic;
					continue;
				}
				if(tempuuid.equals(BeaconConfig.nrf51822Version)){
					nrf51822Version = bluetoothGattCharacteristic;
					continue;
				}
				if(tempuuid.equals(BeaconConfig.nrf51822Notify)){
					nrf51822Notify = bluetoothGattCharacteristic;
					continue;
				}
			}
		}
		//如果没有获取到我们想要的产品
		if(da14580Version==null&&nrf51822MAMinor==null){
			Log.e("gatt", "不是我们的产品");
			resetCallback.OnResetresult(2);
			disconn();
			return;
		}
		//厂商类型
		if(da14580Version!=null){
			manufacturer = Manufacturer.DA14580;
		}
		// Checked second, so NRF51822 wins when both are present.
		if(nrf51822MAMinor!=null){
			manufacturer = Manufacturer.NRF51822;
		}
		switch (manufacturer) {
		case DA14580:
		{
			System.out.println("da14580的芯片");
			bluetoothGatt.readCharacteristic(da14580Version);
		}
			break;
		case NRF51822:
			System.out.println("51822的芯片");
			// Without a version characteristic, a fixed version is assumed and success is reported
			// with no password write.
			if(nrf51822Version==null){
				nordicVersion = NordicVersion.parserVersion("000.000.000.001");
				resetCallback.OnResetresult(0);
				disconn();
			}else{
				bluetoothGatt.readCharacteristic(nrf51822Version);
			}
			break;
		default:
			break;
		}
		
	}
	
	private void serRead(BluetoothGattCharacteristic characteristic) {
		UUID tempuuid = characteristic.getUuid();
		Log.e("gatt", "uuid"+tempuuid.toString());
		switch (manufacturer) {
		case DA14580:
		{
			//版本
			if(tempuuid.equals(BeaconConfig.da14580VersionUUID)){
				String version = characteristic.getStringValue(0);
				versionCode = VersionCode.mappingCode(version);
				// Versions below VERSION_12 read the current password first. Later versions write
				// the password twice plus "0" directly; for example "1234" becomes "123412340".
				if(versionCode.getMaxCode()<VersionCode.VERSION_12.getMaxCode()){
					System.out.println("1.2版本下获取密码的方式");
					withInRead_password = beforeUpdataRead;
					bluetoothGatt.readCharacteristic(da14580Password);//请读取密码
				}else{
					withInRead_password = afterUpdateRead;
					da14580Password.setValue(password+password+"0");//设置新密码
					bluetoothGatt.writeCharacteristic(da14580Password);
				}
				break;
			}
			//密码
			if(tempuuid.equals(BeaconConfig.da14580PasswordUUID)){
				switch (withInRead_password) {
				case beforeUpdataRead:
					{
						// Old flow: writes the doubled password. serWrite then moves to
						// afterUpdateRead and reads it back for checking below.
						da14580Password.setValue((password+password).getBytes());
						bluetoothGatt.writeCharacteristic(da14580Password);
					}
					break;
				case afterUpdateRead:
					String temppwd = characteristic.getStringValue(0);
					// Read-back must equal the doubled password: 0 on a match, 5 otherwise.
					if(temppwd.equals(password+password)){
						//密码委修改成功
						resetCallback.OnResetresult(0);
					}else{
						resetCallback.OnResetresult(5);
					}
					withInRead_password = -1;
					disconn();
					break;
				default:
					break;
				}
				System.out.println();
				break;
			}
		}
			break;
		case NRF51822:
			if(tempuuid.equals(BeaconConfig.nrf51822Version)){
				//version
				String temp_version = characteristic.getStringValue(0);
				Log.e("denug_nordic_vertsion", temp_version);
				nordicVersion = NordicVersion.parserVersion(temp_version);
				// Only 1.2 and later (major above 1, or major 1 with minor >= 2) enables notifications
				// and writes the password. Every other version reports success and disconnects
				// without a write.
				if(nordicVersion.getMajor()>=1){
					if(nordicVersion.getMajor()>1||nordicVersion.getMinor()>=2){
						//1.2以后的版本 同时进行鉴权和重置，重置以后APP负责断开连接
						bluetoothGatt.setCharacteristicNotification(nrf51822Notify, true);
						BluetoothGattDescriptor descriptor = nrf51822Notify.getDescriptor(BeaconConfig.CLIENT_CHARACTERISTIC_CONFIG);
						descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						bluetoothGatt.writeDescriptor(descriptor);
					}else{
						//1.0/1.1 只需要鉴权
						resetCallback.OnResetresult(0);
						disconn();
					}
				}else {
					resetCallback.OnResetresult(0);
					disconn();
				}
				
			}
			break;
		default:
			break;
		}
	}
	/**
	 * 处理特征值写入的方法
	 * */
	private void serWrite(BluetoothGattCharacteristic bluetoothGattCharacteristic,int status) {
		UUID tempuuid = bluetoothGattCharacteristic.getUuid();
		switch (manufacturer) {
		case DA14580:
		{
			if(tempuuid.equals(BeaconConfig.da14580PasswordUUID)){
				switch (withInRead_password) {
				case beforeUpdataRead:
				{
					// First write of the old flow: switch phase and read the value back so serRead
					// can compare it.
					withInRead_password = afterUpdateRead;
					bluetoothGatt.readCharacteristic(da14580Password);
				}
					break;
				case afterUpdateRead:
					//请查看密码是否修改成功
					if(status==BluetoothGatt.GATT_SUCCESS){
						resetCallback.OnResetresult(0);
					}else{
						resetCallback.OnResetresult(5);
					}
					disconn();
					withInRead_password = -1;
					break;
				default:
					break;
				}
				System.out.println("");
				break;
			}
			if(tempuuid.equals(BeaconConfig.da14580EddystoneUUID)){
				
			}
		}
			break;
		default:
			break;
		}
	}
	/**
	 * 处理nrf的notify信息
	 * */
	private void serNotity(BluetoothGattCharacteristic characteristic){
		UUID uuid = characteristic.getUuid();
		byte[] data = characteristic.getValue();
		BeaconData.debugParam("debug_notify"+uuid.toString(), characteristic.getValue());
		switch (manufacturer) {
		case NRF51822:
		{
			if(uuid.equals(BeaconConfig.nrf51822Notify)){
				if(data[0]==0){
					//成功
					boolean flag = (data[1]==1)?true:false;
					if(flag){
						Log.e("debug_reset", "yes");
						resetCallback.OnResetresult(0);
					}else{
						Log.e("debug_reset", "no");
						resetCallback.OnResetresult(5);
					}
					disconn();
				}
			}
		}
			break;
		default:
			break;
		}
	}
	/**
	 * Blocks the calling callback thread; an interrupt is printed and the sleep ends early.
	 */
	private void sleep(int timer){
		try {
			Thread.sleep(timer);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
