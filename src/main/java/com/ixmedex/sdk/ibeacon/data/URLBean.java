/*
 * Encodes and decodes Eddystone-URL data. A URL is split into a scheme prefix code (0 to 3), a
 * domain of at most 17 bytes and an optional suffix code (0 to 13), with 0xff meaning no suffix.
 * createBean parses a text URL through the startType and endType tables. parserData and
 * parserFromAdv read two different byte layouts, and packData writes frame bytes back. The static
 * tables must be filled before any lookup, which the static initializer does before it builds
 * defaultURL.
 */
package com.ixmedex.sdk.ibeacon.data;

import android.util.Log;

import com.ixmedex.sdk.ibeacon.exception.UrlFormatException;
import com.ixmedex.sdk.ibeacon.util.Logger;

import java.io.Serializable;

/**
 *
 * Beacon 广播结构
 *
 * 4-URL Scheme Prefix(1字节)<br/>
 * 1字节 用途<br/>
 * 0x00 http://www.<br/>
 * 0x01 https://www.<br/>
 * 0x02 http://<br/>
 * 0x03 https://
 *
 * 5-Encoded URL（0..17字节）<br/>
 * 0 .com/<br/>
 * 1 .org/<br/>
 * 2 .edu/<br/>
 * 3 .net/<br/>
 * 4 .info/<br/>
 * 5 .biz/<br/>
 * 6 .gov/<br/>
 * 7 .com<br/>
 * 8 .org<br/>
 * 9 .edu<br/>
 * 10 .net<br/>
 * 11 .info<br/>
 * 12 .biz<br/>
 * 13 .gov<br/>
 */
public class URLBean implements Serializable{
    private static final long serialVersionUID=1L;
    public static final int frameType = 0x10;

    static final String[] startType = new String[4];

    /**
     * 与该条beacon广播相关数据
     */
    private String urlString;

    /**
     * 当前数据的前缀类型
     */
    private byte preByte;
    /**
     * domain的字节数组
     */
    private byte[] domainByteArr;
    /**
     * domain的字符串形式
     */
    private String domainString;

    /**
     * domain后缀类型 如果类型为-1表示不存在后缀
     */
    private byte sufByte = (byte) 0xff;
    /**
     * 传输功率
     */
    public byte TX_power = (byte) 0xc5;

    /**
     * 静态的后缀的类型
     */
    final static String[] endType = new String[14];

    static {
        // Both tables are filled before createBean runs, because getPrefixType and getSuffixType
        // scan them; an exception here leaves defaultURL null.
        try {
            startType[0] = "http://www.";
            startType[1] = "https://www.";
            startType[2] = "http://";
            startType[3] = "https://";
            endType[0] = ".com/";
            endType[1] = ".org/";
            endType[2] = ".edu/";
            endType[3] = ".net/";
            endType[4] = ".info/";
            endType[5] = ".biz/";
            endType[6] = ".gov/";
            endType[7] = ".com";
            endType[8] = ".org";
            endType[9] = ".edu";
            endType[10] = ".net";
            endType[11] = ".info";
            endType[12] = ".biz";
            endType[13] = ".gov";

            defaultURL = URLBean.createBean("http://www.vendor.example");
        } catch (UrlFormatException e) {
            e.printStackTrace();
        }
    }

    public static URLBean defaultURL;

    private URLBean() {

    }

    public static URLBean createBean(String prefix, String domain)
            throws UrlFormatException {
        return createBean(prefix + domain);
    }

    public static URLBean createBean(byte prefix, String domain)
            throws UrlFormatException {
        if (prefix > 3 || prefix < 0) {
            throw new UrlFormatException(
                    String.format(
                            "the url must startWith %s(0),%s(1),%s(2) or %s(3)",
                            startType[0], startType[1], startType[2],
                            startType[3]));

        }
        URLBean  instance = new URLBean();
        instance.preByte = prefix;
        // 先判断有没有后缀
        int sufbyte = getSuffixType(domain);
        if (sufbyte == -1) {
            instance.domainString = domain;
            if (domain.length() > 17) {
                throw new UrlFormatException("the url max length is 17");
            }
            instance.domainByteArr = domain.getBytes();
            instance.urlString = urlMappingPrefix(instance.preByte) + instance.domainString;
        } else {
            instance.domainString = domain.substring(0,
                    domain.lastIndexOf(endType[sufbyte]));
            if (instance.domainString.length() > 16) {
                throw new UrlFormatException("the url max length is 17");
            }
            instance.domainByteArr = instance.domainString.getBytes();
            instance.sufByte = (byte) sufbyte;
            instance.urlString = urlMappingPrefix(instance.preByte) + instance.domainString
                    + urlMappingSuffix(instance.sufByte);
            System.out.println(instance.getUrlString());
        }
        return instance;
    }

