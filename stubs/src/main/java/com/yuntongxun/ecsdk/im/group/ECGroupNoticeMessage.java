// Stand-in for im.group.ECGroupNoticeMessage of Yuntongxun's IM SDK: a group notice. The app
// has no groups, so the relay never delivers one.
package com.yuntongxun.ecsdk.im.group;

/**
 * A group notice (the app uses no groups: OnChatReceiveListener never receives one).
 */
public class ECGroupNoticeMessage {
}
