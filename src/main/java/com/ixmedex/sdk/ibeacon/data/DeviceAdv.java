/*
 * Holds one beacon's advertised values in public mutable fields: iBeacon identifiers, Eddystone
 * URL and UID parameter objects, battery, sensor readings and a selection flag. The class is
 * Serializable, and its private constructor leaves newInstance as the only way to create one.
 */
package com.ixmedex.sdk.ibeacon.data;

import java.io.Serializable;

public class DeviceAdv implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final int beacon_type_default = 0;
    public static final int beacon_type_temperature = 1;
	public String mac;// mac地址
	public int rssi = -74;// 接收信号强度
	public byte txPower = 0;// 发射功率
	public int battery = 0;// 电池百分比
	public float temperature = 0;    // 温度
    public float humidity = 0;       // 湿度
	public AdvMode advMode = null;// 广播模式
	public String uuid = "";// ibeacon设备的UUID
	public int major = 0;// ibeacon设备的major
	public int minor = 0;// ibeacon设备的minor
	public URLBean urlData = null;// eddystone-URL通信所需的参数封装类
	public UIDBean uiData = null;// eddystone-UID通信所需的参数封装类
	public String beaconName = "";// beacon名称
    public int senserType = 0;          // 传感器类型
	public boolean isChoice = false;// 是否勾选
	public Object ExtraRef;
	public int advtotalValue = 0;

	private DeviceAdv() {
	}

	/**
	 * Every field starts at its declared default, for example rssi -74, an empty uuid and null
	 * advMode.
	 */
	public static DeviceAdv newInstance() {
		return new DeviceAdv();
	}
}
