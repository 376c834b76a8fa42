// Stand-in for OnChatReceiveListener of Yuntongxun's IM SDK (com.yuntongxun.ecsdk): how the app
// receives messages.
package com.yuntongxun.ecsdk;

import com.yuntongxun.ecsdk.im.group.ECGroupNoticeMessage;

import java.util.List;

/**
 * Receives messages, on the main thread. At login the messages queued while the account was
 * offline come through onOfflineMessageCount, onGetOfflineMessage (how many of the newest to
 * take; a negative number: all), onReceiveOfflineMessage and onReceiveOfflineMessageCompletion,
 * in that order; later ones one by one through OnReceivedMessage. The stand-in sends no group
 * notices, desk messages or version notices.
 */
public interface OnChatReceiveListener {

	void OnReceivedMessage(ECMessage msg);

	void OnReceiveGroupNoticeMessage(ECGroupNoticeMessage notice);

	void onOfflineMessageCount(int count);

	int onGetOfflineMessage();

	void onReceiveOfflineMessage(List<ECMessage> msgs);

	void onReceiveOfflineMessageCompletion();

	void onServicePersonVersion(int version);

	void onReceiveDeskMessage(ECMessage msg);

	void onSoftVersion(String currentVersion, int updateInfo);
}
