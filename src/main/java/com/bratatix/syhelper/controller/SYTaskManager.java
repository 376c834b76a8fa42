/*
 * Process-wide singleton that runs Command and ImageCommand objects on a cached thread pool.
 * addCommand may show a blocking dialog, queues the command and submits one task that polls the
 * queue. Because there is one task per offer, each command is taken by exactly one task, though
 * not necessarily the task submitted with it. Each command runs through CommonOperation or the
 * class named in _operation. Its result and success flag are then written onto the command, and a
 * Message carrying it goes to the command's Handler, with what set to 100 for Command and 101 for
 * ImageCommand.
 */
package com.bratatix.syhelper.controller;

import android.graphics.Bitmap;
import android.os.Message;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SYTaskManager {

	private static SYTaskManager _syTaskManager = null;
	/**
	 * Guarded by this instance's lock through the synchronized addCommand and getCommand.
	 */
	private final Queue<Object> _commandQueue = new LinkedList<Object>();
	private ExecutorService _cachedThreadPool = null;

	private SYTaskManager() {
		_cachedThreadPool = Executors.newCachedThreadPool();
	}

	public synchronized static SYTaskManager getInstance() {
		if (_syTaskManager == null) {
			_syTaskManager = new SYTaskManager();
		}
		return _syTaskManager;
	}

	public synchronized void addCommand(Object cmd) {

		if (cmd instanceof Command) {
			Command tmpCmd = (Command) cmd;
			// The dialog is created and shown on the calling thread. It cannot be cancelled by
			// touch or back, and executeCmd closes it after sending the handler message.
			if (tmpCmd._isWaiting) {
				if (tmpCmd._context != null) {
					tmpCmd._syDialog = new SYDialog(tmpCmd._context, tmpCmd._message);
					tmpCmd._syDialog.setCanceledOnTouchOutside(false);
					tmpCmd._syDialog.setCancelable(false);
					tmpCmd._syDialog.setTitle(tmpCmd._message);
					tmpCmd._syDialog.show();

				}
			}
		}

		_commandQueue.offer(cmd);
		_cachedThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				Object com = getCommand();
				if (com != null) {
					executeCmd(com);
				}
			}
		});

	}

	/**
	 * Returns null on an empty queue, which the worker task treats as nothing to do.
	 */
	private synchronized Object getCommand() {
		Object object = null;
		if (!_commandQueue.isEmpty()) {
			object = _commandQueue.poll();
		}

		return object;
	}

	private void executeCmd(Object cmd) {

		if (cmd instanceof Command) {
			Command tmpCmd = (Command) cmd;
			// what 100 marks a Command result; the handler reads _isSuccess and _rspObject from
			// msg.obj.
			Message msg = Message.obtain();
			msg.obj = tmpCmd;
			msg.what = 100;
			try {
				tmpCmd._isSuccess = false;
				tmpCmd._isSuccess = true;
				// Any exception leaves _isSuccess false and _rspObject at its previous value;
				// finally still sends the message and dismisses the dialog.
				tmpCmd._rspObject = this.executeComCmd(tmpCmd);
			
			} catch (SocketTimeoutException e) {
				tmpCmd._isSuccess = false;
				e.printStackTrace();
			} catch (ConnectionException e) {
				tmpCmd._isSuccess = false;
				e.printStackTrace();
			} catch (IOException e) {
				tmpCmd._isSuccess = false;
				e.printStackTrace();
			} catch (NetWorkException e) {
				tmpCmd._isSuccess = false;
				e.printStackTrace();
			} catch (Exception e) {
				tmpCmd._isSuccess = false;
				e.printStackTrace();
			} finally {
				if (tmpCmd._handler != null) {
					tmpCmd._handler.sendMessage(msg);
				}
				dismissDialog((Command) cmd);
			}
		}else if(cmd instanceof ImageCommand){
			ImageCommand tmpCmd = (ImageCommand) cmd;
			Message msg = Message.obtain();
			msg.obj = tmpCmd;
			msg.what = 101;
			try {
				tmpCmd._isSuccess = false;
				tmpCmd._bmp = this.executeImageCmd(tmpCmd);
				// A null bitmap counts as failure even without an exception.
				if(tmpCmd._bmp == null){
					tmpCmd._isSuccess = false;
				}else{
					tmpCmd._isSuccess = true;
				}
			
			} catch (SocketTimeoutException e) {
				tmpCmd._isSuccess = false;
				e.printStackTrace();
			} catch (ConnectionException e) {
				tmpCmd._isSuccess = false;
				e.printStackTrace();
			} catch (IOException e) {
				tmpCmd._isSuccess = false;
				e.printStackTrace();
			} catch (NetWorkException e) {
				tmpCmd._isSuccess = false;
				e.printStackTrace();
			} catch (Exception e) {
				tmpCmd._isSuccess = false;
				e.printStackTrace();
			} finally {
				if (tmpCmd._handler != null) {
					tmpCmd._handler.sendMessage(msg);
				}
			}
		}
	}

	private void dismissDialog(Command cmd) {
		if (cmd._syDialog != null && cmd._syDialog.isShowing()) {
			cmd._syDialog.dismiss();
		}
	}

	//执行通用命令
	//cmd:执行的命令
	private Object executeComCmd(Command cmd) throws Exception {
		Object obj = null;
		if (cmd._operation == null) {
			obj = new CommonOperation().doOperate(cmd);
		} else {
			// The named class is loaded and built through its public no-argument constructor. It
			// must implement OperationInterface or the cast throws, which executeCmd reports as a
			// failure.
			Class<?> clazz = Class.forName(cmd._operation);
			OperationInterface oInterface = (OperationInterface) clazz
					.newInstance();
			obj = oInterface.doOperate(cmd);
		}
		return obj;
	}
	
	private Bitmap executeImageCmd(ImageCommand cmd) throws Exception {
		Bitmap bmp = null;
		if (cmd._operation == null) {
			bmp = new CommonOperation().doOperate(cmd);
		} else {
			Class<?> clazz = Class.forName(cmd._operation);
			OperationInterface oInterface = (OperationInterface) clazz
					.newInstance();
			bmp = oInterface.doOperate(cmd);
		}
		return bmp;
	}
	
	/**
	 * After shutdown, tasks already submitted finish. The singleton is dropped with its pool, so
	 * the next getInstance builds a new manager for later commands.
	 */
	public void destroyAllThread(){
		if(_cachedThreadPool.isShutdown() == false){
			_cachedThreadPool.shutdown();
		}
		synchronized (SYTaskManager.class) {
			_syTaskManager = null;
		}
	}
}
