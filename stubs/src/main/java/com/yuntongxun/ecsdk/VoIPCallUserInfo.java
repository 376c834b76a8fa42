// Stand-in for VoIPCallUserInfo of Yuntongxun's VoIP SDK (com.yuntongxun.ecsdk): what a caller
// tells the callee about itself.
package com.yuntongxun.ecsdk;

/**
 * The caller's details sent with each call (ECVoIPSetupManager.setVoIPCallUserInfo); the callee
 * sees the phone number as "tel=<number>" in the incoming call's com.ccp.phone.remote extra.
 */
public class VoIPCallUserInfo {

	private String nickName;
	private String phoneNumber;

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
}
