/*
 * Checked exception for malformed beacon data, offering the same four constructor forms as
 * Exception: empty, message, cause, or both.
 */
package com.ixmedex.sdk.ibeacon.exception;

public class BeaconDataFormatException extends Exception{

	private static final long serialVersionUID = 1L;

	public BeaconDataFormatException(){
		super();
	}
	
	public BeaconDataFormatException(String msg,Throwable throwable) {
		super(msg,throwable);
	}
	
	public BeaconDataFormatException(String msg) {
		super(msg);
	}

	public BeaconDataFormatException(Throwable throwable) {
		super(throwable);
	}
}
