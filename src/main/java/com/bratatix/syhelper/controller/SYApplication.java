/*
 * Application subclass holding process-wide state in static fields: screen sizes, server URL
 * builders, command ids, the logged-in profile, server parameters and the area list. The URL
 * helpers concatenate fixed prefixes with a caller path, and isLocal switches getUrl to the local
 * server. onCreate records the instance and configures the shared image loader. The friend set
 * belongs to the instance, so it is reached through getInstance.
 */
package com.bratatix.syhelper.controller;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.bratatix.syhelper.model.AppParams;
import com.bratatix.syhelper.model.UserProfile;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.yuntongxun.ecsdk.ECMessage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 应用程序的全局变量
 * 
 */
public class SYApplication extends Application {

	public static float WIDTH;

	public static float HEIGHT;

	public static float NARROWWIDTH;

	public static float NARROWHEIGHT;

	public static final float NARROWW = 0.5F;

	public static final float NARROWH = 0.25F;

	/**
	 * The syhelper.server system property, when set, overrides the default server prefix.
	 */
	public static final String PREURL = System.getProperty("syhelper.server", "http://203.0.113.10");

	public static final String PREURL_LOCAL = "http://192.168.15.179";

	public static final String PATH = "/JSAppServer/rest";
	
	public static final String PATH_LOCAL = ":8088/JSAppServer/rest";
	
	public static final String IMAGE_PREURL = "http://203.0.113.11/";

	/**
	 * Counter handing out ids in declaration order, because static initializers run top to bottom:
	 * POST 0, GET 1, DELETE 2, LOGINED 3, and so on through UPDATETOP 16. Inserting or moving a
	 * field renumbers every id after it.
	 */
	public static int index = 0;

	public static int POST = index++;

	public static int GET = index++;

	public static int DELETE = index++;

	public static int LOGINED = index++;

	public static int BACK = index++;
	
	/**
	 * Ids from here on pick a branch on Command._id in SocketOperation.doOperate.
	 */
	public static int SHOWRECEIVEMESSAGE = index++;
	
	public static int UNSHOWRECEIVEMESSAGE = index++;

	public static int SENDMESSAGE = index++;
	
	public static int SENDCALLMESSAGE = index++;
	
	public static int QUERYMESSAGE = index++;
	
	public static int QUERYLATESTMESSAGE = index++;
	
	public static int RECEIVEMESSAGE = index++;
	
	public static int QUERY_MESSAGE_SESSION_LIST = index++;
	
	public static int DELETE_MESSAGE_SESSION = index++;
	
	public static int PUSHMESSAGE = index++;
	
	public static int QUERYNOREADNUM = index++;
	
	public static int UPDATETOP = index++;

	public static ECMessage ecMessage;

	public static String _fragmentTag = null;

	public static UserProfile userProfile;

	public static SYDialog _loadingDialog = null;

	public static Double lat = 0.0;

	public static Double lng = 0.0;
	
	private static String ROOTPATH = null;
	
	public static boolean isLocal = false;
	
	public static String PRESOCKETURL = "ws://203.0.113.11:8088/mobileappserver/chat/";
	
	
	/**
	 * Returns 0, and getOpenId returns an empty string, when userProfile is null.
	 */
	public static int getSYUserId() {
		int idUser = 0;
		if (userProfile != null) {
			idUser = userProfile.idUser;
		}
		return idUser;
	}
	
	public static String getOpenId() {
		String openId = "";
		if (userProfile != null) {
			openId = userProfile.openId;
		}
		return openId;
	}
	
	/**
	 * Must run before getRootPaht, whose result otherwise starts with the text null:
	 * getRootPaht("a.png") gives nulla.png.
	 */
	public static void setRootPath(Context context) {
		ROOTPATH = context.getFilesDir().getAbsolutePath() + "/syhelper/";
	}

	public static String getRootPaht(String path) {
		return ROOTPATH + path;
	}
	
	/**
	 * Joins prefix, path and orginStr with no separator, so any slash must come from orginStr;
	 * isLocal selects the local host and port.
	 */
	public static String getUrl(String orginStr) {
		String url = null;
		if (isLocal) {
			url = PREURL_LOCAL + PATH_LOCAL + orginStr;
		} else {
			url = PREURL + PATH + orginStr;
		}
		return url;
	}
	
