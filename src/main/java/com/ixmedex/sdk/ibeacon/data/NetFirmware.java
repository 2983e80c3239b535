/*
 * One supplier's name and its server firmware files; the list starts empty and the getter hands
 * out the list itself, not a copy.
 */
package com.ixmedex.sdk.ibeacon.data;

import java.util.ArrayList;

/**
 * 服务器上某一方案商的固件列表
 */
public class NetFirmware {
	private String name;// 方案商名称
	private ArrayList<NetHex> firmware = new ArrayList<NetHex>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ArrayList<NetHex> getFirmware() {
		return firmware;
	}
}
