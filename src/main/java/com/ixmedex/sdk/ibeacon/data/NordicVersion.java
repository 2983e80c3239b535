/*
 * Parses a dotted four-part version string into major, minor, debug and type numbers, and formats
 * them back as zero-padded three-digit fields. parserVersion is the only code that sets the
 * fields, so a plainly constructed instance reports 0 for each number.
 */
package com.ixmedex.sdk.ibeacon.data;

/**
 * 只能解析 nordic 方案的版本号,如不是尽量不用此类
 */
public final class NordicVersion {
	public static final int TYEP_BEACON = 0x01;
	public static final int MAJORSTART = 0x00;
	public static final int MINOR_START = 0x00;
	public static final int MAIN_START = 0x01;
	private String majorVersion = "001";
	private String minorVersion = "000";
	private String debugVersion = "000";
	private String deviceType = "001";
	private int major = 0;
	private int minor = 0;
	private int debug = 0;
	private int type = 0;

	public int getType() {
		return type;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public String getVersionCode() {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("%03d", major)).append(".");
		sb.append(String.format("%03d", minor)).append(".");
		sb.append(String.format("%03d", debug)).append(".");
		sb.append(String.format("%03d", type));
		return sb.toString();
	}

	/**
	 * Each part is read as hexadecimal, and only the first three characters of the fourth part
	 * count. Fewer than four parts, or a fourth part shorter than three characters, throws.
	 * Example: "01.0A.02.0010" gives major 1, minor 10, debug 2 and type 1.
	 */
	public static NordicVersion parserVersion(String version) {
		NordicVersion instance = new NordicVersion();
		String[] versionBit = version.split("\\.");
		instance.majorVersion = versionBit[0];
		instance.major = Integer.parseInt(instance.majorVersion, 16);
		instance.minorVersion = versionBit[1];
		instance.minor = Integer.parseInt(instance.minorVersion, 16);
		instance.debugVersion = versionBit[2];
		instance.debug = Integer.parseInt(instance.debugVersion, 16);
		instance.deviceType = versionBit[3].substring(0, 3);
		instance.type = Integer.parseInt(instance.deviceType, 16);
		return instance;
	}
}
