/*
 * Response callback base whose hooks all default to no-ops, so subclasses override only the
 * outcomes they handle.
 */
package com.bratatix.syhelper.controller;

import org.json.JSONObject;

public abstract class RspAbstract {

	public void doSuccess(Command cmd, Object obj) {
	}

	public void doSuccess(Command cmd, JSONObject rspObject) {
	}

	public void doSuccess(ImageCommand cmd) {

	}

	public void doError(Command cmd, JSONObject resObject) {

	}

	public void doFailure(Command cmd) {

	}
}
