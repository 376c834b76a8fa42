// Stand-in for im.ECImageMessageBody of Yuntongxun's IM SDK: the body of an image message.
package com.yuntongxun.ecsdk.im;

/**
 * The body of an image message (ECMessage.Type.IMAGE). The thumbnail URL is the uploaded image's
 * URL: the file store serves the image itself.
 */
public class ECImageMessageBody extends ECFileMessageBody {

	private String thumbnailFileUrl;

	public String getThumbnailFileUrl() {
		return thumbnailFileUrl;
	}

	public void setThumbnailFileUrl(String thumbnailFileUrl) {
		this.thumbnailFileUrl = thumbnailFileUrl;
	}
}
