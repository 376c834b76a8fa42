package com.bratatix.syhelper.controller;

/**
 * Thrown by SYHttpUtils when the server answers with a status other than 200; the message is the
 * status line. Not an IOException, so SYTaskManager can catch it on its own.
 */
public class NetWorkException extends Exception {

	private static final long serialVersionUID = 1L;

	public NetWorkException(String message) {
		super(message);
	}
}
