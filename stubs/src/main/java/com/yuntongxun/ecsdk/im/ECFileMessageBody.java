// Stand-in for im.ECFileMessageBody of Yuntongxun's IM SDK: base of bodies that carry a file.
package com.yuntongxun.ecsdk.im;

import com.yuntongxun.ecsdk.ECMessageBody;

/**
 * A body that carries a file: the sender gives the local path, ECChatManager uploads it to the
 * server's file store and the receiver gets its URL as the remote URL.
 */
public abstract class ECFileMessageBody extends ECMessageBody {

	private String fileName;
	private String fileExt;
	private String localUrl;
	private String remoteUrl;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileExt() {
		return fileExt;
	}

	public void setFileExt(String fileExt) {
		this.fileExt = fileExt;
	}

	/** Path of the file on this device (the sender's side). */
	public String getLocalUrl() {
		return localUrl;
	}

	public void setLocalUrl(String localUrl) {
		this.localUrl = localUrl;
	}

	/** URL of the uploaded file in the server's file store. */
	public String getRemoteUrl() {
		return remoteUrl;
	}

	public void setRemoteUrl(String remoteUrl) {
		this.remoteUrl = remoteUrl;
	}

	@Override
	public String toString() {
		return "file:" + fileName + " local=" + localUrl + " remote=" + remoteUrl;
	}
}
