/*
 * Bitmap request record; the worker fills _bmp, sets _isSuccess when _bmp is non-null, and posts
 * the record to _handler.
 */
package com.bratatix.syhelper.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

public class ImageCommand {

	public String _url = null;
	public Context _context;
	public Bitmap _bmp = null;
	public RspAbstract _rspInterface;
	public boolean _isSuccess;
	public String _operation;
	public Handler _handler = null;
}
