/*
 * Holds one beacon's configuration and converts it both ways. load_da14580_Data decodes a
 * fixed-layout byte record into the fields, packData builds four 18-byte frames from them, and
 * packEddydata gathers the UID, URL and mode frames. Multi-byte numbers are big-endian on both
 * sides, and advTimes is scaled by 0.625 in opposite directions, so a round trip keeps it. Logging
 * goes through Logger only while the static isDebug flag is set.
 */
package com.ixmedex.sdk.ibeacon.data;

import android.annotation.SuppressLint;

import com.ixmedex.sdk.ibeacon.util.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class BeaconData {

   /**
    * A static switch shared by every instance. It gates debugParam and debugData, and the scanner
    * sets it to true again on each result.
    */
   public static boolean isDebug = true;

   /**
    * Scale per raw battery step. Raw 800 gives 800 * 0.003515 = 2.812, and (2.812 - 2.0) * 100 is
    * about 81. Raw 854 or more passes 3.0 and is capped at 100; nothing caps the low end.
    */
   public static final float batteryScale = 0.0035150f;

   private int major, minor;

   private String uuid;

   private int battery;

   public VersionCode version;

   public NordicVersion nordicVersion;

   public int getMajorIncrement() {
      return majorIncrement;
   }

   public void setMajorIncrement(int majorIncrement) {
      this.majorIncrement = majorIncrement;
   }

   /**
    * Stored and returned only; none of the packing methods here reads them.
    */
   private int majorIncrement = 0, minorIncrement = 0;

   public String getUuid() {
      return uuid;
   }

   public void setUuid(String uuid) {
      this.uuid = uuid;
   }

   public int getMajor() {
      return major;
   }

   public void setMajor(int major) {
      this.major = major;
   }

   public void setMinorIncrement(int minorIncrement) {
      this.minorIncrement = minorIncrement;
   }

   public int getMinorIncrement() {
      return minorIncrement;
   }

   public int getMinor() {
      return minor;
   }

   public void setMinor(int minor) {
      this.minor = minor;
   }

   private URLBean eddyURL = null;

   private UIDBean eddyUID = null;

   public void setURLData(URLBean tagBean) {
      this.eddyURL = tagBean;
   }

   public URLBean getURLData() {
      return this.eddyURL;
   }

   public UIDBean getUIDData() {
      return eddyUID;
   }

   public void setUIDData(UIDBean tagBean) {
      this.eddyUID = tagBean;
   }

   /**
    * Written high byte first into bytes 4 and 5 of the second frame, and replaced by record bytes
    * 4-5 when a record is parsed.
    */
   private int companyId = 0x4C00;

   public void setCompanyId(int companyId) {
      this.companyId = companyId;
   }

   public int getCompanyId() {
      return companyId;
   }

   /**
    * Default TX power byte, -59 as a signed byte; packed as byte 12 of the second frame.
    */
   private byte mpower = (byte) 0xc5;

   public void setMpower(byte mpower) {
      this.mpower = mpower;
   }

   public byte getMpower() {
      return mpower;
   }

   public int getBattery() {
      return battery;
   }

   /**
    * Kept in scaled form: the wire value is advTimes / 0.625, so the default 200 is sent as 320
    * (0x01 0x40), and parsing 320 gives 200 back.
    */
   private int advTimes = 200;

   public void setAdvTimes(int advTimes) {
      this.advTimes = advTimes;
   }

   public int getAdvTimes() {
      return advTimes;
   }

   private int gain = 0;

   public void setGain(int gain) {
      this.gain = gain;
   }

   public int getGain() {
      return gain;
   }

   /**
    * One flag per weekday index 0 to 6. parserStopDay sets them from bits 1 to 7 of the record
    * byte, and packFourthFrameData writes them back to the same bits.
    */
   private boolean[] stopWeekday = new boolean[7];

   public void setStopWeekday(boolean[] stopWeekday) {
      this.stopWeekday = stopWeekday;
   }

   public boolean[] getStopWeekday() {
      return stopWeekday;
   }

   /**
    * Eight bytes passed through untouched between record offsets 53-60 and fourth-frame bytes
    * 6-13; a replacement shorter than 8 makes packing throw.
    */
   private byte[] stopTime = new byte[8];

   public void setStopTime(byte[] stopTime) {
      this.stopTime = stopTime;
   }

   public byte[] getStopTime() {
      return stopTime;
   }

   private String deviceName = "ion-Beacon";

   public void setDeviceName(String deviceName) {
      this.deviceName = deviceName;
   }

   public String getDeviceName() {
      return deviceName;
   }

   private Manufacturer manufacturer = Manufacturer.DA14580;

   public void setManufacturer(Manufacturer manufacturer) {
      this.manufacturer = manufacturer;
   }

   public Manufacturer manufacturer() {
      return this.manufacturer;
   }

   /**
    * Fills this object from the record and returns it so calls can be chained.
    */
   public BeaconData load_da14580_Data(byte[] data) {
      parserData_14580(data);
      return this;
   }

   public BeaconData appendMaminor_NRF51822(byte[] value) {
      return this;
   }

   /**
    * Fixed offsets: 4-5 company id, 8-23 UUID, 24-25 major, 26-27 minor, 28 TX power, 29-30
    * battery, 31-32 interval, 33 onward name bytes, 48 name length, 52 stop days and 53-60 stop
    * time. The record therefore needs at least 61 bytes, or an index exception ends the parse
    * partway.
    */
   private void parserData_14580(byte[] scanRecord) {
      this.companyId = getShortData(scanRecord[4], scanRecord[5]);
      // uuidData is a per-instance buffer reused on each parse.
      System.arraycopy(scanRecord, 8, uuidData, 0, uuidData.length);
      this.uuid = uuidArray2uuidString(uuidData);
      this.major = getShortData(scanRecord[24], scanRecord[25]);
      this.minor = getShortData(scanRecord[26], scanRecord[27]);
      this.mpower = scanRecord[28];
      float rate = (getShortData(scanRecord[29], scanRecord[30]) * batteryScale - 2.0f) / 1.0f;
      this.battery = (int) ((rate > 1.0f ? 1.0f : rate) * 100);
      this.advTimes = (int) (getShortData(scanRecord[31], scanRecord[32]) * 0.625f);
      // The name length is a signed byte read at offset 48. Each name byte is widened to a char on
      // its own, and the loop also stops at the array end.
      int nameLenth = scanRecord[48];
      StringBuilder name = new StringBuilder();
      for (int i = 0; i < nameLenth && i + 33 < scanRecord.length; i++) {
         name.append((char) scanRecord[i + 33]);
      }
      this.deviceName = name.toString();
      // Only sets flags to true, so days set by an earlier parse or by setStopWeekday stay set.
      parserStopDay(scanRecord[52]);
      for (int i = 0; i < 8; i++) {
         this.stopTime[i] = scanRecord[i + 53];
      }
   }

   public void parserNrfBattery(int battery) {
      this.battery = battery;
   }

   /**
    * Frames come out in order 1 to 4. Each starts with its frame number and 0x12, which equals the
    * 18-byte frame size.
    */
   public ArrayList<byte[]> packData() {
      ArrayList<byte[]> data = new ArrayList<byte[]>(4);
      data.add(packFristFrameData());
      data.add(packSecondFrameData());
      data.add(packThirdFrameData());
      data.add(packFourthFrameData());
      return data;
   }

   /**
    * uuid配置
    * 
    * @return
    */
   private byte[] packFristFrameData() {
      // Bytes 2-17 carry the 16 bytes decoded from uuid; the pre-increment starts the writes at
      // index 2.
      byte[] fristFrameData = new byte[18];
      fristFrameData[0] = 0x01;
      fristFrameData[1] = 0x12;
      int index = 1;
      for (byte uuid : uuidString2UUID(uuid)) {
         fristFrameData[++index] = uuid;
      }
      debugParam("fristFrameData_uuid", fristFrameData);
      return fristFrameData;
   }

   /**
    * major minor gian 公司号
    * 
    * @return
    */
   private byte[] packSecondFrameData() {
      // Bytes 2-3 are 0x1A and 0xFF, the length and type the parser requires for its 0xFF
      // structure. Then come company id at 4-5, the fixed 0x02 0x15 at 6-7, major and minor at
      // 8-11, TX power at 12, fixed 0x01 at 13-14 and the interval at 15-16, with byte 17 left
      // zero. Major 258 packs as 0x01 0x02.
      byte[] secondFrameData = new byte[18];
      secondFrameData[0] = 0x02;
      secondFrameData[1] = 0x12;
      secondFrameData[2] = 0x1A;
      secondFrameData[3] = (byte) 0xFF;
      secondFrameData[4] = (byte) ((companyId & 0xFF00) >> 8);
      secondFrameData[5] = (byte) (companyId & 0xFF);
      secondFrameData[6] = 0x02;
      secondFrameData[7] = 0x15;
      secondFrameData[8] = (byte) ((major & 0xFF00) >> 8);
      secondFrameData[9] = (byte) (major & 0xFF);
      secondFrameData[10] = (byte) ((minor & 0xFF00) >> 8);
      secondFrameData[11] = (byte) (minor & 0xFF);
      secondFrameData[12] = mpower;
      secondFrameData[13] = 0x01;
      secondFrameData[14] = 0x01;
      // Reverses the 0.625 scaling used when parsing; the cast truncates, and only the low 16 bits
      // are sent.
      int advTimes = (int) (this.advTimes / 0.625f);
      secondFrameData[15] = (byte) ((advTimes & 0xFF00) >> 8);
      secondFrameData[16] = (byte) (advTimes & 0xFF);
      debugParam("secondFrameData_bese", secondFrameData);
      return secondFrameData;
   }

   /**
    * beacon名称
    * 
    * @return
    */
   private byte[] packThirdFrameData() {
      byte[] thirdFrameData = new byte[18];
      thirdFrameData[0] = 0x03;
      thirdFrameData[1] = 0x12;
      int index = 1;
      // Encoded with the platform default charset, so one non-ASCII character may take several of
      // the 15 bytes.
      byte[] nameBytes = deviceName.getBytes();
      // Bytes 2 to 16 hold the name and byte 17 its length, so at most 15 bytes are sent.
      nameBytes = Arrays.copyOf(nameBytes, Math.min(nameBytes.length, 15));
      for (byte nameByte : nameBytes) {
         thirdFrameData[++index] = nameByte;
      }
      thirdFrameData[17] = (byte) nameBytes.length;
      debugParam("thirdFrameData", thirdFrameData);
      return thirdFrameData;
   }

   /**
    * 到达上限停止广播
    * 
    * @return
    */
   @SuppressLint("SimpleDateFormat")
   private byte[] packFourthFrameData() {
      // Bytes 2-4 carry the phone's current weekday bit, hour and minute, byte 5 the stop-day mask
      // and 6-13 stopTime; bytes 14-17 stay zero.
      byte[] fourThFrameData = new byte[18];
      fourThFrameData[0] = 0x04;
      fourThFrameData[1] = 0x12;
      int weekday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
      // Calendar counts Sunday as 1 through Saturday as 7; this shifts to Monday 1 through Sunday
      // 7. Wednesday (4) becomes 3, so byte 2 is 1 << 3 = 0x08, and Sunday gives 0x80.
      weekday = weekday == 1 ? 7 : weekday - 1;
      int index = 2;
      fourThFrameData[index] = (byte) (1 << weekday);
      // Formats local time as HH:mm and splits it, so bytes 3 and 4 hold hour 0-23 and minute 0-59
      // as plain numbers.
      SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.US);
      String time = simpleDateFormat.format(new Date());
      String[] timeArr = time.split(":");
      for (int i = 0; i < 2; i++) {
         fourThFrameData[++index] = (byte) Integer.parseInt(timeArr[i]);
      }
      StringBuilder weekStop = new StringBuilder(7);
      // Builds the mask from stopWeekday[6] down to stopWeekday[0], plus a trailing 0. Setting
      // only stopWeekday[0] gives 00000010 = 2, matching parserStopDay's bit order.
      for (int i = 6; i >= 0; i--) {
         if (stopWeekday[i]) {
            weekStop.append("1");
         } else {
            weekStop.append("0");
         }
      }
      weekStop.append("0");
      fourThFrameData[++index] = (byte) bin2Int(weekStop.toString());
      for (int i = 0; i < 8; i++) {
         fourThFrameData[++index] = stopTime[i];
      }
      debugParam("fourthFrameData", fourThFrameData);
      return fourThFrameData;
   }

   /**
    * Needs eddyUID, eddyURL and version set, or a NullPointerException is thrown. The mode entry
    * is null for versions below 13, and debugParam skips it.
    */
   public ArrayList<byte[]> packEddydata() {
      ArrayList<byte[]> data = new ArrayList<byte[]>();
      data.add(packUid());
      data.add(packUrl());
      data.add(packMode());
      debugParam("packUid", data.get(0));
      debugParam("packUrl", data.get(1));
      debugParam("packMode", data.get(2));
      return data;
   }

   private byte[] packUid() {
      return eddyUID.packData();
   }

   private byte[] packUrl() {
      return eddyURL.packData();
   }

   /***
    * 
    * Mode frame: 0x02, 0xFF, mode value; or 0x03, 0xFF, mode value, URL TX
    * power when the minor version code is not 0.
    * 
    * @return
    */
   private byte[] packMode() {
      // Compares the major code first. A minor code of 0 gives the three-byte form; any other
      // value adds the URL TX power and so also needs eddyURL.
      if (this.version.getMaxCode() >= VersionCode.VERSION_13.getMaxCode()) {
         if (this.version.getMinCode() == 0) {
            return new byte[] { 0x02, (byte) 0xFF,
                  (byte) AdvMode.mappingValue(advMode) };
         } else {
            return new byte[] { 0x03, (byte) 0xFF,
                  (byte) AdvMode.mappingValue(advMode), eddyURL.TX_power };
         }
      }
      return null;
   }

   /**
    * Pads on the right with '0' up to size characters, so (4, "AB") gives "AB00"; a string already
    * that long comes back unchanged.
    */
   public static String append0(int size, String str) {
      int strlength = str.length();
      for (int i = 0; i < size - strlength; i++) {
         str += "0";
      }
      return str;
   }

   /**
    * Bits 7..1 of the stop day byte map to weekdays 6..0.
    * 
    * @param recoderedWeek
    */
   private void parserStopDay(byte recoderedWeek) {
      // toBinaryString drops leading zeros, so the digits are parsed as a decimal number and %08d
      // pads them back to eight. For example, 0x82 becomes 10000010; dropping the last bit leaves
      // 1000001, where position 0 marks day 6 and position 6 marks day 0.
      String bifaryString = String.format("%08d",
            Integer.valueOf(Integer.toBinaryString(recoderedWeek & 0xFF)));
      StringBuilder sb = new StringBuilder(bifaryString);
      sb.deleteCharAt(7);
      for (int i = 0; i <= 6; i++) {
         if (sb.charAt(i) == '1') {
            int day = 6 - i;
            this.stopWeekday[day] = true;
         }
      }
   }

   byte[] uuidData = new byte[16];

   /**
    * Produces two uppercase hex digits per byte with no dashes, 32 characters for 16 bytes.
    */
   private static String uuidArray2uuidString(byte[] uuid) {
      StringBuilder sb = new StringBuilder();
      int len = uuid.length;
      for (int i = 0; i < len; i++) {
         sb.append(String.format("%02X", (uuid[i] & 0xff)));
      }

      return sb.toString();
   }

   /**
    * Reads exactly the first 32 characters as hex pairs, so dashes, a shorter string or non-hex
    * digits throw. Pairs above 7F wrap to negative bytes; FF becomes -1.
    */
   public static byte[] uuidString2UUID(String uuid_st) {
      int len = 32;
      byte[] result = new byte[len / 2];
      for (int i = 0; i < len; i += 2) {
         String value = (String) uuid_st.subSequence(i, i + 2);
         int value_int = Integer.parseInt(value, 16);
         result[i / 2] = (byte) value_int;
      }
      return result;
   }

   /**
    * Read by packMode when the mode frame is built.
    */
   public AdvMode advMode = AdvMode.IBEACON;

   /**
    * Logs in the form tag===[AA,BB], two uppercase hex digits per byte; deleteCharAt drops the
    * last comma.
    */
   public static void debugParam(String tag, byte... data) {
      if (isDebug && data != null) {
         StringBuilder builder = new StringBuilder();
         builder.append(tag + "===");
         builder.append("[");
         for (byte msg : data) {
            builder.append(String.format("%02X,", msg & 0xff));
         }
         Logger.e("debug", builder.deleteCharAt(builder.length() - 1)
               .append("]").toString());
      }
   }

   /**
    * Logs the main fields one per line while isDebug is set.
    */
   public void debugData() {
      if (isDebug) {
         StringBuilder info = new StringBuilder();
         String companyId = "companyId:" + this.companyId;
         String uuid = "uuid:" + this.uuid;
         String major = "major:" + this.major;
         String minor = "minor:" + this.minor;
         String power = "mpower:" + this.mpower;
         String battery = "battery:" + this.battery;
         String advTime = "advTimes:" + this.advTimes;
         String gain = "gain:" + this.gain;
         info.append(companyId + "\n" + uuid + "\n" + major + "\n" + minor
               + "\n" + power + "\n" + battery + "\n" + advTime + "\n" + gain
               + "\n");
         Logger.i("debug", info.toString());
      }
   }

   /**
    * Reads the string as base 2, most significant digit first; any character other than '1' counts
    * as 0, so "00000010" gives 2.
    */
   public static int bin2Int(String s) {
      int ans = 0;
      char[] array = s.toCharArray();
      for (char c : array) {
         ans = ans * 2 + (c == '1' ? 1 : 0);
      }
      return ans;
   }

   /**
    * Joins two bytes big-endian into an unsigned 0-65535 value: 0x01 and 0x40 give 320.
    */
   public static int getShortData(byte twoBytes, byte twoBytes_swap) {
      return ((twoBytes & 0xFF) << 8) | (twoBytes_swap & 0xFF);
   }
}
