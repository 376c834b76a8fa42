// Stand-in for ECChatManager of Yuntongxun's IM SDK (com.yuntongxun.ecsdk): sends IM messages.
package com.yuntongxun.ecsdk;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.yuntongxun.ecsdk.im.ECFileMessageBody;
import com.yuntongxun.ecsdk.im.ECImageMessageBody;
import com.yuntongxun.ecsdk.im.ECTextMessageBody;
import com.yuntongxun.ecsdk.im.ECVoiceMessageBody;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * Sends messages through the relay (ECDevice.getECChatManager()). The file of an image or voice
 * message is uploaded to the server's file store first, and the receiver gets its URL.
 */
public class ECChatManager {

	public interface OnSendMessageListener {
		/** error.errorCode 200 and the sent message on success; another code and a null message on failure. */
		void onSendMessageComplete(ECError error, ECMessage message);

		/** Told once a message's file is uploaded. */
		void onProgress(String msgId, int totalByte, int progressByte);
	}

	ECChatManager() {
	}

	/**
	 * Delivers msg to msg.getTo() (queued by the relay while that account is offline), on a
	 * background thread; the listener hears the outcome on the main thread afterwards.
	 */
	public void sendMessage(final ECMessage msg, final OnSendMessageListener listener) {
		if (msg.getMsgId() == null) {
			msg.setMsgId(UUID.randomUUID().toString());
		}
		ECDevice.worker.execute(() -> send(msg, listener));
	}

	private void send(final ECMessage msg, final OnSendMessageListener listener) {
		ECError error;
		try {
			String session = ECDevice.session();
			if (session == null) {
				throw new IOException("not logged in");
			}
			if (msg.getBody() instanceof ECFileMessageBody) {
				upload(msg, (ECFileMessageBody) msg.getBody(), listener);
			}
			JsonObject req = new JsonObject();
			req.addProperty("session", session);
			req.addProperty("to", msg.getTo());
			req.add("message", toWire(msg));
			if (RelayConnection.request("POST", "/send", req, RelayConnection.TIMEOUT) == null) {
				throw new IOException("session lost");
			}
			error = new ECError(ECError.SUCCESS, "sent");
		} catch (IOException | RuntimeException e) {
			error = new ECError(ECError.NETWORK, String.valueOf(e));
		}
		final ECError result = error;
		ECDevice.post(() -> listener.onSendMessageComplete(result, result.errorCode == ECError.SUCCESS ? msg : null));
	}

	/** Stores the body's local file in the file store; the URL becomes the remote (and thumbnail) URL. */
	private void upload(final ECMessage msg, ECFileMessageBody body, final OnSendMessageListener listener) throws IOException {
		File file = new File(body.getLocalUrl());
		if (!file.isFile()) {
			throw new IOException("no file " + file);
		}
		String ext = body.getFileExt();
		String key = "im-" + UUID.randomUUID() + (ext != null && ext.matches("[A-Za-z0-9]{1,8}") ? "." + ext : "");
		String url = RelayConnection.upload(key, file);
		body.setRemoteUrl(url);
		if (body instanceof ECImageMessageBody) {
			((ECImageMessageBody) body).setThumbnailFileUrl(url);
		}
		final int size = (int) file.length();
		ECDevice.post(() -> listener.onProgress(msg.getMsgId(), size, size));
	}

	/** The message as the relay carries it (see com.bratatix.stubserver.Relay). */
	static JsonObject toWire(ECMessage msg) {
		JsonObject o = new JsonObject();
		o.addProperty("msgId", msg.getMsgId());
		o.addProperty("type", msg.getType().name());
		o.addProperty("from", msg.getForm());
		o.addProperty("to", msg.getTo());
		o.addProperty("sessionId", msg.getSessionId());
		o.addProperty("msgTime", msg.getMsgTime());
		o.addProperty("userData", msg.getUserData());
		ECMessageBody body = msg.getBody();
		if (body instanceof ECTextMessageBody) {
			o.addProperty("text", ((ECTextMessageBody) body).getMessage());
		}
		if (body instanceof ECFileMessageBody) {
			ECFileMessageBody file = (ECFileMessageBody) body;
			o.addProperty("fileName", file.getFileName());
			o.addProperty("fileExt", file.getFileExt());
			o.addProperty("remoteUrl", file.getRemoteUrl());
		}
		if (body instanceof ECImageMessageBody) {
			o.addProperty("thumbnailFileUrl", ((ECImageMessageBody) body).getThumbnailFileUrl());
		}
		if (body instanceof ECVoiceMessageBody) {
			o.addProperty("duration", ((ECVoiceMessageBody) body).getDuration());
		}
		return o;
	}

	/** A received message from its relay form. */
	static ECMessage fromWire(JsonObject o) {
		ECMessage msg = ECMessage.createECMessage(ECMessage.Type.valueOf(text(o, "type")));
		msg.setMsgId(text(o, "msgId"));
		msg.setForm(text(o, "from"));
		msg.setTo(text(o, "to"));
		msg.setSessionId(text(o, "sessionId"));
		msg.setMsgTime(o.has("msgTime") ? o.get("msgTime").getAsLong() : 0);
		msg.setUserData(text(o, "userData"));
		msg.setDirection(ECMessage.Direction.RECEIVE);
		if (msg.getType() == ECMessage.Type.TXT) {
			msg.setBody(new ECTextMessageBody(text(o, "text")));
			return msg;
		}
		ECFileMessageBody body;
		if (msg.getType() == ECMessage.Type.IMAGE) {
			ECImageMessageBody image = new ECImageMessageBody();
			image.setThumbnailFileUrl(text(o, "thumbnailFileUrl"));
			body = image;
		} else {
			ECVoiceMessageBody voice = new ECVoiceMessageBody();
			voice.setDuration(o.has("duration") ? o.get("duration").getAsInt() : 0);
			body = voice;
		}
		body.setFileName(text(o, "fileName"));
		body.setFileExt(text(o, "fileExt"));
		body.setRemoteUrl(text(o, "remoteUrl"));
		msg.setBody(body);
		return msg;
	}

	/** A string member of o, null when absent or null. */
	static String text(JsonObject o, String name) {
		JsonElement e = o.get(name);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}
}