    /**
     * Picks the prefix code and strips that prefix text before passing the rest to the byte
     * overload; a URL without any of the four schemes throws.
     */
    public static URLBean createBean(String url) throws UrlFormatException {
        int prefixType = getPrefixType(url);
        if (prefixType == -1) {
            throw new UrlFormatException(
                    String.format("the url must startWith %s,%s,%s or %s",
                            startType[0], startType[1], startType[2],
                            startType[3]));
        }
        return createBean((byte) prefixType,
                url.substring(startType[prefixType].length()));
    }

    /**
     * 解析URL帧数据:第1字节为发射功率,第2字节为前缀类型,第3字节起为domain及后缀
     *
     * @param data
     *                URL帧字节数组
     * @return 解析得到的URLBean
     */
    public static URLBean parserData(byte[] data) {
        // Logs the whole frame as comma-separated hex before decoding it.
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X,", b & 0xFF));
        }
        Logger.i("url", sb.toString());
        int len = data.length;

        URLBean url = new URLBean();
        if (len > 1) {
            url.TX_power = data[1];
        }
        if (len > 2) {
            url.preByte = data[2];
        }
        int domainLen = 0;
        // 20字节的数据最后一个字节为后缀位置,-1表示需要查找后缀
        byte res = -1;
        // Only a 20-byte frame carries a suffix position in its last byte. Any other length, or a
        // position below 2, falls through to scanning.
        if (len == 20) {
            Logger.i("data", "数据长度" + len);
            res = data[len - 1];
        }

