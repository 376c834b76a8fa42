/*
 * Checked exception with the four usual Exception constructors, each passing its message and cause
 * straight to the superclass.
 */
package com.bratatix.syhelper.controller;

public class ImageException extends Exception {

	private static final long serialVersionUID = 1L;

	public ImageException() {
	}

	public ImageException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public ImageException(String detailMessage) {
		super(detailMessage);
	}

	public ImageException(Throwable throwable) {
		super(throwable);
	}
}
