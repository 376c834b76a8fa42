/*
 * Mutable record handed through SYTaskManager: callers set URL, method, request, id and handler;
 * the worker fills _isSuccess and _rspObject before posting it back.
 */
package com.bratatix.syhelper.controller;

import android.content.Context;
import android.os.Handler;

import com.bratatix.syhelper.ui.base.BaseFragment;

public class Command {

	public String _url;
	public Context _context;
	public Object _reqObject;
	public int _method;
	public Object _rspObject;
	public RspAbstract _rspInterface;
	public BaseFragment _fragment;
	public boolean _isSuccess;
	public String _operation;
	public int _id;
	public boolean _isWaiting = false;
	public SYDialog _syDialog;
	public String _message = " 拼命加载中...";
	public Handler _handler = null;
}
