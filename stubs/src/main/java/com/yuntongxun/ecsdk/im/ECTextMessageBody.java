// Stand-in for im.ECTextMessageBody of Yuntongxun's IM SDK: the body of a text message.
package com.yuntongxun.ecsdk.im;

import com.yuntongxun.ecsdk.ECMessageBody;

/**
 * The body of a text message (ECMessage.Type.TXT).
 */
public class ECTextMessageBody extends ECMessageBody {

	private String message;

	public ECTextMessageBody(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return "text:" + message;
	}
}
