/*
 * Drives one Bluetooth LE GATT session that writes a BeaconData configuration, and optionally a
 * new password, to a single beacon, and reports numeric result codes through
 * CodeCallback.onGetCode. modify packs the data and connects. Every later step is started from a
 * BluetoothGattCallback event, and each handler issues the next read, write or descriptor write
 * only after the previous one's callback, so requests are chained rather than queued. Service
 * discovery maps characteristic UUIDs to fields and picks a DA14580 or an NRF51822 chain. The
 * DA14580 chain reads a version, authenticates, then writes gain, Eddystone and beacon packets by
 * index and finally a password; the NRF51822 chain writes UUID, major/minor, name and password,
 * and gets authentication and password verdicts as notifications. The state, hasConn and
 * isStopTask fields are shared by stop/disconn and the callbacks, and decide which code a
 * disconnect reports.
 */
package com.ixmedex.sdk.ibeacon.data.impl;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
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
import com.ixmedex.sdk.ibeacon.data.callback.CodeCallback;
import com.ixmedex.sdk.ibeacon.data.dao.ConnDao;
import com.ixmedex.sdk.ibeacon.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Description: 连接单个beacon并写入参数
 */
public final class BatchImpl implements ConnDao {
    /**
     * nordic密码验证阶段
     */
    private static final byte nordic_Auth = 1;
    /**
     * nordic密码修改阶段
     */
    private static final byte nordic_Update = 2;

    /**
     * 连接状态
     */
    private ConnState state = ConnState.DISCONNECTED;

    /**
     * 连接密码
     */
    private String connPassword = null;
    /**
     * 新密码
     */
    private String newPassword = null;

    /**
     * Target device address; modify always connects to it, and every onGetCode call passes it back
     * so the listener can tell tasks apart.
     */
    private String mac;
    /**
     * 蓝牙句柄
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * 待设置的beacon参数
     */
    private BeaconData beaconData;
    /**
     * 待设置的beacon参数字节数组集合
     */
    private ArrayList<byte[]> beacondataArray;
    /**
     * 待设置的Eddystone参数
     */
    private ArrayList<byte[]> eddyDataArray;
    /**
     * 版本号
     */
    private VersionCode versionCode;

    /**
     * 厂商
     */
    private Manufacturer manufacturer;

    /**
     * 增益设置
     */
    private byte[] gainData = new byte[]{(byte) 0xff, 0x00, (byte) 0xc5, 0x00, 0x03};

    /**
     * beacon参数设置索引
     */
    private int beacodataIndex = 0;

    /**
     * eddy参数设置索引
     */
    private int eddydataIndex = 0;
    
    /**
     * 是否停止了该任务
     */
    private boolean isStopTask = false;

    /**
     * 消息监听
     */
    private CodeCallback codeCallback = null;


    /**
     * Packs the beacon data and resets both packet indexes and the task's flags before connecting,
     * so every call starts from the first packet. It connects to the MAC given to the constructor.
     */
    public void modify(Context context, BeaconData beaconData, String newPassword) {
        // A null newPassword skips the final password-change write, so the task ends with code 0
        // right after the last data packet (DA14580) or the name write (NRF51822).
        this.newPassword = newPassword;
        this.beaconData = beaconData;
        // Packed before connecting; the DA14580 data chain writes entries 0 to 3 of this list, one
        // per successful write callback.
        beacondataArray = beaconData.packData();
        beacodataIndex = 0;
        eddydataIndex = 0;
        // Cleared so that a link which drops before ever reaching the connected state is reported
        // as code 1 (or 6 if stopped), not as an interrupted session.
        hasConn = false;
        isStopTask = false;
        // Restarts NRF51822 notification handling in the authentication phase; it moves to the
        // update phase only after the name write.
        nordicVersionType = nordic_Auth;
        conn(mac, context);
    }

    /**
     * Sets the stop flag, and if a link is up, sets state to DISCONNECTED before disconnecting so
     * the disconnect callback takes the manual branch and reports 6. With no link yet, the flag
     * alone makes the connect callback report 6 and drop the link instead of discovering services.
     */
    public void stop() {
        this.isStopTask = true;
        if (state == ConnState.CONNECTED) {
            state = ConnState.DISCONNECTED;
            bluetoothGatt.disconnect();
        }
    }

