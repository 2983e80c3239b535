package com.ixmedex.sdk.ibeacon.ota.nordic;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.UUID;

import no.nordicsemi.android.dfu.internal.ArchiveInputStream;

class OTAInitializer {
    NordicOTAHelper.InnerCallback innerCallback;
    protected static final byte[] start = { 1, 4 };
    protected static final byte[] dfu_para_start = { 2, 0 };
    protected static final byte[] dfu_init_para_complete = { 2, 1 };
    protected static final byte[] dfu_number_of_packets = { 8, 0, 0 };
    protected static final byte[] receive_firmware_image = { 3 };
    protected static final byte[] rset = { 5 };
    protected static final UUID DFU_SERVICE_UUID = new UUID(0x000015301212EFDEL,
            0x1523785FEABCD123L);
    protected static final UUID DFU_CONTROL_POINT_UUID = new UUID(
            0x000015311212EFDEL, 0x1523785FEABCD123L);
    protected static final UUID DFU_PACKET_UUID = new UUID(0x000015321212EFDEL,
            0x1523785FEABCD123L);
    protected static final UUID DFU_VERSION = new UUID(0x000015341212EFDEL,
            0x1523785FEABCD123L);
    protected static final UUID CLIENT_CHARACTERISTIC_CONFIG = new UUID(
            0x0000290200001000L, 0x800000805f9b34fbL);
    protected static int applicationImageSize;
    protected static InputStream dataStrem = null, initIs = null;

    public OTAInitializer(NordicOTAHelper.InnerCallback innerCallback) {
        this.innerCallback = innerCallback;
    }

    protected void init(File file) {
        int parseMaxPacketSize = 4096;
        String packetSizeStr = String.valueOf(parseMaxPacketSize);
        try {
            parseMaxPacketSize = Integer.parseInt(packetSizeStr);
            if (parseMaxPacketSize < 0) {
                parseMaxPacketSize = 0;
            }
        } catch (NumberFormatException e) {
        }
        try {
            InputStream is = openInputStream(file, "application/zip",
                    parseMaxPacketSize, 4);
            dataStrem = openInputStream(file, "application/zip",
                    parseMaxPacketSize, 4);
            initIs = new ByteArrayInputStream(((ArchiveInputStream) is)
                    .getApplicationInit());
            applicationImageSize = ((ArchiveInputStream) is).applicationImageSize();
            is.close();
            Log.e("debug", "chushihua ok");
        } catch (java.io.IOException con) {
            con.printStackTrace();
        }
    }

    private static InputStream openInputStream(final File file,
                                               final String mimeType, final int bufferSize, final int config)
            throws java.io.IOException {
        final InputStream inputStream = new FileInputStream(file);
        return new ArchiveInputStream(inputStream, bufferSize, config);
    }

    protected void refreshCache(BluetoothGatt gatt) {
        try {
            Method local = gatt.getClass().getMethod("refresh");
            if (local != null) {
                boolean ret = ((Boolean) local.invoke(gatt)).booleanValue();
            }
        } catch (Exception ex) {
        }
    }

    // Increments the MAC address by one and formats the last 12 hex digits as XX:XX:XX:XX:XX:XX
    protected static String formatMac(String macStr) {
        StringBuilder macSb = new StringBuilder(autoMac(macStr));

        StringBuilder reversal = new StringBuilder(macSb.substring(
                macSb.length() - 12, macSb.length()));
        System.out.println(reversal.toString());
        String macRecver = reversal.insert(2, ":").insert(5, ":")
                .insert(8, ":").insert(11, ":").insert(14, ":").toString();
        return macRecver;
    }

    private static String autoMac(String bleMac) {
        StringBuilder sb = new StringBuilder(bleMac.replace(":", ""));
        String hexMac = sb.toString();
        Long numMac = Long.parseLong(hexMac, 16);
        numMac++;
        String macStr = String.format(Locale.US, "%012X", numMac);
        return macStr;
    }
}
