/*
 * Turns one Bluetooth LE scan record into a DeviceAdv. parser hands off to parserAdvData, which
 * runs parderFromAdvPkg over the raw bytes as a chain of length/type/data structures and then
 * stamps the device address and RSSI onto the result. Manufacturer-specific data (type 0xFF) fills
 * the IBEACON-mode UUID, major, minor and TX power. Complete-name data (0x09) sets the name.
 * Service data (0x16) with the 0xAA 0xFE prefix goes to the UID or URL loader by frame type. The
 * 0xFF and 0x16 branches also look for a 0x9A sensor block holding battery and, for type 0x53,
 * temperature and humidity.
 */
package com.ixmedex.sdk.ibeacon.adv.impl;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.ixmedex.sdk.ibeacon.data.AdvMode;
import com.ixmedex.sdk.ibeacon.data.DeviceAdv;
import com.ixmedex.sdk.ibeacon.data.UIDBean;
import com.ixmedex.sdk.ibeacon.data.URLBean;
import com.ixmedex.sdk.ibeacon.exception.UidFormatException;

import java.util.Locale;

public class DeviceParser {

   public static DeviceAdv parser(byte[] scanRecord, int rssi, BluetoothDevice device) {
      return parserAdvData(scanRecord, rssi, device);
   }

   /**
    * Never returns null. When the walk rejects the record, a fresh DeviceAdv takes its place,
    * holding only the device name, or an empty string when the device reports none. In both cases
    * mac and rssi come from the scan itself.
    */
   static DeviceAdv parserAdvData(byte[] adv_pkg, int rssi, BluetoothDevice device) {
      DeviceAdv deviceAdv = parderFromAdvPkg(adv_pkg);
      if (deviceAdv == null) {
         deviceAdv = DeviceAdv.newInstance();
         deviceAdv.beaconName = (TextUtils.isEmpty(device.getName())) ? ""
               : device.getName();
      }
      deviceAdv.mac = device.getAddress();
      deviceAdv.rssi = rssi;
      return deviceAdv;
   }

   /**
    * Each pass reads a length byte, a type byte, then length minus one data bytes, and i ends on
    * the next length byte. The walk stops on a zero or negative length (bytes 0x80 and up read as
    * negative), at the array end, past offset 64, or when a structure claims more bytes than
    * remain. It returns null only when a 0xFF structure is not exactly 26 bytes long; any other
    * stop returns whatever fields were filled so far.
    */
   private static DeviceAdv parderFromAdvPkg(byte[] adv_pkg) {
      DeviceAdv deviceAdv = DeviceAdv.newInstance();
      int i = 0;
      int data_len = 0;
      int type = 0;
      int data_index = 0;
      while (i <= 64 && i < adv_pkg.length) {
         data_len = adv_pkg[i++];
         if (data_len > 0 && i < adv_pkg.length) {
            type = adv_pkg[i++];
         } else
            break;

         data_index = i;
         // Keeps every later copy of data_len - 1 bytes from data_index inside the array.
         if (data_len - 1 > adv_pkg.length - data_index)
            break;

         switch (type) {
         // type holds a sign-extended byte, so 0xFF arrives as -1 and only matches this label
         // because of the same (byte) cast.
         case (byte) 0xFF:
            // 自定义广播包
            if (data_len != 26)
               return null;
            // With data_len fixed at 26, this copies the 25 data bytes after the type byte, which
            // loadCusData indexes from 0.
            byte[] adv = new byte[data_len - 1];
            System.arraycopy(adv_pkg, data_index, adv, 0, adv.length);
            loadCusData(deviceAdv, adv);
            // The sensor block is looked for at fixed offset 32 of the whole record, not relative
            // to this structure. Battery sits 12 bytes after the 0x9A marker, and the bound check
            // keeps that read in range.
            int index = 32;
            if (index + 12 < adv_pkg.length
                  && (adv_pkg[index] & 0xFF) == 0x9A) {
               deviceAdv.battery = adv_pkg[index + 12] & 0xFF;
               switch (adv_pkg[index + 1] & 0xFF) {
               case 0x52:
                  deviceAdv.senserType = DeviceAdv.beacon_type_default;
                  break;
               case 0x53:
                  deviceAdv.senserType = DeviceAdv.beacon_type_temperature;
                  if (index + 16 < adv_pkg.length) {
                     int temp = ((adv_pkg[index + 13] & 0xFF) << 8)
                           | (adv_pkg[index + 14] & 0xFF);
                     // The raw 16-bit value is scaled and then rounded to two decimals through a
                     // US-locale string, so Float.valueOf always sees a dot. For example, raw
                     // 0x8000 gives 0.5 * 175.72 - 46.85 = 41.01.
                     deviceAdv.temperature = Float.valueOf(String.format(Locale.US, "%.2f",
                           (((float) temp) / 65536 * 175.72) + (-46.85)));

                     int humidity = ((adv_pkg[index + 15] & 0xFF) << 8)
                           | (adv_pkg[index + 16] & 0xFF);
                     // Same scheme for humidity: raw 0x8000 gives 0.5 * 125 - 6 = 56.50, stored as
                     // 56.5.
                     deviceAdv.humidity = Float.valueOf(String.format(Locale.US, "%.2f",
                           (((float) humidity) / 65536 * 125) - (6)));
                  }
                  break;
               default:
                  break;
               }
            }

            break;
         case 0x09:
            // 名称广播包
            deviceAdv.beaconName = new String(adv_pkg, data_index, data_len - 1);
            break;
         case 0x16:
            // 服务uuid广播包
            if (data_index + 2 < adv_pkg.length
                  && adv_pkg[data_index] == (byte) 0xAA
                  && adv_pkg[data_index + 1] == (byte) 0xFE) {
               switch (adv_pkg[data_index + 2]) {
               case UIDBean.frameType:
                  // loadUID reads up to data_index + 21, so shorter frames are skipped.
                  if (data_index + 21 < adv_pkg.length)
                     loadUID(deviceAdv, adv_pkg, data_index);
                  break;
               case URLBean.frameType:
                  // Passes the whole service data, starting at the two UUID bytes, to
                  // URLBean.parserFromAdv.
                  byte[] url = new byte[data_len - 1];
                  System.arraycopy(adv_pkg, data_index, url, 0, url.length);
                  loadURL(deviceAdv, url);
                  break;
               default:
               }
            }

            // bat
            index = adv_pkg.length > 7 ? adv_pkg[7] + 7 + 3 : -1;
            // Here the offset is byte 7 of the record plus 10, so a value of 22 points at offset
            // 32, as in the 0xFF branch. A negative byte 7 can give a negative index, which this
            // check rejects before any read.
            if (index >= 0 && index + 12 < adv_pkg.length
                  && (adv_pkg[index] & 0xFF) == 0x9A) {
               deviceAdv.battery = adv_pkg[index + 12] & 0xFF;
               switch (adv_pkg[index + 1] & 0xFF) {
               case 0x52:
                  deviceAdv.senserType = DeviceAdv.beacon_type_default;
                  break;
               case 0x53:
                  deviceAdv.senserType = DeviceAdv.beacon_type_temperature;
                  if (index + 16 < adv_pkg.length) {
                     int temp = ((adv_pkg[index + 13] & 0xFF) << 8)
                           | (adv_pkg[index + 14] & 0xFF);
                     deviceAdv.temperature = Float.valueOf(String.format(Locale.US, "%.2f",
                           (((float) temp) / 65536 * 175.72) + (-46.85)));

                     int humidity = ((adv_pkg[index + 15] & 0xFF) << 8)
                           | (adv_pkg[index + 16] & 0xFF);
                     deviceAdv.humidity = Float.valueOf(String.format(Locale.US, "%.2f",
                           (((float) humidity) / 65536 * 125) - (6)));
                  }
                  break;
               default:
                  break;
               }
            }
            break;
         default:
            break;
         }
         // Skips the data bytes; the type byte was already consumed, hence minus one.
         i += data_len - 1;
      }
      return deviceAdv;

   }

