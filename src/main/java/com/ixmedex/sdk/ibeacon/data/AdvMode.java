/*
 * Lists advertising modes as bit flags, IBEACON 1, URL 2 and UID 4, where each combined mode's
 * value is the sum of its parts, and converts between modes and those numbers.
 */
package com.ixmedex.sdk.ibeacon.data;

public enum AdvMode {
   /**
    * For example, IBEACON_UID_URL is 1 + 2 + 4 = 7.
    */
   IBEACON(1), URL(2), UID(4), IBEACON_UID(5), IBEACON_URL(3), IBEACON_UID_URL(
         7), UID_URL(6);
   private int value;

   AdvMode(int value) {
      this.value = value;
   }

   public int getValue() {
      return value;
   }

   /**
    * Any number outside 1 to 7 falls back to IBEACON.
    */
   public static AdvMode mappingMode(int value) {
      switch (value) {
      case 1:
         return IBEACON;
      case 2:
         return URL;
      case 3:
         return IBEACON_URL;
      case 4:
         return UID;
      case 5:
         return IBEACON_UID;
      case 6:
         return UID_URL;
      case 7:
         return IBEACON_UID_URL;
      default:
         return IBEACON;
      }
   }

   /**
    * Returns the same number as getValue; a null mode throws NullPointerException at the switch.
    */
   public static int mappingValue(AdvMode mode) {
      switch (mode) {
      case IBEACON:
         return 1;
      case UID:
         return 4;
      case IBEACON_UID:
         return 5;
      case URL:
         return 2;
      case IBEACON_URL:
         return 3;
      case UID_URL:
         return 6;
      case IBEACON_UID_URL:
         return 7;

      default:
         return 1;
      }
   }
}
