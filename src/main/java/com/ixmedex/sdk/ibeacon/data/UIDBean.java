/*
 * Models an Eddystone-UID identity: a 32-hex-digit UID split into a 20-digit namespace and a
 * 12-digit instance, plus a transmit power. The createUid overloads validate a hex string and
 * default the power to 0xc5. parserData instead reads raw frame bytes, and packData turns the UID
 * back into 18 bytes. Each path keeps uidString equal to nameSpace followed by instance.
 */
package com.ixmedex.sdk.ibeacon.data;

import android.util.Log;

import com.ixmedex.sdk.ibeacon.exception.UidFormatException;

import java.io.Serializable;

/**
 *
 * Eddystone-UID beacon信息 <br/>
 * 1-TxPower, 发射功率<br/>
 * 2-NameSpace, 10字节<br/>
 * 3-Instance, 6个字节<br/>
 * 4-RFU，0x0000<br/>
 */
public class UIDBean implements Serializable{
    private static final long serialVersionUID=1L;
    public static final int frameType = 0x00;
    public static UIDBean defaultUID;

    static {
        // The literal is 32 hex digits, so validation passes; if it failed, defaultUID would stay
        // null.
        try {
            defaultUID = UIDBean
                    .createUid("00010203040506070809000102030405");
        } catch (UidFormatException e) {
            e.printStackTrace();
        }
    }

    public int tx_Power;
    /**
     * UID-NameSpaceID 与 UID-InstanceId组成的UID
     */
    private String uidString;
    /**
     * UID-NameSpaceID beacon命名空间
     */
    private String nameSpace;
    /**
     * UID-InstanceId beacon实例id
     */
    private String instance;
    /**
     * 保留字段
     */
    private String rfu = "0000";

    private UIDBean() {
    }

    private UIDBean(String uid) {
        this((byte) 0xc5, uid);
    }

    /**
     * Needs at least 32 characters. The first 20 (10 bytes) become the namespace and the next 12
     * (6 bytes) the instance; shorter input throws from substring.
     */
    private UIDBean(byte tx_power, String uid) {
        this.tx_Power = tx_power;
        this.uidString = uid;
        nameSpace = uidString.substring(0, 20);
        instance = uidString.substring(20, 32);
    }

    private UIDBean(byte tx_power, String nameSpace, String instance) {
        this(tx_power, nameSpace + instance);
    }

    /**
     * Expects at least 18 bytes. Byte 0 is ignored, byte 1 is the transmit power, and bytes 2 to
     * 17 are the 16 UID bytes written as uppercase two-digit hex, so 0x0A,0xFF becomes "0AFF".
     */
    public static UIDBean parserData(byte[] data) {
        UIDBean instance = new UIDBean();
        instance.tx_Power = data[1];
        StringBuilder str = new StringBuilder();
        for (int i = 2; i < 18; i++) {
            str.append(String.format("%02X", data[i] & 0xFF));
        }
        instance.nameSpace = str.substring(0, 20);
        instance.instance = str.substring(20, 32);
        instance.uidString = instance.nameSpace + instance.instance;
        instance.rfu = "0000";
        return instance;
    }

    public String getNameSpace() {
        return nameSpace;
    }

    public String getInstance() {
        return instance;
    }

    public String getUidString() {
        return uidString;
    }

    public static UIDBean createUid(String nameSpace, String instance)
            throws UidFormatException {

        return createUid((byte) 0xc5, nameSpace + instance);
    }

    public static UIDBean createUid(String uid) throws UidFormatException {
        return createUid((byte) 0xc5, uid);
    }

    public static UIDBean createUid(byte tx_power, String nameSpace,
                                    String instance) throws UidFormatException {
        return createUid(tx_power, nameSpace + instance);
    }

    /**
     * All other createUid overloads end here, so this regex is where a UID must be exactly 32 hex
     * digits, in either letter case.
     */
    public static UIDBean createUid(byte tx_power, String uid)
            throws UidFormatException {
        if (!uid.matches("[0-9A-Fa-f]{32}")) {
            throw new UidFormatException(
                    "the uid must matches'[0-9A-Fa-f]{32}'");
        }
        return new UIDBean(tx_power, uid);
    }

    /**
     * Builds 18 bytes: the fixed header bytes 0x11 and 0x01, then each hex pair parsed as an int
     * and narrowed to a byte, so "FF" becomes 255 and then -1.
     */
    public byte[] packData() {
        int arraySize = uidString.length() / 2 + 2;
        byte[] data = new byte[arraySize];
        data[0] = 0x11;
        data[1] = 0x01;
        String subChar;
        for (int i = 0; i < 32; i += 2) {
            subChar = (String) uidString.subSequence(i, i + 2);
            data[i / 2 + 2] = (byte) Integer.parseInt(subChar, 16);
        }

        return data;
    }

    /**
     * Writes every field, one per line, to the Android error log under a single tag.
     */
    public void debugPara() {
        String tx_para = "tx_Power:" + tx_Power;
        String uid_para = "uidString:" + uidString;
        String namespace_para = "nameSpace:" + nameSpace;
        String instance_para = "instance:" + instance;
        String rfu_para = "rfu:" + rfu;
        StringBuilder sb = new StringBuilder();
        sb.append(tx_para + "\n");
        sb.append(uid_para + "\n");
        sb.append(namespace_para + "\n");
        sb.append(instance_para + "\n");
        sb.append(rfu_para + "\n");
        Log.e("debug_uid_para", sb.toString());
    }

}