        // When the byte after position res is a code from 0 to 13, the domain is bytes 3 to res
        // and that byte is the suffix. Example: res 9 with data[10] = 7 gives a 7-byte domain and
        // ".com". If data[10] is a letter, the domain is the 8 bytes from 3 to 10.
        if (res >= 2 && res + 1 < len) {
            if (data[res + 1] >= 0 && data[res + 1] <= 13) {
                Logger.i("data", "有后缀" + data[res + 1]);
                domainLen = res - 2;
                url.domainByteArr = new byte[domainLen];
                System.arraycopy(data, 3, url.domainByteArr, 0,
                        url.domainByteArr.length);
                url.sufByte = data[res + 1];
                url.domainString = new String(url.domainByteArr);
                url.urlString = urlMappingPrefix(url.preByte)
                        + url.domainString + url.getUrlSuffix();
            } else {
                domainLen = res - 1;
                url.domainByteArr = new byte[domainLen];
                System.arraycopy(data, 3, url.domainByteArr, 0,
                        url.domainByteArr.length);
                url.domainString = new String(url.domainByteArr);
                url.urlString = urlMappingPrefix(url.preByte)
                        + url.domainString;
            }
        } else {
            // Without a position, the first byte from index 3 with a value of 0 to 13 is taken as
            // the suffix code, since printable ASCII characters are all above 13. If none appears,
            // the domain runs to the end and sufByte stays 0xff.
            domainLen = Math.max(len - 3, 0);
            for (int j = 3; j < len; j++) {
                if (data[j] >= 0 && data[j] <= 13) {
                    // 0到13之间的值为后缀类型
                    domainLen = j - 3;
                    url.sufByte = data[j];
                    break;
                }
            }
            url.domainByteArr = new byte[domainLen];
            if (domainLen > 0) {
                System.arraycopy(data, 3, url.domainByteArr, 0,
                        url.domainByteArr.length);
            }
            url.domainString = new String(url.domainByteArr);
            url.urlString = urlMappingPrefix(url.preByte) + url.domainString
                    + url.getUrlSuffix();
        }
        url.debug();
        return url;

    }

    /**
     * Reads another layout: byte 3 is the transmit power, byte 4 the prefix code and bytes from 5
     * the domain characters. The last byte is taken as a suffix code when it is 0 to 13 and the
     * array is longer than 4. Example: 12 bytes ending in 7 give a 6-character domain from bytes 5
     * to 10 and suffix ".com". With 4 bytes or fewer the domain is empty and preByte stays 0.
     */
    public static URLBean parserFromAdv(byte[] data) {
        int len = data.length;
        boolean hasSuffix = len > 4 && data[len - 1] >= 0 && data[len - 1] <= 13;
        if (hasSuffix) {
            len = Math.max(len - 6, 0);
        } else {
            len = Math.max(len - 5, 0);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            sb.append((char) data[i + 5]);
        }
        URLBean url = new URLBean();
        if (hasSuffix) {
            url.TX_power = data[3];
            url.preByte = data[4];
            url.domainString = sb.toString();
            url.sufByte = data[data.length - 1];
            url.urlString = urlMappingPrefix(url.preByte)
                    + url.domainString + url.getUrlSuffix();
        } else {
            if (data.length > 4) {
                url.TX_power = data[3];
                url.preByte = data[4];
            }
            url.domainString = sb.toString();
            url.urlString = urlMappingPrefix(url.preByte) + url.domainString;
        }
        return url;
    }

    public static byte urlMappingPrefix(String url) {
        if (url.equals("http://www.")) {
            return 0x00;
        } else if (url.equals("https://www.")) {
            return 0x01;
        } else if (url.equals("http://")) {
            return 0x02;
        } else if (url.equals("https://")) {
            return 0x03;
        } else {
            return 0x00;
        }
    }

    public String getUrlPrefix() {
        return urlMappingPrefix(preByte);
    }

    /**
     * 0xff as a byte is -1, the no-suffix marker. Any other value outside 0 to 13 also yields no
     * text, so a bad code never reaches the ".com" fallback in urlMappingSuffix.
     */
    public String getUrlSuffix() {
        if (sufByte == -1) {
            return "";
        } else if (sufByte > 13 || sufByte < 0) {
            //-1为空,否则不大于13 不小于 0
            return "";
        } else {
            return urlMappingSuffix(sufByte);
        }
    }

    public String getUrlDomain() {
        return domainString + getUrlSuffix();
    }

    public String getUrlString() {
        return urlString;
    }

    /**
     * Returns the first table index whose text ends the URL, or -1 when none does.
     */
    private static int getSuffixType(String url) {
        for (int i = 0; i < endType.length; i++) {
            if (url.endsWith(endType[i])) {
                return i;
            }
        }
        return -1;
    }

    private static int getPrefixType(String url) {
        for (int i = 0; i < startType.length; i++) {
            if (url.startsWith(startType[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Unknown text maps to 0, the code for ".com/".
     */
    public static byte urlMappingSuffix(String url) {
        if (url.equals(".com/")) {
            return 0x00;
        } else if (url.equals(".org/")) {
            return 1;
        } else if (url.equals(".edu/")) {
            return 2;
        } else if (url.equals(".net/")) {
            return 3;
        } else if (url.equals(".info/")) {
            return 4;
        } else if (url.equals(".biz/")) {
            return 5;
        } else if (url.equals(".gov/")) {
            return 6;
        } else if (url.equals(".com")) {
            return 7;
        } else if (url.equals(".org")) {
            return 8;
        } else if (url.equals(".edu")) {
            return 9;
        } else if (url.equals(".net")) {
            return 10;
        } else if (url.equals(".info")) {
            return 11;
        } else if (url.equals(".biz")) {
            return 12;
        } else if (url.equals(".gov")) {
            return 13;
        } else {
            return 0;
        }
    }

    /**
     *
     * 将URLBean信息转化为广播包字节数组
     *
     */
    public byte[] packData() {
        // The frame is the domain plus 3 bytes, or plus 4 when a suffix code is present, and byte
        // 0 holds the count of bytes after it. Example: domain "example" with suffix 7 gives 11
        // bytes, with byte 0 = 10, byte 2 the prefix and byte 10 the suffix. domainByteArr must
        // already be set, as createBean and parserData do.
        int domainLen = domainByteArr.length;
        int arraySize = domainLen + (sufByte == -1 ? 3 : 4);
        byte[] dat = new byte[arraySize];
        dat[0] = (byte) (dat.length - 1);
        dat[1] = 0x00;
        dat[2] = preByte;
        System.arraycopy(domainByteArr, 0, dat, 3, domainLen);
        if (sufByte != -1) {
            dat[domainLen + 3] = sufByte;
        }
        return dat;
    }

    /**
     * Logs the prefix, the domain with its suffix, and the combined URL to the Android error log.
     */
    public void debug() {
        String prefix_para = "prefix:" + getUrlPrefix();
        String domain_para = "domain:" + getUrlDomain();
        String url_para = "url:" + getUrlPrefix() + getUrlDomain();
        StringBuilder sb = new StringBuilder();
        sb.append(prefix_para + "\n");
        sb.append(domain_para + "\n");
        sb.append(url_para + "\n");
        Log.e("debug_url_para", sb.toString());
    }

    /**
     * Codes outside 0 to 3 give an empty prefix.
     */
    public static String urlMappingPrefix(byte prefix) {
        switch (prefix) {
            case 0:
                return "http://www.";
            case 1:
                return "https://www.";
            case 2:
                return "http://";
            case 3:
                return "https://";
        }
        return "";
    }

    /**
     * Codes outside 0 to 13 fall back to ".com".
     */
    public static String urlMappingSuffix(byte suffix) {
        switch (suffix) {
            case 0:
                return ".com/";
            case 1:
                return ".org/";
            case 2:
                return ".edu/";
            case 3:
                return ".net/";
            case 4:
                return ".info/";
            case 5:
                return ".biz/";
            case 6:
                return ".gov/";
            case 7:
                return ".com";
            case 8:
                return ".org";
            case 9:
                return ".edu";
            case 10:
                return ".net";
            case 11:
                return ".info";
            case 12:
                return ".biz";
            case 13:
                return ".gov";
        }
        return ".com";
    }
}
