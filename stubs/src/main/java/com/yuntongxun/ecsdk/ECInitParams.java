// Stand-in for ECInitParams of Yuntongxun's IM SDK (com.yuntongxun.ecsdk): what ECDevice.login needs.
package com.yuntongxun.ecsdk;

import android.app.PendingIntent;

/**
 * Login parameters: the account (user id), its listeners and the PendingIntent sent on an
 * incoming call. App key and token are kept but not checked: the relay knows accounts only.
 */
public class ECInitParams {

	/** FORCE_LOGIN: a login takes the account over from any other device. */
	public enum LoginMode {
		FORCE_LOGIN
	}

	private String userid;
	private String appKey;
	private String token;
	private LoginMode mode = LoginMode.FORCE_LOGIN;
	private ECDevice.OnECDeviceConnectListener onDeviceConnectListener;
	private OnChatReceiveListener onChatReceiveListener;
	private PendingIntent pendingIntent;

	public static ECInitParams createParams() {
		return new ECInitParams();
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	String getUserid() {
		return userid;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setMode(LoginMode mode) {
		this.mode = mode;
	}

	public void setOnDeviceConnectListener(ECDevice.OnECDeviceConnectListener listener) {
		onDeviceConnectListener = listener;
	}

	ECDevice.OnECDeviceConnectListener getOnDeviceConnectListener() {
		return onDeviceConnectListener;
	}

	public void setOnChatReceiveListener(OnChatReceiveListener listener) {
		onChatReceiveListener = listener;
	}

	OnChatReceiveListener getOnChatReceiveListener() {
		return onChatReceiveListener;
	}

	/** Sent, with the call's extras, when a call comes in. */
	public void setPendingIntent(PendingIntent pendingIntent) {
		this.pendingIntent = pendingIntent;
	}

	PendingIntent getPendingIntent() {
		return pendingIntent;
	}

	/** True when there is a user id to log in with. */
	public boolean validate() {
		return userid != null && userid.length() > 0;
	}
}
