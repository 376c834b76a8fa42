package com.bratatix.syhelper.controller;

/**
 * Thrown by SYHttpUtils when a request cannot be completed (no connection, timeout, a bad status
 * rethrown by its catch). Not an IOException, so SYTaskManager can catch it on its own.
 */
public class ConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConnectionException(String message) {
		super(message);
	}
}
