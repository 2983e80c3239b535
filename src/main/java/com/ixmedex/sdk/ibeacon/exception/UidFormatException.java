/*
 * Checked exception for a malformed UID, with constructors that pass message and cause straight to
 * Exception.
 */
package com.ixmedex.sdk.ibeacon.exception;

public class UidFormatException extends Exception{

	private static final long serialVersionUID = 1L;
	

	public UidFormatException() {
		super();
	}

	public UidFormatException(String msg, Throwable throwable) {
		super(msg, throwable);
	}

	public UidFormatException(String msg) {
		super(msg);
	}

	public UidFormatException(Throwable throwable) {
		super(throwable);
	}

}
