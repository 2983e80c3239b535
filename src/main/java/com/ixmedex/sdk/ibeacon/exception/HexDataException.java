/*
 * Checked exception for bad hex data, with the four usual constructors passed straight to
 * Exception.
 */
package com.ixmedex.sdk.ibeacon.exception;

public class HexDataException extends Exception{

	public HexDataException() {
		super();
	}
	public HexDataException(String msg) {
		super(msg);
	}
	public HexDataException(String msg,Throwable throwable) {
		super(msg,throwable);
	}
	public HexDataException(Throwable throwable) {
		super(throwable);
	}
}
