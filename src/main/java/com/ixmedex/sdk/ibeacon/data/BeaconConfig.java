/*
 * Holds the fixed GATT UUIDs used to reach beacon characteristics. They fall into a da14580 group,
 * an nrf51822 group and the standard client characteristic configuration descriptor.
 */
package com.ixmedex.sdk.ibeacon.data;

import java.util.UUID;

/**
 * beacon蓝牙vuuid配置
 */
public final class BeaconConfig {

   /**
    * The version, data and password UUIDs share one 128-bit base and differ only in the last hex
    * digit.
    */
   public static final UUID da14580VersionUUID = UUID
         .fromString("669a0c20-0008-0398-e411-d26820c58024");
   public static final UUID da14580DataUUID = UUID
         .fromString("669a0c20-0008-0398-e411-d26820c58025");
   public static final UUID da14580PasswordUUID = UUID
         .fromString("669a0c20-0008-0398-e411-d26820c58026");
   
   /**
    * This UUID and the OTA and Eddystone ones below are 16-bit values expanded with the Bluetooth
    * base UUID 0000xxxx-0000-1000-8000-00805f9b34fb.
    */
   public static final UUID da14580GainUUID = UUID
         .fromString("00008687-0000-1000-8000-00805f9b34fb");
   //升级信息
   public static final UUID da14580OTAComaUUID = UUID
         .fromString("00008682-0000-1000-8000-00805f9b34fb");
   //升级过程交换的数据
   public static final UUID da14580OTADataUUID = UUID
         .fromString("00008683-0000-1000-8000-00805f9b34fb");
   //Eddystone地址和TXPOWER
   public static final UUID da14580EddystoneUUID = UUID
         .fromString("00008685-0000-1000-8000-00805f9b34fb");
   
   /**
    * Apart from the battery one, the nrf51822 UUIDs use two 128-bit bases. Name, major/minor, UUID
    * and version share one; auth and notify share the other.
    */
   public static final UUID nrf51822Name = UUID
         .fromString("955a152a-0fe2-f5aa-a094-84b8d4f3e8ad");
   /**
    * 0x2A19 is the standard Battery Level characteristic.
    */
   public static final UUID nrf51822Battery = UUID
         .fromString("00002A19-0000-1000-8000-00805F9B34FB");
   public static final UUID nrf51822MajorMinor = UUID
         .fromString("955a1526-0fe2-f5aa-a094-84b8d4f3e8ad");
   public static final UUID nrf51822UUID = UUID
         .fromString("955a1524-0fe2-f5aa-a094-84b8d4f3e8ad");
   public static final UUID nrf51822Version = UUID
         .fromString("955a152b-0fe2-f5aa-a094-84b8d4f3e8ad");
   public static final UUID nrf51822Auth = UUID
         .fromString("995a1526-0fe2-f5aa-a094-84b8d4f3e8bb");
   public static final UUID nrf51822Notify = UUID
         .fromString("995a1527-0fe2-f5aa-a094-84b8d4f3e8bb");
   

   /**
    * Standard descriptor 0x2902; writing it turns notifications or indications on or off for its
    * characteristic.
    */
   public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID
         .fromString("00002902-0000-1000-8000-00805f9b34fb");
   
}
