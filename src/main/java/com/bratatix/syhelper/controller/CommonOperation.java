/*
 * Default operation used when a command names no other class. A Command is sent over HTTP, chosen
 * by request type and then by method, and the reply text is parsed as a single JSON object. An
 * ImageCommand is served from locally saved images by file name, and is downloaded and saved only
 * when no local copy exists.
 */
package com.bratatix.syhelper.controller;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bratatix.syhelper.utils.ImageUtils;
import com.bratatix.syhelper.utils.SYHttpUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CommonOperation implements OperationInterface {

	@Override
	public Object doOperate(Command cmd) throws JSONException,
			ConnectionException, NetWorkException {
		String json = null;
		// Any non-null, non-String request is uploaded as an image whatever _method says; null or
		// String requests go to doNet.
		if(!(cmd._reqObject instanceof String) && cmd._reqObject != null){
			json = new SYHttpUtils().doPostUploadImage(cmd._url, cmd._reqObject);
		}else{
			json = doNet(cmd);
		}
		// 把JSON文件内容传入JSONTokener构造方法
		JSONTokener jsonParser = new JSONTokener(json);
		// 此时还未读取任何json文本，直接读取就是一个json对象
		// 如果要读取一个json数组，可使用 JSONArray
		JSONObject jsonObject = (JSONObject) jsonParser.nextValue();
		return jsonObject;
	}
	
	private String doNet(Command cmd) throws ConnectionException, NetWorkException{
		String json = null;
		// An unmatched _method makes no request and returns null.
		if (cmd._method == SYApplication.POST) {
			json = new SYHttpUtils().doPost(cmd._url, (String) cmd._reqObject);

		} else if (cmd._method == SYApplication.DELETE) {
			json = new SYHttpUtils().doDelete(cmd._url, (String) cmd._reqObject);
		} else if (cmd._method == SYApplication.GET) {
			json = new SYHttpUtils().doGet(cmd._url);
		}
		return json;
	}

	@Override
	public Bitmap doOperate(ImageCommand cmd) throws Exception {
		Bitmap bmp = null;
		// The image is saved under the text after the last slash, so a URL ending /img/a.png gives
		// a.png; a trailing slash yields an empty name and a null bitmap.
		String imageName = cmd._url.substring(cmd._url.lastIndexOf("/") + 1);
		if (imageName != null && !imageName.equals("")) {
			bmp = ImageUtils.getImage(cmd._context, imageName);
			if (bmp == null) {
				byte[] imgByte = new SYHttpUtils().doPostDownloadImage(cmd._url);
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inPreferredConfig = Bitmap.Config.RGB_565;
				// No bytes leave bmp null, which reports the command as failed.
				if (imgByte != null && imgByte.length > 0) {
					bmp = BitmapFactory.decodeByteArray(imgByte, 0,
							imgByte.length, opts);
					ImageUtils.saveImage(imageName, bmp);
				}
			}
		}
		return bmp;
	}

}
