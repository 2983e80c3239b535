/*
 * Two connection states: connected or disconnected.
 */
package com.ixmedex.sdk.ibeacon.data;

public enum ConnState {
	CONNECTED, DISCONNECTED;
}
