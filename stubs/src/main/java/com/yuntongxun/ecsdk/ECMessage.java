// Stand-in for ECMessage of Yuntongxun's IM SDK (com.yuntongxun.ecsdk): one IM message.
package com.yuntongxun.ecsdk;

import java.util.concurrent.atomic.AtomicLong;

/**
 * One IM message: plain fields (Gson serialises it for the logs), sent with ECChatManager and
 * received through OnChatReceiveListener.
 */
public class ECMessage {

	/** Kind of body: ECTextMessageBody, ECImageMessageBody, ECVoiceMessageBody. */
	public enum Type {
		TXT, IMAGE, VOICE
	}

	public enum Direction {
		SEND, RECEIVE
	}

	private static final AtomicLong lastId = new AtomicLong();

	private long id;
	private String msgId;
	private Type type;
	private Direction direction;
	private String from;
	private String to;
	private String sessionId;
	private long msgTime;
	private String userData;
	private ECMessageBody body;

	/** A new message of the type, with a local id unique in this process. */
	public static ECMessage createECMessage(Type type) {
		ECMessage msg = new ECMessage();
		msg.type = type;
		msg.id = lastId.incrementAndGet();
		return msg;
	}

	/** Local id (unique in this process). */
	public long getId() {
		return id;
	}

	/** Id given when the message is sent, the same on both sides. */
	public String getMsgId() {
		return msgId;
	}

	void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public Type getType() {
		return type;
	}

	public void setDirection(Direction direction) {
		this.direction = direction;
	}

	/** The sender's account (the SDK's spelling). */
	public String getForm() {
		return from;
	}

	public void setForm(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	/** Send time, epoch milliseconds. */
	public long getMsgTime() {
		return msgTime;
	}

	public void setMsgTime(long msgTime) {
		this.msgTime = msgTime;
	}

	public String getUserData() {
		return userData;
	}

	public void setUserData(String userData) {
		this.userData = userData;
	}

	public ECMessageBody getBody() {
		return body;
	}

	public void setBody(ECMessageBody body) {
		this.body = body;
	}

	@Override
	public String toString() {
		return "ECMessage{id=" + id + ", msgId=" + msgId + ", type=" + type + ", direction=" + direction
				+ ", from=" + from + ", to=" + to + ", sessionId=" + sessionId + ", msgTime=" + msgTime
				+ ", userData=" + userData + ", body=" + body + "}";
	}
}
