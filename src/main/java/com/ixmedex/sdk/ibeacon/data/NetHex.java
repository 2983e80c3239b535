/*
 * Record of one firmware file on the server, filled once by the constructor and read back through
 * getters.
 */
package com.ixmedex.sdk.ibeacon.data;

/**
 * 服务器上的一个固件文件
 */
public class NetHex {
	private String name;// 文件名
	private String version;// 版本
	private StringBuilder notes;// 说明
	private String signature;// 签名
	private String url;// 下载地址
	private float size;// 大小(KB)

	public NetHex(String name, String version, StringBuilder notes, String signature, String url, float size) {
		this.name = name;
		this.version = version;
		// The caller's StringBuilder is stored, not copied, so later edits to it show up through
		// getNotes.
		this.notes = notes;
		this.signature = signature;
		this.url = url;
		this.size = size;
	}

	public String getName() {
		return name;
	}

	public String getVsersion() {
		return version;
	}

	public StringBuilder getNotes() {
		return notes;
	}

	public String getUrl() {
		return url;
	}

	public float getSize() {
		return size;
	}
}
