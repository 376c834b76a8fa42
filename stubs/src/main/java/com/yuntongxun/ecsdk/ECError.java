// Stand-in for ECError of Yuntongxun's IM SDK (com.yuntongxun.ecsdk): result code of an operation.
package com.yuntongxun.ecsdk;

/**
 * Result of an SDK operation: errorCode 200 on success, 175004 when the account logged in
 * elsewhere, 171000 when the relay could not be reached or lost the session.
 */
public class ECError {

	static final int SUCCESS = 200;
	static final int NETWORK = 171000;
	static final int KICKED_OFF = 175004;

	public int errorCode;
	public String errorMsg;

	public ECError(int errorCode, String errorMsg) {
		this.errorCode = errorCode;
		this.errorMsg = errorMsg;
	}

	@Override
	public String toString() {
		return "ECError{" + errorCode + ", " + errorMsg + "}";
	}
}
