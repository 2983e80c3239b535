/*
 * Prepares a Nordic DFU update from a zip archive, using the Nordic library's ArchiveInputStream.
 * init opens the file twice. One stream is kept in dataStrem for the image bytes, and the other is
 * read for the application init packet and image size and then closed. The results go into static
 * fields that every instance shares, so init must run before dataStrem, initIs or
 * applicationImageSize are read. The class also holds fixed command bytes and GATT UUIDs, a
 * reflective GATT cache refresh, and a helper that turns a MAC address into the next one.
 */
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

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.internal.ArchiveInputStream;

class OTAInitializer {
    NordicOTAHelper.InnerCallback innerCallback;
    /**
     * These payloads are shared static arrays, so writing into one changes it for every user of
     * the class.
     */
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
    /**
     * Set by init: dataStrem stays open at the start of the image for the caller, while initIs
     * holds the init bytes in memory.
     */
    protected static InputStream dataStrem = null, initIs = null;

    public OTAInitializer(NordicOTAHelper.InnerCallback innerCallback) {
        this.innerCallback = innerCallback;
    }

    protected void init(File file) {
        int mbrSize = 4096;
        try {
            // This second stream is used only to read the init packet and the size, then closed,
            // so dataStrem is left unread at its start.
            InputStream is = openInputStream(file, DfuBaseService.MIME_TYPE_ZIP,
                    mbrSize, DfuBaseService.TYPE_APPLICATION);
            dataStrem = openInputStream(file, DfuBaseService.MIME_TYPE_ZIP,
                    mbrSize, DfuBaseService.TYPE_APPLICATION);
            initIs = new ByteArrayInputStream(((ArchiveInputStream) is)
                    .getApplicationInit());
            applicationImageSize = ((ArchiveInputStream) is).applicationImageSize();
            is.close();
            Log.e("debug", "chushihua ok");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps a FileInputStream over the whole file in the archive reader, passing the MBR size and
     * content types through.
     */
    private static InputStream openInputStream(final File file,
                                               final String mimeType, final int mbrSize, final int types)
            throws IOException {
        final InputStream inputStream = new FileInputStream(file);
        return new ArchiveInputStream(inputStream, mbrSize, types);
    }

    protected void refreshCache(BluetoothGatt gatt) {
        try {
            // refresh is not part of the public BluetoothGatt API, so it is looked up by
            // reflection; any exception, including NoSuchMethodException when it is absent, is
            // swallowed and the caller continues.
            Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null) {
                refresh.invoke(gatt);
            }
        } catch (Exception ex) {
        }
    }

    // Increments the MAC address by one and formats the last 12 hex digits as XX:XX:XX:XX:XX:XX
    protected static String formatMac(String macStr) {
        // For example, "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEF00" here.
        StringBuilder macSb = new StringBuilder(autoMac(macStr));

        // Keeping the last 12 digits makes the maximum wrap: FF:FF:FF:FF:FF:FF + 1 gives 13 digits
        // "1000000000000", and this keeps "000000000000".
        StringBuilder mac = new StringBuilder(macSb.substring(
                macSb.length() - 12, macSb.length()));
        System.out.println(mac.toString());
        // Each offset counts the colons already inserted (2, 5, 8, 11, 14), giving
        // "AA:BB:CC:DD:EF:00".
        return mac.insert(2, ":").insert(5, ":")
                .insert(8, ":").insert(11, ":").insert(14, ":").toString();
    }

    private static String autoMac(String bleMac) {
        String hexMac = bleMac.replace(":", "");
        // Non-hex input makes parseLong throw NumberFormatException, which reaches the caller.
        Long numMac = Long.parseLong(hexMac, 16);
        numMac++;
        // %012X pads with leading zeros, so small values still yield 12 uppercase digits.
        return String.format(Locale.US, "%012X", numMac);
    }
}
