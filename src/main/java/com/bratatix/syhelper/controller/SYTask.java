/*
 * Thread subclass with public flags; _isRun starts true and _isSleep false.
 */
package com.bratatix.syhelper.controller;

public class SYTask extends Thread {
	
	public boolean _isSleep = false;
	public boolean _isRun = true;
}
