// Stand-in for ECVoIPSetupManager of Yuntongxun's VoIP SDK (com.yuntongxun.ecsdk): call settings.
package com.yuntongxun.ecsdk;

/**
 * Call settings (ECDevice.getECVoIPSetupManager()). The stand-in plays no sound: the switch only
 * keeps its state; the user info travels with each call made.
 */
public class ECVoIPSetupManager {

	private boolean incomingSoundEnabled = true;
	private VoIPCallUserInfo userInfo;

	ECVoIPSetupManager() {
	}

	public void setIncomingSoundEnabled(boolean enabled) {
		incomingSoundEnabled = enabled;
	}

	/** Details sent to the callee with each call made from now on. */
	public void setVoIPCallUserInfo(VoIPCallUserInfo info) {
		userInfo = info;
	}

	VoIPCallUserInfo getVoIPCallUserInfo() {
		return userInfo;
	}
}
