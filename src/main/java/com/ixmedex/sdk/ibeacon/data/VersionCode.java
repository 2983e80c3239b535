/*
 * Reads the da14580 firmware version in two forms: from a full string such as "IXV1.21" with
 * mappingCode, and from the hex data records of a firmware HEX file with checkoutVersion, which
 * returns only the text after the prefix. The series is the digits either side of the dot joined
 * as one number, and the revision is any further digits. The four constants carry the codes that
 * mappingCode gives for their texts, with revision 0.
 */
package com.ixmedex.sdk.ibeacon.data;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * da14580方案的固件版本号.
 * 设备的版本特征值和固件HEX文件里的版本串都是 versionPre + 版本文字, 如 "IXV1.21":
 * 前两位数字是系列(maxCode: 0.1, 1.1, 1.2, 1.3), 其后的数字是系列内的修订号(minCode, 没有则为0).
 */
public final class VersionCode {
	public static final byte[] versionPre = { 'I', 'X', 'V' };
	/** versionPre as upper-case hex text, the way it stands in a HEX file's data record */
	public static final String versionPreString = "495856";

	public static final VersionCode VERSION_01 = new VersionCode(1, 0, "0.1");
	public static final VersionCode VERSION_11 = new VersionCode(11, 0, "1.1");
	public static final VersionCode VERSION_12 = new VersionCode(12, 0, "1.2");
	public static final VersionCode VERSION_13 = new VersionCode(13, 0, "1.3");

	private static final Pattern versionText = Pattern.compile("(\\d)\\.(\\d)(\\d*)");

	private final int maxCode;
	private final int minCode;
	public final String versionInfo;

	private VersionCode(int maxCode, int minCode, String versionInfo) {
		this.maxCode = maxCode;
		this.minCode = minCode;
		this.versionInfo = versionInfo;
	}

	/** 版本系列 */
	public int getMaxCode() {
		return maxCode;
	}

	/** 系列内的修订号 */
	public int getMinCode() {
		return minCode;
	}

	/**
	 * 把完整的版本串转成VersionCode
	 * 
	 * @return null 不是我们的版本号
	 */
	public static VersionCode mappingCode(String version) {
		String pre = new String(versionPre);
		if (version == null || !version.startsWith(pre)) {
			return null;
		}
		Matcher m = versionText.matcher(version.substring(pre.length()));
		// lookingAt anchors only at the start, so text after the version, such as "IXV1.3-beta",
		// is ignored rather than refused.
		if (!m.lookingAt()) {
			return null;
		}
		// Example: "IXV1.21" leaves "1.21", so the groups are 1, 2 and "1", giving maxCode 12,
		// minCode 1 and versionInfo "1.21"; "IXV1.3" gives 13 and 0. A revision too long for an
		// int makes parseInt throw NumberFormatException.
		int min = m.group(3).length() == 0 ? 0 : Integer.parseInt(m.group(3));
		return new VersionCode(Integer.parseInt(m.group(1)) * 10 + Integer.parseInt(m.group(2)), min, m.group());
	}

	/**
	 * 从HEX文件中含有versionPreString的数据记录(line)和它的下一条记录(nextLine)中取出前缀之后的版本文字
	 * 
	 * @return 版本文字, 如 "1.21"; 没有则为""
	 */
	public static String checkoutVersion(String line, String nextLine) {
		StringBuilder hex = new StringBuilder(recordData(line));
		// The version text can carry on into the following record, so that record's data is joined
		// only when it is a record, that is, when it starts with ":".
		if (nextLine != null && nextLine.startsWith(":")) {
			hex.append(recordData(nextLine));
		}
		int start = hex.indexOf(versionPreString) + versionPreString.length();
		StringBuilder text = new StringBuilder();
		// Two hex digits make one character, so "495856312E3231" gives "1.21". The loop stops at
		// the first character that is neither a digit nor a dot, and i + 1 < length drops a lone
		// trailing digit.
		for (int i = start; i + 1 < hex.length(); i += 2) {
			char c = (char) Integer.parseInt(hex.substring(i, i + 2), 16);
			if (!Character.isDigit(c) && c != '.') {
				break;
			}
			text.append(c);
		}
		return text.toString();
	}

	// 记录 ":LLAAAATT<数据>CC" 的数据部分
	private static String recordData(String record) {
		// Drops the 9-character header and the 2-character checksum; a record shorter than 11
		// characters throws.
		return record.substring(9, record.length() - 2).toUpperCase();
	}
}