   // type 0xFF
   private static void loadCusData(DeviceAdv deviceAdv, byte[] adv_arry) {
      // adv_arry holds the 25 bytes after the type. Bytes 0 to 3 are skipped, 4 to 19 become a
      // 32-character uppercase hex UUID with no dashes, 20-21 give major and 22-23 minor (both
      // big-endian), and 24 is a signed TX power.
      deviceAdv.advtotalValue = AdvMode.IBEACON.getValue();
      deviceAdv.advMode = AdvMode.IBEACON;
      StringBuilder sb = new StringBuilder();
      int i;
      for (i = 4; i < 20; i++) {
         sb.append(String.format("%02X", adv_arry[i] & 0xff));
      }
      deviceAdv.uuid = sb.toString();
      // i is 20 after the loop; bytes 0x01 0x02 give major 1 * 256 + 2 = 258.
      deviceAdv.major = (adv_arry[i] & 0xff) * 256
            + (adv_arry[i + 1] & 0xff);
      deviceAdv.minor = (adv_arry[i + 2] & 0xff) * 256
            + (adv_arry[i + 3] & 0xff);
      deviceAdv.txPower = adv_arry[i + 4];
   }

   // type 0x16
   private static void loadURL(DeviceAdv deviceAdv, byte[] url_bean) {
      deviceAdv.advMode = AdvMode.URL;
      deviceAdv.advtotalValue = AdvMode.URL.getValue();
      deviceAdv.urlData = URLBean.parserFromAdv(url_bean);
      // txPower is read from the parsed urlData, so a null result from parserFromAdv would throw
      // here.
      deviceAdv.txPower = deviceAdv.urlData.TX_power;
   }

   // type 0x16
   private static void loadUID(DeviceAdv deviceAdv, byte[] adv_pkg,
         int data_index) {
      // Offsets are relative to data_index, the first service-data byte. +3 is the TX power, +4 to
      // +15 a 24-character namespace and +16 to +19 an 8-character instance, all as uppercase hex.
      StringBuilder sb = new StringBuilder();
      deviceAdv.txPower = adv_pkg[data_index + 3];
      deviceAdv.advMode = AdvMode.UID;
      deviceAdv.advtotalValue = AdvMode.UID.getValue();
      for (int i = 4; i < 16; i++) {
         sb.append(String.format("%02X", adv_pkg[data_index + i] & 0xff));
      }

      String namespace = sb.toString();
      sb.delete(0, sb.length());
      for (int i = 16; i < 20; i++) {
         sb.append(String.format("%02X", adv_pkg[data_index + i] & 0xff));
      }

      String instance = sb.toString();
      sb.delete(0, sb.length());

      // 解析RFID
      for (int i = 20; i < 22; i++) {
         sb.append(String.format("%02X", adv_pkg[data_index + i] & 0xff));
      }

      // A UidFormatException is only printed, leaving uiData as it was, while advMode already
      // reads UID.
      try {
         deviceAdv.uiData = UIDBean.createUid(deviceAdv.txPower, namespace,
               instance);
      } catch (UidFormatException e) {
         e.printStackTrace();
      }
   }

}
