/*
 * Wraps the ECDevice instant-messaging SDK for the app. A single shared instance logs the user in,
 * sends text, image, voice and call messages to the current chat partner, and turns received SDK
 * messages into SYMessage records saved through MessageDao. doShowMessage must run when a chat
 * page opens: it sets mFrom, mTo, the partner's profile fields and the page's Command. The send
 * methods stamp those fields on outgoing messages, and the receive path compares each sender with
 * mTo to push a message straight to that page. addSYMessage writes objectType and
 * customeMessageType, and the listeners and doManageRemind read them, so a message is parsed
 * before its reminder is chosen.
 */
package com.bratatix.syhelper.controller;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Message;
import android.os.Vibrator;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.database.bean.SYMessage;
import com.bratatix.syhelper.database.dao.MessageDao;
import com.bratatix.syhelper.model.UserProfile;
import com.bratatix.syhelper.ui.MainActivity;
import com.bratatix.syhelper.ui.base.BaseActivity;
import com.bratatix.syhelper.ui.fragment.home.VoiceCallActivity;
import com.bratatix.syhelper.ui.fragment.personal.LoginFragment;
import com.bratatix.syhelper.utils.ConfigureUtils;
import com.bratatix.syhelper.utils.FaceUtils;
import com.bratatix.syhelper.utils.FileUtils;
import com.bratatix.syhelper.utils.ImageUtils;
import com.bratatix.syhelper.utils.JSONUtils;
import com.bratatix.syhelper.utils.RemindUtils;
import com.bratatix.syhelper.utils.SYLog;
import com.bratatix.syhelper.utils.SYUIUtils;
import com.google.gson.Gson;
import com.yuntongxun.ecsdk.ECChatManager;
import com.yuntongxun.ecsdk.ECDevice;
import com.yuntongxun.ecsdk.ECError;
import com.yuntongxun.ecsdk.ECInitParams;
import com.yuntongxun.ecsdk.ECMessage;
import com.yuntongxun.ecsdk.OnChatReceiveListener;
import com.yuntongxun.ecsdk.im.ECImageMessageBody;
import com.yuntongxun.ecsdk.im.ECTextMessageBody;
import com.yuntongxun.ecsdk.im.ECVoiceMessageBody;
import com.yuntongxun.ecsdk.im.group.ECGroupNoticeMessage;

