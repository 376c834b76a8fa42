// Stand-in for im.ECVoiceMessageBody of Yuntongxun's IM SDK: the body of a voice message.
package com.yuntongxun.ecsdk.im;

import java.io.File;

/**
 * The body of a voice message (ECMessage.Type.VOICE): a recorded file and its duration in seconds.
 */
public class ECVoiceMessageBody extends ECFileMessageBody {

	private int duration;

	/** The body for a file (length: its size in bytes, not needed here: the file is read when sent). */
	public ECVoiceMessageBody(File file, int length) {
		String name = file.getName();
		setFileName(name);
		setFileExt(name.substring(name.lastIndexOf('.') + 1));
		setLocalUrl(file.getAbsolutePath());
	}

	/** A received body (its fields come from the relay). */
	public ECVoiceMessageBody() {
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}
}