    /**
     * Codes sent to the callback, by where the code sends them: 0 finished, 1 never connected, 2
     * unrecognised device or version, 3 password rejected, 4 write or link failure, 5 progress
     * with a percentage text, 6 task stopped.
     */
    public BatchImpl(CodeCallback codeCallback, String mac, String connPassword) {
        this.codeCallback = codeCallback;
        this.connPassword = connPassword;
        this.mac = mac;
    }

    @Override
    public void conn(final String mac, Context context) {
    	// With autoConnect false, a direct connection attempt starts; its result arrives in
    	// onConnectionStateChange, which replaces this handle with the callback's gatt once
    	// connected.
    	bluetoothGatt = adapter.getRemoteDevice(mac)
                .connectGatt(context, false, callback);
    }

    @Override
    public void disconn() {
        Logger.i("gatt", state.toString());
        // Setting state first matters: the later disconnect callback then sees DISCONNECTED and
        // takes the manual branch instead of reporting 4. When not connected, only isStopTask is
        // set, and the connect callback checks it to abort with code 6.
        if (state == ConnState.CONNECTED) {
            state = ConnState.DISCONNECTED;
            Logger.i("gatt", "close");
            bluetoothGatt.disconnect();
        } else{
        	isStopTask = true;
        }
    }

    /**
     * 异常掉线
     */
    private void disConn4Exception() {
        // Leaves state as CONNECTED, so the resulting disconnect callback takes the interrupted
        // branch and reports code 4; used for failed discovery, reads and descriptor writes.
        if (state == ConnState.CONNECTED) {
            bluetoothGatt.disconnect();
        }
    }

