/*
 * Checked exception for a malformed URL, with constructors that pass message and cause straight to
 * Exception.
 */
package com.ixmedex.sdk.ibeacon.exception;

public class UrlFormatException extends Exception{

	private static final long serialVersionUID = 1L;
	
	public UrlFormatException(){
		super();
	}

	public UrlFormatException(String msg,Throwable throwable) {
		super(msg,throwable);
	}
	
	public UrlFormatException(String msg) {
		super(msg);
	}

	public UrlFormatException(Throwable throwable) {
		super(throwable);
	}

}
