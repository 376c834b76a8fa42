/*
 * Single-method callback with no arguments and no return value.
 */
package com.bratatix.syhelper.controller;

public interface OnNotifyListener {
	  public void onNotify();
}