    /**
     * 蓝牙连接回调
     */
    private final BluetoothGattCallback callback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Logger.d("gatt", "status__>" + status + "___newStatus__>" + newState);
            // The OR lets any disconnect through whatever its status, so drops with error statuses
            // still reach the bookkeeping below; other non-success events fall to the else branch.
            if (status == BluetoothGatt.GATT_SUCCESS || newState == BluetoothGatt.STATE_DISCONNECTED) {
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                	hasConn = true;
                	state = ConnState.CONNECTED;
                    bluetoothGatt = gatt;
                    // Blocks the GATT callback thread for 300 ms before discovery; a stop
                    // requested before the link came up is honoured by the check just below.
                    sleep(300);
                    if(!isStopTask){
                    	gatt.discoverServices();
                    } else{
                    	codeCallback.onGetCode(6, mac, "");
                    	// Cleared before disconn so the later manual-disconnect callback does not
                    	// report code 6 a second time.
                    	isStopTask = false;
                    	disconn();
                    }
                } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                	//前期还没连接上
                	if(!hasConn){
                		// hasConn false means the attempt failed before any connected event, for
                		// example by timing out; the client is closed either way.
                		Logger.i("gatt", "连接超时");
                		codeCallback.onGetCode(isStopTask ? 6 : 1, mac, "");
                		gatt.close();
                	} else{
                		//以前连接上了
                		if(state == ConnState.CONNECTED){
                			// State still CONNECTED means neither disconn nor stop ran first, so
                			// the drop was unexpected; disConn4Exception also ends up here on
                			// purpose.
                			Logger.i("gatt", "连接中断");
                			codeCallback.onGetCode(4, mac, "");
                		} else{
                			// Reached after disconn or stop; code 6 is sent only for a stopped
                			// task, because finished or failed tasks already reported 0, 2, 3 or 4
                			// before disconnecting.
                			Logger.i("gatt", "连接断开,手动断开的");
                			if(BatchImpl.this.isStopTask){
                				codeCallback.onGetCode(6, mac, "");
                			}
                		}
                		// Every disconnect after a connection closes the client, so each modify
                		// call opens a fresh one.
                		gatt.close();
                	}
                }
            } else {
                // A link that comes up with a non-success status is reported as a failure (or as
                // stopped) and closed.
                codeCallback.onGetCode(isStopTask ? 6 : 4, mac, "");
                gatt.close();
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                disConn4Exception();
            } else {
                // Only a successful discovery maps characteristics; any other status ends the
                // session through the interrupted path.
                serService();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                disConn4Exception();
            } else {
                serRead(characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // Passed on with its status, because serWrite decides per characteristic which code a
            // failed write produces.
            serWrite(characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Reached only on the NRF51822 chain after notifications are enabled. The phase is
                // set to authentication first so the device's verdict, which arrives later through
                // onCharacteristicChanged, is read as an auth result.
                nordicVersionType = nordic_Auth;
                //连接密码+连接密码+修改位
                nrf51822Auth.setValue(connPassword + connPassword + "1");
                bluetoothGatt.writeCharacteristic(nrf51822Auth);
            } else {
                disConn4Exception();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Only NRF51822 notifications are acted on; they carry the auth and password-change
            // verdicts.
            serNotity(characteristic);
        }
    };


    // 普通修改
    public BluetoothGattCharacteristic da14580Version, da14580Data, da14580Password, da14580Gain, da14580Eddystone;

    // nordic修改
    public BluetoothGattCharacteristic nrf51822MAMinor, nrf51822UUID;
    private BluetoothGattCharacteristic nrf51822Name, nrf51822Version, nrf51822Notify, nrf51822Auth;

    /**
     * Tells serNotity whether a notification answers the authentication write (nordic_Auth) or the
     * password-change write (nordic_Update).
     */
    private byte nordicVersionType = nordic_Auth;

    /**
     * Parsed NRF51822 version; it decides whether notification-based authentication runs and
     * whether the name is written.
     */
    private NordicVersion nordicVersion;

    private List<BluetoothGattService> services = null;
    private List<BluetoothGattCharacteristic> bluetoothGattCharacteristics = null;
    /**
     * Property bitmask of the DA14580 password characteristic; 10 is exactly PROPERTY_READ |
     * PROPERTY_WRITE, and only then is the stored password read and compared locally instead of
     * written for the device to check.
     */
    private int passPro = 0;
    /**
     * True while a password write is the authentication write, false once it carries the new
     * password; serWrite uses it to map that write's result to continue, 0, 3 or 4.
     */
    private boolean isAuthPassword = true;
    /**
     * Set on the first connected event of a task and reset by modify; separates a failed
     * connection attempt from a later drop.
     */
    private boolean hasConn =  false;
    /**
     * 数据通知回调,回调时候直接发送数据
     *
     * @param characteristic 回调特征量
     */
    private void serNotity(BluetoothGattCharacteristic characteristic) {
        final UUID uuid = characteristic.getUuid();
        byte[] data = characteristic.getValue();
        BeaconData.debugParam("debug_notify" + uuid.toString(),
                characteristic.getValue());
        switch (manufacturer) {
            case NRF51822:
                if (uuid.equals(BeaconConfig.nrf51822Notify)) {
                    // A first byte other than 0 is ignored; a second byte of 1 counts as success.
                    if (data[0] == 0) {
                        boolean authRight = data[1] == 1;
                        if (authRight) {
                            if (nordicVersionType == nordic_Auth) {
                                Log.e("debug_nordic", "通过验证");
                                // Authentication passed, so the write chain starts with the UUID;
                                // serWrite's NRF51822 branch continues from its callback.
                                nrf51822UUID.setValue(BeaconData.uuidString2UUID(beaconData.getUuid()));
                                bluetoothGatt.writeCharacteristic(nrf51822UUID);
                            } else if (nordicVersionType == nordic_Update) {
                                Log.e("debug_nordic", "修改密码成功");
                                // A successful password change is the last step of the NRF51822
                                // chain.
                                codeCallback.onGetCode(0, mac, "");
                                disconn();
                            }
                        } else {
                            if (nordicVersionType == nordic_Auth) {
                                Log.e("debug_nordic", "没有通过验证");
                                codeCallback.onGetCode(3, mac, "");
                                disconn();
                            } else if (nordicVersionType == nordic_Update) {
                                Log.e("debug_nordic", "修改密码失败");
                                codeCallback.onGetCode(4, mac, "");
                                disconn();
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * 发现服务
     */
    private void serService() {
        Logger.i("batch_", "处理service");
        services = bluetoothGatt.getServices();
        int allSize = services.size();
        // The first two services in discovery order are skipped; only the rest are searched for
        // the known characteristic UUIDs.
        services = services.subList(2, allSize);
        for (BluetoothGattService bluetoothGattService : services) {
            bluetoothGattCharacteristics = bluetoothGattService
                    .getCharacteristics();

            for (BluetoothGattCharacteristic bluetoothGattCharacteristic : bluetoothGattCharacteristics) {
                UUID charUuid = bluetoothGattCharacteristic.getUuid();
                if (charUuid.equals(BeaconConfig.da14580VersionUUID)) {
                    da14580Version = bluetoothGattCharacteristic;
                } else if (charUuid.equals(BeaconConfig.da14580DataUUID)) {
                    da14580Data = bluetoothGattCharacteristic;
                } else if (charUuid.equals(BeaconConfig.da14580PasswordUUID)) {
                    da14580Password = bluetoothGattCharacteristic;
                    // Saved for the version-read step, where it chooses between reading and
                    // writing the password.
                    passPro = da14580Password.getProperties();
                } else if (charUuid.equals(BeaconConfig.da14580GainUUID)) {
                    da14580Gain = bluetoothGattCharacteristic;
                }else if(charUuid.equals(BeaconConfig.da14580EddystoneUUID)){
                    da14580Eddystone = bluetoothGattCharacteristic;
                }else if (charUuid.equals(BeaconConfig.nrf51822MajorMinor)) {
                    nrf51822MAMinor = bluetoothGattCharacteristic;
                } else if (charUuid.equals(BeaconConfig.nrf51822UUID)) {
                    nrf51822UUID = bluetoothGattCharacteristic;
                } else if (charUuid.equals(BeaconConfig.nrf51822Name)) {
                    nrf51822Name = bluetoothGattCharacteristic;
                } else if (charUuid.equals(BeaconConfig.nrf51822Version)) {
                    nrf51822Version = bluetoothGattCharacteristic;
                } else if (charUuid.equals(BeaconConfig.nrf51822Notify)) {
                    nrf51822Notify = bluetoothGattCharacteristic;
                } else if (charUuid.equals(BeaconConfig.nrf51822Auth)) {
                    nrf51822Auth = bluetoothGattCharacteristic;
                }
            }
        }

        // Neither the DA14580 version nor the NRF51822 major/minor characteristic was found, so
        // code 2 is reported and the link dropped.
        if (da14580Version == null && nrf51822MAMinor == null) {
            // not our product
            Logger.i("gatt", "不是我们的产品");
            codeCallback.onGetCode(2, mac, "");
            disconn();
            return;
        }

        if (da14580Version != null) {
            manufacturer = Manufacturer.DA14580;
        }

        // Checked after DA14580, so a device exposing both characteristics is handled as NRF51822.
        if (nrf51822MAMinor != null) {
            manufacturer = Manufacturer.NRF51822;
        }

        switch (manufacturer) {
            case DA14580:
                // The DA14580 chain starts by reading the version string, which fixes the rest of
                // the sequence.
                bluetoothGatt.readCharacteristic(da14580Version);
                break;
            case NRF51822:
                if (nrf51822Version == null) {
                    this.nordicVersion = NordicVersion.parserVersion("001.000.000.001");
                    nrf51822UUID.setValue(BeaconData.uuidString2UUID(beaconData.getUuid()));
                    bluetoothGatt.writeCharacteristic(nrf51822UUID);
                } else {
                    bluetoothGatt.readCharacteristic(nrf51822Version);
                }
                break;
        }
    }

    /**
     * read回调
     *
     * @param characteristic 特征量
     */
    private void serRead(BluetoothGattCharacteristic characteristic) {
        UUID uuid = characteristic.getUuid();
        switch (manufacturer) {
            case DA14580:
                if (uuid.equals(BeaconConfig.da14580VersionUUID)) {
                    // An unmapped version string ends the task with code 2.
                    versionCode = VersionCode.mappingCode(characteristic.getStringValue(0));
                    if (versionCode == null) {
                        codeCallback.onGetCode(2, mac, "");
                        disconn();
                        return;
                    }
                    beaconData.version = versionCode;
                    Logger.i("debug__batch", "versionInfo:" + versionCode.versionInfo);

                    // Three cases by max code: below 1.2 goes straight to reading the password;
                    // above 1.2 fills missing URL, UID and advertising mode with defaults and
                    // packs the Eddystone packets; exactly 1.2 does neither. The last two then
                    // take the passPro check.
                    if (versionCode.getMaxCode() < VersionCode.VERSION_12.getMaxCode()) {
                        // 设备版本低于1.2
                        bluetoothGatt.readCharacteristic(da14580Password);
                        break;
                    } else if (versionCode.getMaxCode() > VersionCode.VERSION_12.getMaxCode()) {
                        if (beaconData.getURLData() == null) {
                            beaconData.setURLData(URLBean.defaultURL);
                        }
                        if (beaconData.getUIDData() == null) {
                            beaconData.setUIDData(UIDBean.defaultUID);
                        }
                        if(beaconData.advMode == null){
                            beaconData.advMode = AdvMode.IBEACON;
                        }
                        //提前打包好Eddystone参数
                        eddyDataArray = beaconData.packEddydata();
                        eddydataIndex = 0;
                    }

                    // A readable and writable password is read back and compared below; otherwise
                    // the auth string (password twice plus "1") is written and the write callback
                    // decides.
                    if (passPro == 10) {
                        bluetoothGatt.readCharacteristic(da14580Password);
                    } else {
                        isAuthPassword = true;
                        da14580Password.setValue((connPassword + connPassword + "1").getBytes());
                        bluetoothGatt.writeCharacteristic(da14580Password);
                    }
                } else if (uuid.equals(BeaconConfig.da14580PasswordUUID)) {
                    // The string from offset 6 of the value must equal connPassword exactly; a
                    // match continues as if authenticated, anything else gives code 3.
                    if (connPassword.equals(characteristic.getStringValue(6))) {
                        afterPassAuth();
                    } else {
                        // 密码错误
                        codeCallback.onGetCode(3, mac, "");
                        disconn();
                    }
                }
                break;
            case NRF51822:
                if (uuid.equals(BeaconConfig.nrf51822Version)) {
                    nordicVersion = NordicVersion.parserVersion(characteristic.getStringValue(0));
                    // Versions 1.2 and later (major above 1, or major 1 with minor at least 2)
                    // enable notifications by writing the client configuration descriptor, whose
                    // callback sends the auth write. Older versions, including major 0, skip
                    // authentication and write the UUID.
                    if (nordicVersion.getMajor() >= 1) {
                        if (nordicVersion.getMajor() > 1 || nordicVersion.getMinor() >= 2) {
                            bluetoothGatt.setCharacteristicNotification(nrf51822Notify, true);
                            BluetoothGattDescriptor descriptor = nrf51822Notify
                                    .getDescriptor(BeaconConfig.CLIENT_CHARACTERISTIC_CONFIG);
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            bluetoothGatt.writeDescriptor(descriptor);
                        } else {
                            nrf51822UUID.setValue(BeaconData.uuidString2UUID(beaconData.getUuid()));
                            bluetoothGatt.writeCharacteristic(nrf51822UUID);
                        }
                    } else {
                        nrf51822UUID.setValue(BeaconData.uuidString2UUID(beaconData.getUuid()));
                        bluetoothGatt.writeCharacteristic(nrf51822UUID);
                    }
                }
                break;
        }
    }

    /**
     * 密码验证后面的操作
     */
    private void afterPassAuth() {
        // Version 01 has no gain step and starts with the first beacon data packet; every other
        // version writes gain first, and the gain write callback continues the chain.
        if (versionCode.getMaxCode() == VersionCode.VERSION_01.getMaxCode()) {
            da14580Data.setValue(beacondataArray.get(beacodataIndex++));
            bluetoothGatt.writeCharacteristic(da14580Data);
        } else {
            // Only byte 3 of gainData changes; the cast keeps the low 8 bits of the gain, e.g. 200
            // is sent as 0xC8.
            gainData[3] = (byte) beaconData.getGain();
            da14580Gain.setValue(gainData);
            bluetoothGatt.writeCharacteristic(da14580Gain);
        }
    }

    /**
     * 写回调
     *
     * @param characteristic 回调特征量
     */
    private void serWrite(BluetoothGattCharacteristic characteristic, int status) {
        UUID uuid = characteristic.getUuid();
        switch (manufacturer) {
            case DA14580:
                if (uuid.equals(BeaconConfig.da14580GainUUID)) {
                    // After gain, 1.3 and later write Eddystone packet 0 first; older versions go
                    // straight to beacon data packet 0.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        //设备版本不低于1.3
                        if (versionCode.getMaxCode() >= VersionCode.VERSION_13.getMaxCode()) {
                            da14580Eddystone.setValue(eddyDataArray.get(eddydataIndex++));
                            bluetoothGatt.writeCharacteristic(da14580Eddystone);
                        } else {
                            // 设备版本低于1.3
                            da14580Data.setValue(beacondataArray.get(beacodataIndex++));
                            bluetoothGatt.writeCharacteristic(da14580Data);
                        }
                    } else {
                        codeCallback.onGetCode(4, mac, "");
                        disconn();
                        return;
                    }
                } else if (uuid.equals(BeaconConfig.da14580EddystoneUUID)) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                    	//还有Eddystone参数没有写完
                        if (eddydataIndex < 3) {
                        	// Progress counts three Eddystone and four data packets as seven
                        	// steps. After packet 0 the index is 1, giving (1+1)/7*100 = "28.57",
                        	// then "42.86"; once the index is 3 the chain moves to data packet 0
                        	// without a progress report.
                        	String msg = String.format("%.2f", ((eddydataIndex+1.0f)/(3+4.0f)) * 100.0f);
                        	codeCallback.onGetCode(5, mac, msg);
                            da14580Eddystone.setValue(eddyDataArray.get(eddydataIndex++));
                            bluetoothGatt.writeCharacteristic(da14580Eddystone);
                        }
                        //去处理beacon参数
                        else {
                        	da14580Data.setValue(beacondataArray.get(beacodataIndex++));
                            bluetoothGatt.writeCharacteristic(da14580Data);
                        }
                    } else {
                        codeCallback.onGetCode(4, mac, "");
                        disconn();
                    }
                } else if (uuid.equals(BeaconConfig.da14580PasswordUUID)) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // The same characteristic serves authentication and the password change,
                        // so the flag tells which write just finished.
                        if (isAuthPassword) {
                            Logger.i("batch", "密码正确");
                            afterPassAuth();
                        } else {
                            Logger.i("debug__batch", "数据写完成了");
                            codeCallback.onGetCode(0, mac, "");
                            disconn();
                        }
                    } else {
                        if (isAuthPassword) {
                            Logger.i("debug___batch", "密码错误");
                            codeCallback.onGetCode(3, mac, "");
                            disconn();
                        } else {
                            Logger.i("debug___batch", "密码修改失败");
                            codeCallback.onGetCode(4, mac, "");
                            disconn();
                        }
                    }
                } else if (uuid.equals(BeaconConfig.da14580DataUUID)) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        //成功处理
                    	int totalLen = 0;
                    	// For 1.3 and later the seven-step total continues from the Eddystone
                    	// steps: indexes 1, 2, 3 give (4+1)/7*100 truncated to 71, then 85, 100.
                    	// Older versions use four steps, giving 50, 75, 100. At index 4 all
                    	// packets are written.
                    	if(versionCode.getMaxCode() >= VersionCode.VERSION_13.getMaxCode()){
                    		totalLen = 7;
                    	} else{
                    		totalLen = 4;
                    	}
                        if (beacodataIndex < 4) {
                           //修改进度
                        	String msg = "";
                        	if(versionCode.getMaxCode() >= VersionCode.VERSION_13.getMaxCode()){
                        		//达到1.3以后需要加上eddystone总进度
                        		msg = msg + Float.valueOf((4+beacodataIndex)/(float)(totalLen) * 100).intValue();
                        	} else{
                        		msg = msg + Float.valueOf((beacodataIndex+1)/(float)(totalLen) * 100).intValue();
                        	}
                        	codeCallback.onGetCode(5, mac, msg);
                            da14580Data.setValue(beacondataArray.get(beacodataIndex++));
                            bluetoothGatt.writeCharacteristic(characteristic);
                        } else {
                            if (newPassword != null) {
                                // Above 1.1 the write is old password, new password and a trailing
                                // "0"; 1.1 and below send the two passwords only. With the flag
                                // false, the write callback reports 0 on success or 4 on failure.
                                isAuthPassword = false;
                                //设备版本大于1.1
                                if (versionCode.getMaxCode() > VersionCode.VERSION_11.getMaxCode()) {
                                    da14580Password.setValue((connPassword + newPassword + "0").getBytes());
                                    bluetoothGatt.writeCharacteristic(da14580Password);
                                } else {
                                    da14580Password.setValue((connPassword + newPassword).getBytes());
                                    bluetoothGatt.writeCharacteristic(da14580Password);
                                }
                            } else {
                                Logger.i("debug__batch", "数据写完成了");
                                codeCallback.onGetCode(0, mac, "");
                                disconn();
                            }
                        }
                    } else {
                        codeCallback.onGetCode(4, mac, "");
                        disconn();
                    }
                }
                break;
            case NRF51822:
                // The NRF51822 auth and password-change writes match none of the UUIDs below, so
                // their success does nothing here; the verdict comes through serNotity.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // NRF51822 write chain: UUID, then major/minor, then from 1.2 the name and an
                    // optional password change (answered by notification). Any failed write
                    // reports 4.
                    if (uuid.equals(BeaconConfig.nrf51822UUID)) {
                        // major minor
                        byte[] value = {(byte) ((beaconData.getMajor() & 0xff00) >> 8), // major高位
                                (byte) (beaconData.getMajor() & 0xff), // major低位
                                (byte) ((beaconData.getMinor() & 0xff00) >> 8), // minor高位
                                (byte) (beaconData.getMinor() & 0xff)// minor低位
                        };
                        // Big-endian, high byte then low, e.g. major 0x1234 and minor 5 give 12 34
                        // 00 05; only the low 16 bits of each value are kept.
                        nrf51822MAMinor.setValue(value);
                        bluetoothGatt.writeCharacteristic(nrf51822MAMinor);
                    } else if (uuid.equals(BeaconConfig.nrf51822MajorMinor)) {
                        //版本过低只可以修改major和minor
                        if (nordicVersion.getMajor() >= 1) {
                            // Versions below 1.2 skip the name write and finish here.
                            if (nordicVersion.getMajor() == 1 && nordicVersion.getMinor() < 2) {

                            } else {
                                // The name is forced to exactly nine characters: longer names are
                                // cut, shorter ones are passed through append0.
                                String deviceName = beaconData.getDeviceName();
                                if (deviceName.length() > 9) {
                                    deviceName = deviceName.substring(0, 9);
                                } else if (deviceName.length() < 9) {
                                    deviceName = BeaconData.append0(9, deviceName);
                                }
                                nrf51822Name.setValue(deviceName);
                                bluetoothGatt.writeCharacteristic(nrf51822Name);
                                // This break leaves the switch, so completion is reported only
                                // after the name write returns.
                                break;
                            }
                        }

                        // Reached for major 0 and for 1.x below 1.2, where major/minor is the last
                        // write.
                        codeCallback.onGetCode(0, mac, "");
                        disconn();

                    } else if (uuid.equals(BeaconConfig.nrf51822Name)) {
                        if (newPassword != null) {
                            // Switching to the update phase makes the coming notification count as
                            // the password-change verdict instead of an auth result.
                            nordicVersionType = nordic_Update;
                            nrf51822Auth.setValue(connPassword + newPassword + "0");
                            bluetoothGatt.writeCharacteristic(nrf51822Auth);
                        } else {
                            codeCallback.onGetCode(0, mac, "");
                            disconn();
                        }
                    }
                } else {
                    codeCallback.onGetCode(4, mac, "");
                    disconn();
                }
                break;
        }
    }

    /**
     * An interruption is only printed, so the pause may end early but the caller carries on.
     */
    private void sleep(int block) {
        try {
            Thread.sleep(block);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
