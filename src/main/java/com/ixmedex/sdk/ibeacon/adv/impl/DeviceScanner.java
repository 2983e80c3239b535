/*
 * Keeps one process-wide scanner that starts and stops Bluetooth LE scanning on the default
 * adapter and turns every result into a DeviceAdv through DeviceParser. startScan records the
 * listener before starting the scan, so results always have a target, and replaces it even while a
 * scan is running. stopScan needs the same callback object that started the scan.
 */
package com.ixmedex.sdk.ibeacon.adv.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.ixmedex.sdk.ibeacon.data.BeaconData;
import com.ixmedex.sdk.ibeacon.data.DeviceAdv;

public class DeviceScanner {

   private boolean isScan = false;

   public static DeviceScanner scanner = new DeviceScanner();

   private DeviceScanner() {
   }

   public static DeviceScanner getInstance() {
      return scanner;
   }

   protected BluetoothAdapter _bleAdapter = BluetoothAdapter
         .getDefaultAdapter();

   public void startScan(DeviceScanCalback deviceScanCalback) {
      this.scanCalback = deviceScanCalback;
      // The flag keeps a second call from starting another scan with the same callback.
      if (!isScan) {
         _bleAdapter.startLeScan(callback);
         isScan = true;
      }
   }

   public void stopScan() {
      _bleAdapter.stopLeScan(callback);
      isScan = false;
   }

   DeviceScanCalback scanCalback;

   final BluetoothAdapter.LeScanCallback callback = new BluetoothAdapter.LeScanCallback() {
      @Override
      public void onLeScan(BluetoothDevice device, final int rssi,
            byte[] scanRecord) {
         // Switches BeaconData's static debug logging on with every result.
         BeaconData.isDebug = true;

         DeviceAdv deviceAdv = DeviceParser.parser(scanRecord, rssi, device);
         if (deviceAdv != null)
            scanCalback.onDeviceScan(deviceAdv);
      }
   };

   public static abstract class DeviceScanCalback {
      public abstract void onDeviceScan(DeviceAdv device);
   }

}