import java.io.File;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MessageManager {
	private static final String tag = "MessageManager";
	/**
	 * Created by the first getInstance call; later calls return it and ignore the context they
	 * pass.
	 */
	private static MessageManager mMessageManager;

	/**
	 * Context from the first getInstance call, used for the SDK, the database, toasts and system
	 * services; on a forced re-login it is cast to BaseActivity.
	 */
	private Context mContext;
	/**
	 * Local account of the open chat, set by doShowMessage and emptied by doUnShowMessage.
	 */
	private String mFrom;
	/**
	 * Partner account of the open chat; a received message whose sender equals it is marked read
	 * and dispatched to mCmd.
	 */
	private String mTo;
	private String mToNick;
	/**
	 * Partner profile fields copied into every SYMessage the send helpers build.
	 */
	private String mToThumbnailPath;
	private String mToGender;
	private String mToUserId;
	/**
	 * Command of the open chat page; the receive listener overwrites its response fields for each
	 * message from the partner.
	 */
	private Command mCmd;
	/**
	 * Created lazily by whichever path first saves a message.
	 */
	private MessageDao mMessageDao;
	private ECInitParams params;
	/**
	 * Offline message count reported by the SDK, stored only so onGetOfflineMessage can hand it
	 * back.
	 */
	private int mMessageCount = 0;
	/**
	 * Last offline batch, kept until the completion callback reminds for its first entry and then
	 * clears it.
	 */
	private List<ECMessage> mMessageList;
	
	/**
	 * Set from pushMsg.objectType in addSYMessage when isNotify is true. Values 4 and 7 skip
	 * saving and the ring-and-vibrate reminder, and 7 also sets the friend-apply flag.
	 */
	public int objectType = -1;
	/**
	 * Set from the msgType in userData by addSYMessage. The value 2, which sendCallMessage writes,
	 * makes a message neither saved nor reminded.
	 */
	int customeMessageType = -1;

	private MessageManager(Context _context) {
		mContext = _context;
	}

	public static MessageManager getInstance(Context _context) {
		if (mMessageManager == null)
			mMessageManager = new MessageManager(_context);
		return mMessageManager;
	}
	
	/**
	 * Logs in with the open id. When the SDK is not initialized, initConnectionParams runs right
	 * after initial() and again inside whichever init callback fires, so login is attempted
	 * whether or not initialization has finished.
	 */
	public void init(){
		if(!ECDevice.isInitialized()){ // 没有初始化
			SYLog.v("", "---------------------- >>>> 融联SDK还没有初始化");
			
			// 开始初始化
			ECDevice.initial(mContext, new ECDevice.InitListener(){
				@Override
				public void onInitialized() {
					SYLog.v("", "------------------- >>>> 融联SDK初始化成功");
					
					//初始化成功也需要进行登录
					initConnectionParams(SYApplication.getOpenId());
				}
				
				@Override
				public void onError(Exception exception) {
					SYLog.v("", "------------------- >>>> 融联SDK初始化失败");
					
					//初始化失败也需要进行登陆
					initConnectionParams(SYApplication.getOpenId());
				}
					
			});
			
			initConnectionParams(SYApplication.getOpenId());
		}else{ // 已经初始化了
			
			SYLog.v("", "------------------- >>>> 融联SDK已经初始化");
			
			initConnectionParams(SYApplication.getOpenId());
		}
	}
	
	/**
	 * Uninitializes the SDK without waiting for onLogout, so a later init sees it uninitialized
	 * and starts over.
	 */
	public void logout(){
		ECDevice.logout(new ECDevice.OnLogoutListener(){
			@Override
			public void onLogout() {
			}
		});
		
		ECDevice.unInitial();
	}
	
	
	/**
	 * Builds fresh login parameters for account with the app id and token from
	 * SYApplication.appParams. It attaches the connection and chat listeners and the call
	 * PendingIntent, and logs in only if validate() passes.
	 */
	public void initConnectionParams(String account){
		params = ECInitParams.createParams();
		
		//用openId登陆
		
		params.setUserid(account);
		params.setAppKey(SYApplication.appParams.ytx.appId);
		params.setToken(SYApplication.appParams.ytx.appToken);
		
		// 强制登录模式
		params.setMode(ECInitParams.LoginMode.FORCE_LOGIN);
		params.setOnDeviceConnectListener(new ECDevice.OnECDeviceConnectListener(){
			@Override
			public void onConnect() {
			}
			@Override
			public void onDisconnect(ECError error) {
			}
			@Override
			public void onConnectState(ECDevice.ECConnectState state, ECError error) {
				// Only CONNECT_FAILED with error code 175004 leads to action: a toast and
				// LoginFragment. That needs mContext to be a BaseActivity; any exception from the
				// cast or the navigation is only printed.
				if(state == ECDevice.ECConnectState.CONNECT_FAILED){
					// 异地登陆，通知用户并跳转到登录页
					if(error.errorCode == 175004){
						SYLog.v(tag,"------------------- >>>> 融联账号异地登陆!");
						SYUIUtils.showToast(mContext, "账号异地登录, 请重新登录");
						try {
							((BaseActivity) mContext)._syFragmentManager.showContent(LoginFragment.class.getName(), null);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}else{
						SYLog.v(tag,"------------------- >>>> 融联连接状态失败!");
					}
				}else if(state == ECDevice.ECConnectState.CONNECT_SUCCESS){
					SYLog.v(tag,"------------------- >>>> 融联登陆成功!");
				}
			}
		});
		
		// 设置消息接收监听器
		params.setOnChatReceiveListener(new OnChatReceiveListener() {
			@Override
			// 接收实时消息
			public void OnReceivedMessage(ECMessage msg) {
				// 保存消息，若正在与发送者聊天则直接通知聊天页面

				objectType = -1;
				// Together with objectType above, cleared so that values from the previous message
				// cannot change how this one is saved or reminded.
				customeMessageType = -1;
				if (msg != null) {
					String userData = msg.getUserData();
					// A message without userData is dropped entirely: it is not saved, not shown
					// and not reminded.
					if (userData != null) {
						SYLog.i("收到消息", " message => " + new Gson().toJson(msg));
						// msgType 1024 is parsed with isNotify true, so its content and receiver
						// come from the pushMsg object in userData. Any other value keeps the SDK
						// body as content.
						int msgType = JSONUtils.getInt(
								JSONUtils.initJSONObject(userData), "msgType");
						// 自定义消息
						if (msgType == 1024) {

							// 消息发送者openId
							String from = msg.getForm();
							SYMessage syMessage = addSYMessage(msg, true);

							// 收到消息时，如果有该聊天窗口，则直接更新聊天页面
							if (from.equals(mTo)) {
								// The sender is the open chat's partner, so the saved record, with
								// its face segments split for display, goes to the page's Command
								// under RECEIVEMESSAGE.
								Message tmpMsg = Message.obtain();
								tmpMsg.what = 100;
								syMessage.setFaceModels(FaceUtils.splitFace(
										mCmd._context, syMessage.getData()));
								mCmd._rspObject = syMessage;
								mCmd._id = SYApplication.RECEIVEMESSAGE;
								tmpMsg.obj = mCmd;
								mCmd._isSuccess = true;
								if (mCmd._handler != null)
									mCmd._handler.dispatchMessage(tmpMsg); // at once: the next message reuses mCmd
							}

						} else {

							// 消息发送者openId
							String from = msg.getForm();

							// 把消息保存到消息列表上, 需要处理三种消息类型 "text", "image", "audio"
							SYMessage syMessage = addSYMessage(msg, false);

							// 收到消息时，如果有该聊天窗口，则直接更新聊天页面
							if (from.equals(mTo)) {
								Message tmpMsg = Message.obtain();
								tmpMsg.what = 100;
								syMessage.setFaceModels(FaceUtils.splitFace(
										mCmd._context, syMessage.getData()));
								mCmd._rspObject = syMessage;
								mCmd._id = SYApplication.RECEIVEMESSAGE;
								tmpMsg.obj = mCmd;
								mCmd._isSuccess = true;
								if (mCmd._handler != null)
									mCmd._handler.dispatchMessage(tmpMsg); // at once: the next message reuses mCmd
							}
						}

						// A msgType 2 message gets no sound, vibration or notification. Every
						// other message goes to doManageRemind, which reads the objectType set
						// during parsing.
						if (customeMessageType != 2) {
							doManageRemind(msg);
						}
					}
				}
			}

			@Override
			// 接收群组消息通知
			public void OnReceiveGroupNoticeMessage(ECGroupNoticeMessage notice) {

			}

			@Override
			// 未接收消息个数通知
			public void onOfflineMessageCount(int count) {
				mMessageCount = count;

			}

			@Override
			// 获取未接收消息个数
			public int onGetOfflineMessage() {
				return mMessageCount;
			}

			@Override
			// 接收离线消息
			public void onReceiveOfflineMessage(List<ECMessage> msgs) {

				// Kept so onReceiveOfflineMessageCompletion can remind for this batch.
				mMessageList = msgs;

				for (ECMessage msg : msgs) {
					// Each offline message starts from clean flags.
					objectType = -1;
					customeMessageType = -1;
					// 解析消息类型
					
					String userData = msg.getUserData();
					// Without userData, msgType stays 0 and the message is parsed as an ordinary
					// one.
					int msgType = 0;
					if (userData != null) {
						msgType = JSONUtils.getInt(
								JSONUtils.initJSONObject(userData), "msgType");
					}
					// 自定义消息
					if (msgType == 1024) {
						// Offline messages are saved but never pushed to an open chat page, and
						// get no reminder here.
						addSYMessage(msg, true);
					}else {
						addSYMessage(msg, false);
					}
				}

			}

			@Override
			// 离线消息接收完毕
			public void onReceiveOfflineMessageCompletion() {

				//对第一条离线消息进行提醒
				if (mMessageList != null && mMessageList.size() > 0) {
					// Only the first message of the batch triggers a reminder, whatever the batch
					// size. Clearing the list keeps a later completion from reminding again.
					ECMessage msg = mMessageList.get(0);
					doManageRemind(msg);
					mMessageList = null;
				}
			}

			@Override
			public void onServicePersonVersion(int version) {

			}

			// 接收桌面同步在线消息
			@Override
			public void onReceiveDeskMessage(ECMessage ecMessage) {

			}

			@Override
			public void onSoftVersion(String currentVersion, int updateInfo) {

			}
		});
		
		// 设置点击通知栏跳转的Activity
		Intent intent = new Intent(mContext, VoiceCallActivity.class); // 接收来电的界面类
		
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, which opens
		// VoiceCallActivity.
		PendingIntent pendingIntent = PendingIntent.getActivity(
				mContext,
				0,
				intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		params.setPendingIntent(pendingIntent);
		
		// When the parameters fail validation, login is skipped with no callback or log.
		if(params.validate()){
			ECDevice.login(params);
		}
	}

	
	/**
	 * Builds a sent record from the map's type and data plus the current chat fields, and stores
	 * it locally. Nothing goes through the SDK here.
	 */
	public SYMessage sendPhoneCallMessage(HashMap<String, Object> reqObject) {
		
		Date date = new Date();
		SYMessage tmpsyMessage = doSendPhoneCall(reqObject, date);

		if (mMessageDao == null)
			mMessageDao = new MessageDao(mContext);
		mMessageDao.add(tmpsyMessage);

		return tmpsyMessage;

	}

	@SuppressWarnings("unchecked")
	public void sendMessage(final Command cmd) throws Exception {
		
		// One timestamp serves as both the stored record's date string and the SDK message time.
		Date date = new Date();
		HashMap<String, Object> reqMap = (HashMap<String, Object>) cmd._reqObject;
		String type = (String) reqMap.get("type");

		SYMessage tmpsyMessage = null;
		
		
		SYLog.v("wuzuweng", "-------------- >>>> sendMessage  type = "+type);

		// Each helper returns the local record whose data is what gets sent: the text itself, the
		// saved full-size image path or the copied audio path. Any other type leaves tmpsyMessage
		// null.
		if ("text".equals(type))
			tmpsyMessage = doSendText(cmd, date);
		else if ("image".equals(type))
			tmpsyMessage = doSendImage(cmd, date);
		else if ("audio".equals(type))
			tmpsyMessage = doSendAudio(cmd, date);

		final SYMessage syMessage = tmpsyMessage;
		String data = syMessage.getData();
		// 对消息进行封装
		HashMap<String, Object> userDataMap = new HashMap<String, Object>();
		UserProfile userProfile = SYApplication.userProfile;
		userDataMap.put("nick", userProfile.nick);
		userDataMap.put("portrait", userProfile.portrait);
		userDataMap.put("gender", userProfile.gender);
		userDataMap.put("idUser", userProfile.idUser);
		JSONObject jsonObj = JSONUtils.mapToJson(userDataMap);
		final String userData = jsonObj.toString();
		
		
		// 直接封装SYMessage并且发送
		try {
			ECMessage msg = null;

			if ("text".equals(type)) {
				msg = ECMessage.createECMessage(ECMessage.Type.TXT);// 创建一条文本消息体
				// 文本消息body
				ECTextMessageBody msgBody = new ECTextMessageBody(data);
				msg.setBody(msgBody);
			} else if ("image".equals(type)) {
				msg = ECMessage.createECMessage(ECMessage.Type.IMAGE);// 创建一条图片消息体
				// 图片消息body
				ECImageMessageBody msgBody = new ECImageMessageBody();
				// Name and extension are cut from the path after the last slash and the last dot.
				// For a path ending in /images/123.jpg the name is 123.jpg and the extension jpg.
				String fileName = data.substring(data.lastIndexOf("/") + 1);
				msgBody.setFileName(fileName);
				String fileExt = fileName.substring(fileName.lastIndexOf(".") + 1);
				msgBody.setFileExt(fileExt);
				msgBody.setLocalUrl(data);
				msg.setBody(msgBody);
			} else if ("audio".equals(type)) {
				msg = ECMessage.createECMessage(ECMessage.Type.VOICE);// 创建一条语音消息体
				// 语音消息body
				ECVoiceMessageBody messageBody = new ECVoiceMessageBody(new File(data), 0);
				messageBody.setDuration(syMessage.getDuration());
				msg.setBody(messageBody);
				
				SYLog.i("", "message duration => "+messageBody.getDuration());
				SYLog.i("", "message body => "+messageBody.getLocalUrl());
			}
			
			msg.setForm(mFrom);// 消息发送者的 用户账号，
			msg.setMsgTime(date.getTime());// 消息发送时间
			msg.setTo(mTo);// 消息接收者
			// The session is keyed by the partner account, the same mTo the receive path compares
			// senders with.
			msg.setSessionId(mTo);// 消息属于哪个会话
			msg.setUserData(userData);  //自定义消息内容
			msg.setDirection(ECMessage.Direction.SEND);// 消息方向
			
			// 调用SDK发送接口发送消息到服务器
			ECChatManager manager = ECDevice.getECChatManager();
			// Completion arrives asynchronously. Only there, and only when the returned message is
			// non-null, is the record saved and cmd queued to its handler.
			manager.sendMessage(msg, new ECChatManager.OnSendMessageListener() {
				// 发送消息回执
				@Override
				public void onSendMessageComplete(ECError error, ECMessage message) {
					if(message != null){
						SYLog.v("wuzuweng", "-------------------- 消息发送成功！！");
						if (mMessageDao == null)
							mMessageDao = new MessageDao(mContext);
						mMessageDao.add(syMessage);
						Message tmpMsg = Message.obtain();
						tmpMsg.what = 100;
						tmpMsg.obj = cmd;
						syMessage.setFaceModels(FaceUtils.splitFace(cmd._context,
								syMessage.getData()));
						cmd._rspObject = syMessage;
						cmd._isSuccess = true;
						if (cmd._handler != null)
							cmd._handler.sendMessage(tmpMsg);
					}
				}
				
				@Override
				public void onProgress(String msgId, int totalByte,
						int progressByte) {
				}
			});
		} catch (Exception e) {
			// Errors while building or sending are only logged; cmd's handler is not notified.
			SYLog.e("wuzuweng", "send message fail , e=" + e.getMessage());
		}
	}

	/**
	 * Sends a text whose userData carries msgType 2, which the receiving addSYMessage reads as
	 * customeMessageType 2 and neither stores nor reminds. The sender stores nothing and only logs
	 * the result.
	 */
	@SuppressWarnings("unchecked")
	public void sendCallMessage(final Command cmd) throws Exception {

		Date date = new Date();
		final SYMessage syMessage = doSendText(cmd, date);

		String data = syMessage.getData();
		// 对消息进行封装
		HashMap<String, Object> userDataMap = new HashMap<String, Object>();
		UserProfile userProfile = SYApplication.userProfile;
		userDataMap.put("nick", userProfile.nick);
		userDataMap.put("portrait", userProfile.portrait);
		userDataMap.put("gender", userProfile.gender);
		userDataMap.put("idUser", userProfile.idUser);
		userDataMap.put("msgType", 2);
		JSONObject jsonObj = JSONUtils.mapToJson(userDataMap);
		final String userData = jsonObj.toString();

		// 直接封装SYMessage并且发送
		try {

			ECMessage msg = ECMessage.createECMessage(ECMessage.Type.TXT);// 创建一条文本消息体
			// 文本消息body
			ECTextMessageBody msgBody = new ECTextMessageBody(data);
			msg.setBody(msgBody);
			msg.setForm(mFrom);// 消息发送者的 用户账号，
			msg.setMsgTime(date.getTime());// 消息发送时间
			msg.setTo(mTo);// 消息接收者
			msg.setSessionId(mTo);// 消息属于哪个会话
			msg.setUserData(userData);  //自定义消息内容
			msg.setDirection(ECMessage.Direction.SEND);// 消息方向
			
			SYLog.i("", msg.toString());

			// 调用SDK发送接口发送消息到服务器
			ECChatManager manager = ECDevice.getECChatManager();
			manager.sendMessage(msg, new ECChatManager.OnSendMessageListener() {
				// 发送消息回执
				@Override
				public void onSendMessageComplete(ECError error,
						ECMessage message) {
					SYLog.v("", "------ 消息发送成功------- message=> "+message);

				}

				@Override
				public void onProgress(String msgId, int totalByte,
						int progressByte) {
				}
			});
		} catch (Exception e) {
			SYLog.e("", "send message fail , e=" + e.getMessage());
		}

	}

	@SuppressWarnings("unchecked")
	private SYMessage doSendText(final Command cmd, Date date) {

		HashMap<String, Object> reqMap = (HashMap<String, Object>) cmd._reqObject;
		String type = (String) reqMap.get("type");
		String data = (String) reqMap.get("data");

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String sydate = format.format(date);

		SYMessage sYMessage = new SYMessage(type, data, sydate, mFrom, mTo,
				mToNick, mToThumbnailPath, mToGender, mToUserId, "", "", 0, "yes", "send", "yes", "no");

		return sYMessage;
	}
	
	/**
	 * Builds the same record as doSendText, but from a bare request map instead of a Command.
	 */
	private SYMessage doSendPhoneCall(HashMap<String, Object> reqMap, Date date) {
 
		String type = (String) reqMap.get("type");
		String data = (String) reqMap.get("data");
 
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String sydate = format.format(date);
 
		SYMessage sYMessage = new SYMessage(type, data, sydate, mFrom, mTo,
				mToNick, mToThumbnailPath, mToGender, mToUserId, "", "",
				0, "yes", "send", "yes", "no");
 
		return sYMessage;
	}

	@SuppressWarnings("unchecked")
	private SYMessage doSendImage(Command cmd, Date date) {

		HashMap<String, Object> reqMap = (HashMap<String, Object>) cmd._reqObject;
		String type = (String) reqMap.get("type");
		String thumbnailFileUrl = "";
		String remoteUrl = "";

		Bitmap bitmap = (Bitmap) reqMap.get("data");

		// 获得原图参数
		float bitmapWidth = bitmap.getWidth();
		float bitmapHeight = bitmap.getHeight();

		Bitmap narrowBitmap = bitmap;

		// Only images over either threshold are scaled. The longer side is set to its threshold
		// and the other side keeps the ratio: a 1000 by 2000 image with height threshold H becomes
		// H/2 wide and H high.
		if (bitmapWidth > SYApplication.NARROWWIDTH
				|| bitmapHeight > SYApplication.NARROWHEIGHT) {
			// 超过阀值缩小至阀值

			float tmpWidth = 0;
			float tmpHeight = 0;

			if (bitmapHeight > bitmapWidth) {
				tmpWidth = bitmapWidth
						* (SYApplication.NARROWHEIGHT / bitmapHeight);
				tmpHeight = SYApplication.NARROWHEIGHT;
			} else {
				tmpWidth = SYApplication.NARROWWIDTH;
				tmpHeight = bitmapHeight
						* (SYApplication.NARROWWIDTH / bitmapWidth);
			}

			// Float sizes are truncated to whole pixels.
			narrowBitmap = ImageUtils.resizeImage(bitmap, (int) tmpWidth,
					(int) tmpHeight);
		}

		long fileName = System.currentTimeMillis();
		try {
			ImageUtils.saveImage(fileName + "_narrow.jpg", narrowBitmap, 30);
			ImageUtils.saveImage(fileName + ".jpg", bitmap, 20);
			thumbnailFileUrl = SYApplication.getRootPaht("images/") + fileName
					+ "_narrow.jpg";
			remoteUrl = SYApplication.getRootPaht("images/") + fileName
					+ ".jpg";

		} catch (Exception e) {
			// If saving fails, both paths stay empty and the record is still built with empty
			// data.
			e.printStackTrace();
		}

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String sydate = format.format(date);

		SYMessage sYMessage = new SYMessage(type, remoteUrl, sydate, mFrom,
				mTo, mToNick, mToThumbnailPath, mToGender, mToUserId,
				thumbnailFileUrl, remoteUrl, 0, "yes", "send", "yes", "no");

		return sYMessage;
	}

	@SuppressWarnings("unchecked")
	private SYMessage doSendAudio(Command cmd, Date date) throws Exception {

		HashMap<String, Object> reqMap = (HashMap<String, Object>) cmd._reqObject;
		String type = (String) reqMap.get("type");
		String data = (String) reqMap.get("data");
		int duration = (Integer) reqMap.get("duration");

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String sydate = format.format(date);

		// 复制文件
		long fileName = System.currentTimeMillis();
		String path = SYApplication.getRootPaht("audio/") + fileName + ".amr";
		SYLog.v("wuzuweng", "------------- >>> 源目录：" + data + " , 目标目录：" + path + " , 时长："+duration);
		FileUtils.copyFile(data, path);

		SYMessage sYMessage = new SYMessage(type, path, sydate, mFrom,
				mTo, mToNick, mToThumbnailPath, mToGender, mToUserId, "", path, duration, "yes", "send", "yes", "no");

		return sYMessage;
	}

	@SuppressWarnings("unchecked")
	public void doShowMessage(Command cmd) {

		HashMap<String, Object> reqMap = (HashMap<String, Object>) cmd._reqObject;

		mFrom = (String) reqMap.get("syfrom");
		mTo = (String) reqMap.get("syto");
		mToNick = (String) reqMap.get("toaccountName");
		mToThumbnailPath = (String) reqMap.get("thumbnailPath");
		mToGender = (String) reqMap.get("gender");
		mToUserId = (String) reqMap.get("idUser");

		mCmd = cmd;
	}

	/**
	 * With every field empty, no sender matches mTo, so received messages are stored unread and
	 * not dispatched.
	 */
	public void doUnShowMessage(Command cmd) {
		mFrom = "";
		mTo = "";
		mToNick = "";
		mToThumbnailPath = "";
		mToGender = "";
		mToUserId = "";
		mCmd = null;
	}

	/**
	 * Maps an SDK message to a received record and returns it in every case. The record is stored
	 * unless it is a msgType 2 message or an objectType 4 or 7 notice. Text, image and voice
	 * bodies fill content, urls and duration; other types leave them empty.
	 */
	public SYMessage addSYMessage(ECMessage msg, boolean isNotify) {
		// 分析接收的消息并封装
		String msgType = "";
		String content = "";
		String thumbnailFileUrl = "";
		String remoteUrl = "";
		String nickName = "";
		String thumbnailPath = "";
		String gender = "";
		String idUser = "";

		String from = msg.getForm();
		String to = msg.getTo();
		long msgTime = msg.getMsgTime();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String sydate = format.format(new Date(msgTime));
		String userData = msg.getUserData();
		int duration = 0;

		ECMessage.Type type = msg.getType();

		if (type == ECMessage.Type.TXT) {
			msgType = "text";
			ECTextMessageBody textMessageBody = (ECTextMessageBody) msg
					.getBody();
			content = textMessageBody.getMessage();

		} else if (type == ECMessage.Type.IMAGE) {
			msgType = "image";
			ECImageMessageBody imageMsgBody = (ECImageMessageBody) msg
					.getBody();
			thumbnailFileUrl = imageMsgBody.getThumbnailFileUrl();
			remoteUrl = imageMsgBody.getRemoteUrl();
		} else if (type == ECMessage.Type.VOICE) {
			msgType = "audio";
			ECVoiceMessageBody voiceMsgBody = (ECVoiceMessageBody) msg
					.getBody();
			remoteUrl = voiceMsgBody.getRemoteUrl();
			duration = voiceMsgBody.getDuration();
			SYLog.i(tag, "------------------- >>>> 音频长度："+duration);
		}

		// userData is URL-decoded before parsing. Any failure, including a missing pushMsg, is
		// printed, and the fields read so far are kept.
		if (userData != null) {
			try {
				userData = URLDecoder.decode(userData, "UTF-8");
				JSONObject userDataJsonObject = JSONUtils
						.initJSONObject(userData);
				
				nickName = JSONUtils.getString(userDataJsonObject, "nick");
				thumbnailPath = JSONUtils.getString(userDataJsonObject,
						"portrait");
				gender = JSONUtils.getString(userDataJsonObject, "gender");
				idUser = JSONUtils.getString(userDataJsonObject, "idUser");
				customeMessageType = JSONUtils.getInt(userDataJsonObject,
						"msgType");
				
				// For msgType 1024 messages, the text and receiver from pushMsg replace the body
				// text and the SDK receiver.
				if(isNotify){
					JSONObject pushMsgJsonObject = userDataJsonObject.getJSONObject("pushMsg");
					
					SYLog.i(tag, "job==>"+pushMsgJsonObject.toString());
					
					//从push中获取消息的内容
					content = pushMsgJsonObject.getString("textContent");
					to = pushMsgJsonObject.getString("receiver");
					objectType = pushMsgJsonObject.getInt("objectType");
					
					if(objectType == 7)
					{	
						ConfigureUtils.getInstance(mContext).setIsFriendApply(true);
						SYLog.i("", "is friend apply=>"+ConfigureUtils.getInstance(mContext).getIsFriendApply());
					}

				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		//正在与发送者聊天时标记为已读
		String read = "no";
		// A message from the open chat's partner is stored as already read.
		if(from.equals(mTo))
		{
			read = "yes";
		}
		// The SDK receiver goes first and the sender second. As in the send helpers, the two
		// account arguments therefore hold the local account, then the partner.
		SYMessage syMessage = new SYMessage(msgType, content, sydate, to, from,
				nickName, thumbnailPath, gender, idUser, thumbnailFileUrl,
				remoteUrl, duration, read, "receive", "yes","no");

		// objectType 4 and 7 notices and msgType 2 messages are returned without being stored.
		if( objectType != 4  && objectType!= 7)
		{
			SYLog.i("", "custome message type=> "+customeMessageType);
			if (customeMessageType != 2){
				if (mMessageDao == null)
					mMessageDao = new MessageDao(mContext);
				mMessageDao.add(syMessage);
				
				long id = msg.getId();
				String msgId = msg.getMsgId();
				String sessionId = msg.getSessionId();
				SYLog.v(tag, "------------------- >>>> 收到新消息成功，内容=" + content + ", from = "
						+ from + ", to = " + to + ", id = " + id 
						+ ", msgId = " + msgId + ", msgTime = " + msgTime 
						+ ", sessionId = " + sessionId + ", userData = " + userData
						+", thumbnailFileUrl = "+thumbnailFileUrl
						+", remoteUrl = "+remoteUrl);
			}
		}
		
		return syMessage;
	}

	/**
	 * 根据MainActivity是否在前台，进行提醒或通知栏通知
	 * @param msg
	 */
	public void doManageRemind(ECMessage msg) {
		/**
		 * 判断栈顶Activity是否为MainActivity
		 */
		boolean isRunning = isActivityRunning(mContext);

		if (isRunning) { // 在前台则正常提醒
			
			// Ordinary messages ring and vibrate, each per its setting, and show the in-app
			// reminder. objectType 4 calls RemindUtils.getRequest instead, and 7 shows the
			// friend-apply icon.
			if( objectType != 4  && objectType!= 7)
			{
				// 处理消息提醒设置，如声音 震动等
				doRing(mContext);
				doVibrator(mContext);
				RemindUtils.showRemindForMsg();
			}
			if(objectType ==  4 )
			{
				RemindUtils.getRequest();
			}
			else if(objectType == 7)
			{
				RemindUtils.showFriendApplyIcon();
			}
		} else { // 在后台则通知栏提醒
			// The notification text is the sender nick from userData, a colon, then the body. A
			// text hi from nick A reads A:hi; images and voice show fixed labels in place of the
			// body.
			String userData = msg.getUserData();
			String toaccountName = "";

			if (userData != null) {
				try {
					userData = URLDecoder.decode(userData, "UTF-8");
				} catch (Exception e) {
					e.printStackTrace();
				}

				// If decoding fails, the undecoded userData is still parsed.
				JSONObject userDataJsonObject = JSONUtils
						.initJSONObject(userData);
				toaccountName = JSONUtils.getString(userDataJsonObject, "nick");
			}

			StringBuffer sb = new StringBuffer(toaccountName);
			sb.append(":");

			ECMessage.Type type = msg.getType();
			if (type == ECMessage.Type.TXT) {
				ECTextMessageBody textMessageBody = (ECTextMessageBody) msg
						.getBody();
				sb.append(textMessageBody.getMessage());
			} else if (type == ECMessage.Type.IMAGE) {
				sb.append("[图片]");
			} else if (type == ECMessage.Type.VOICE) {
				sb.append("[语音]");
			}

			doNotify(mContext, sb.toString(), msg);

		}
	}

	/**
	 * 判断包的MainActivity是否在前台运行
	 * @param mContext
	 * @return
	 */
	public boolean isActivityRunning(Context mContext) {
		// getRunningTasks(1) asks for just the most recent task; an empty or null result counts as
		// background.
		ActivityManager activityManager = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> info = activityManager
				.getRunningTasks(1);
		if (info != null && info.size() > 0) {
			ComponentName component = info.get(0).topActivity;
			if (MainActivity.class.getName().equals(component.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 发出系统声音
	 * @param context
	 */
	private void doRing(Context context) {
		// Plays the default notification sound once, only when the new-message sound switch is on
		// and the notification stream volume is non-zero. Errors are printed.
		if (ConfigureUtils.getInstance(context).getSwitch(ConfigureUtils.NEW_MESSAGE_VOICE)) {

			MediaPlayer mediaPlayer;
			try {
				Uri uri = RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setDataSource(context, uri);
				AudioManager audioManager = (AudioManager) context
						.getSystemService(Context.AUDIO_SERVICE);
				if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {

					mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
					mediaPlayer.setLooping(false);
					mediaPlayer.prepare();
					mediaPlayer.start();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 震动
	 * @param context
	 */
	private void doVibrator(Context context) {
		// Vibrates for 500 ms when the vibrate switch is on.
		if (ConfigureUtils.getInstance(context).getSwitch(ConfigureUtils.NEW_MESSAGE_VIBRATE)) {
			Vibrator vibrator = (Vibrator) context
					.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(500);
		}
	}

	/**
	 * 状态提醒
	 * @param context
	 * @param title
	 */
	private void doNotify(Context context, String title, ECMessage mEcMessage) {
		// Posts nothing when the notify switch is off. With show-content off, the text becomes a
		// fixed prompt instead of the sender and body.
		ConfigureUtils mConfigureUtils = ConfigureUtils.getInstance(context);
		if (mConfigureUtils.getSwitch(ConfigureUtils.NEW_MESSAGE_NOTIFY)) {
			if (!mConfigureUtils.getSwitch(ConfigureUtils.NEW_MESSAGE_SHOWCONTENT)) {
				title = "您有消息提醒";
			}
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNotificationManager = (NotificationManager) context
					.getSystemService(ns);
			int icon = R.drawable.ic_launcher;
			CharSequence tickerText = "举手之劳";
			long when = System.currentTimeMillis();

			Notification notification = new Notification(icon, tickerText, when);
			notification.flags |= Notification.FLAG_AUTO_CANCEL;// 在通知栏上点击此通知后自动清除此通知
			if (mConfigureUtils.getSwitch(ConfigureUtils.NEW_MESSAGE_VOICE)) {
				notification.defaults |= Notification.DEFAULT_SOUND;
			}
			if (mConfigureUtils.getSwitch(ConfigureUtils.NEW_MESSAGE_VIBRATE)) {
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			}

			CharSequence contentTitle = "举手之劳";
			CharSequence contentText = title;
			Intent notificationIntent = new Intent(context, MainActivity.class);
			// The message is stored in SYApplication.ecMessage before the intent is built; each
			// later notification overwrites it.
			SYApplication.ecMessage = mEcMessage;
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			notification.setLatestEventInfo(context, contentTitle, contentText,
					contentIntent);

			// The fixed id 1 makes each new notification replace the previous one instead of
			// stacking.
			mNotificationManager.notify(1, notification);
		}
	}
}
