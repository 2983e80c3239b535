/*
 * Enumerates the two chip solutions a beacon may use, DA14580 and NRF51822.
 */
package com.ixmedex.sdk.ibeacon.data;

public enum Manufacturer {
    /**
     * 方案商da14580
     */
    DA14580,
    /**
     * 方案商nrf51822
     */
    NRF51822
}
