/*
 * Contract for the operations SYTaskManager runs, with one doOperate overload per command type.
 */
package com.bratatix.syhelper.controller;

import android.graphics.Bitmap;

public interface OperationInterface {

	public Object doOperate(Command cmd) throws Exception;

	public Bitmap doOperate(ImageCommand cmd) throws Exception;
}