	public static String getImageUrl(String orginStr) {
		return IMAGE_PREURL + orginStr;
	}
	
	public static String getSocketUrl(String orginStr) {
		return PRESOCKETURL + orginStr;
	}
	
	public static JSONArray _areas = null;
	
	/**
	 * Linear search of _areas by idArea. The default name is returned when _areas is null, when
	 * nothing matches, or when an entry lacks a key, since that JSONException is only printed.
	 */
	public static String getAreaName(String id) {
		String name = "广州";
		if (_areas != null) {
			int n = _areas.length();
			try {
				for (int i = 0; i < n; i++) {
					JSONObject jsonObj = _areas.getJSONObject(i);
					String idArea = jsonObj.getString("idArea");
					if (idArea.equals(id)) {
						name = jsonObj.getString("name");
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return name;
	}
	
	private static String _clientId = null;
	
	/**
	 * Null is ignored, so a set id can be replaced but never cleared.
	 */
	public static void setClientId(String clientId){
		if(clientId != null){
			_clientId = clientId;
		}
	}
	
	/**
	 * An unset id reads as an empty string, never null.
	 */
	public static String getClientId(){
		if(_clientId == null){
			return "";
		}
		return _clientId;
	}
	
	public static AppParams appParams = null;

	private static SYApplication mInstance;

	@Override
	public void onCreate() {
		super.onCreate();

		mInstance = this;
		initImageLoader();
	}

	public static synchronized SYApplication getInstance() {
		return mInstance;
	}
	
	private ImageLoader imageLoader;
	/**
	 * Sets the ImageLoader singleton's defaults: memory and disk caching, RGB_565 bitmaps at two
	 * bytes per pixel, exact scaling, and three loader threads.
	 */
	private void initImageLoader() {
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY).build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext()).defaultDisplayImageOptions(
				defaultOptions).threadPoolSize(3).build();
		
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);
	}
	public ImageLoader getImageLoader() {
		return imageLoader;
	}
	
	/**
	 * Reads result as a string and maps it onto AppParams; on a JSONException appParams keeps its
	 * old value.
	 */
	public static void setAppParams(JSONObject obj) {
		JSONObject resultObj;
		try {
			resultObj = new JSONObject(obj.getString("result"));
			appParams = new Gson().fromJson(resultObj.toString(),
					AppParams.class);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Empty input gives null. Otherwise the result is the qiniu domain, a slash, the name and a
	 * width-400 thumbnail query. A null appParams before setAppParams is caught and also gives
	 * null.
	 */
	public static String getImageThumbnail(String orginStr) {
		String result = null;
		if (!TextUtils.isEmpty(orginStr)) {
			try {
				result = appParams.qiniu.domain + "/" + orginStr
						+ "?imageView2/2/w/400";
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}
	
	/**
	 * Same join as getImage; an empty name still yields the domain with a trailing slash.
	 */
	public static String getAudioPath(String orginStr) {
		String result = null;
		try {
			result = appParams.qiniu.domain + "/" + orginStr;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	
	public static String getImage(String orginStr) {
		String result = null;
		try {
			result = appParams.qiniu.domain + "/" + orginStr;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	
	/**
	 * Only parses and returns the profile; it does not assign userProfile, and a parse failure
	 * returns null.
	 */
	public static UserProfile setUserProfile(JSONObject obj) {
		UserProfile initUserProfile = null;
		JSONObject resultObj;
		try {
			resultObj = obj.getJSONObject("result");
			initUserProfile = new Gson().fromJson(resultObj.toString(),
					UserProfile.class);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return initUserProfile;
	}
	
	/**
	 * Used as a set: each id maps to itself, and membership is a non-null lookup.
	 */
	private Map<String, String> friendMap = new HashMap<String, String>();
	
	/**
	 * Adding an id already present, or removing an absent one, changes nothing.
	 */
	public void addFriendId(String friendId, boolean isAdd){
		if(isAdd){
			if(friendMap.get(friendId) == null){
				friendMap.put(friendId, friendId);
			}
		}else{
			if(friendMap.get(friendId) != null){
				friendMap.remove(friendId);
			}
		}
	}
	
	public boolean isFriend(String friendId){
		if(friendMap.get(friendId) != null){
			return true;
		}
		return false;
	}
}
