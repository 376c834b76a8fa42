/*
 * Runs a one-to-one voice call screen on the ECDevice VoIP call manager. It answers an incoming
 * call when the intent carries a call id, and otherwise dials the open id passed in the extras.
 * onCreate picks the mode, wires the buttons and registers onVoIPListener, whose call-state events
 * drive everything else: an answer starts the one-second timer, a failed outgoing call schedules
 * callRunnable to redial, and a release stops the timer and runs saveData. saveData stores a
 * "phone" SYMessage through MessageDao and closes the screen. For incoming calls, the peer's
 * profile arrives asynchronously from "/users" and feeds both the display and the stored record.
 */
package com.bratatix.syhelper.ui.fragment.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.controller.Command;
import com.bratatix.syhelper.controller.RspAbstract;
import com.bratatix.syhelper.controller.SYApplication;
import com.bratatix.syhelper.controller.SocketOperation;
import com.bratatix.syhelper.database.bean.SYMessage;
import com.bratatix.syhelper.database.dao.MessageDao;
import com.bratatix.syhelper.model.UserProfile;
import com.bratatix.syhelper.ui.base.BaseActivity;
import com.bratatix.syhelper.ui.base.SYFragmentManager;
import com.bratatix.syhelper.utils.SYLog;
import com.bratatix.syhelper.utils.SYUIUtils;
import com.yuntongxun.ecsdk.ECDevice;
import com.yuntongxun.ecsdk.ECVoIPCallManager;
import com.yuntongxun.ecsdk.ECVoIPSetupManager;
import com.yuntongxun.ecsdk.VoIPCallUserInfo;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class VoiceCallActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Intent extra keys for an outgoing call; onCreate reads them only when the intent has no SDK
	 * call id.
	 */
	public static final String OPEN_ID = "open_id";
	public static final String USER_ID = "user_id";
	public static final String USER_IMAGE = "user_image";
	public static final String USER_NAME = "user_name";
	public static final String USER_SEX = "user_sex";
	public static final String REQUEST_ID = "request_id";
	
	Intent intent;
	// 未接通
	private boolean isOnline = false;
	// true = 被叫（来电），false = 主叫
	private boolean isCommingCall = false;

	// 按键View集合
	View acceptOrRejectView;
	View reject;
	View accept;
	View handUpView;
	View handUp;
	CheckBox handUpFree;
	CheckBox mute;
	EditText openIdEditText;
	TextView tipsView;
	CircleImageView avatarView;
	TextView nickView;
	ImageView sexView;

	private UserProfile userProfile;

	private String userName;
	private String userId;
	private String userImage;
	private String userSex;
	private String callId;
	private String openId;

	ECVoIPCallManager ecVoIPCallManager = null;
	private Handler handler = new Handler();
	/**
	 * Elapsed call seconds, counted only after ECCALL_ANSWERED. runnable adds one, redraws
	 * tipsView and reposts itself every 1000 ms until stopTimer removes it.
	 */
	int second = 0;
	Runnable runnable = new Runnable() {
		public void run() {
			second++;
			formateIntToTime(second, tipsView);
			handler.postDelayed(this, 1000);
		}
	};

	/**
	 * Every call-state change for the call arrives here, so this is where the UI, the timer, the
	 * redial loop and record saving are coordinated.
	 */
	final ECVoIPCallManager.OnVoIPListener onVoIPListener = new ECVoIPCallManager.OnVoIPListener() {

		@Override
		public void onCallEvents(ECVoIPCallManager.VoIPCall voipCall) {
			if(isCommingCall){
				SYLog.i("","被动来电");
			}else{
				SYLog.i("","主动打电话");
			}
			if (voipCall != null) {
				switch (voipCall.callState) {
				case ECCALL_ALERTING:
					// 对方振铃
					SYLog.i("","对方振铃");
					break;
				case ECCALL_PROCEEDING:
					tipsView.setText("呼叫中...");
					break;
				// For an outgoing call, removing callRunnable cancels any redial still waiting
				// from an earlier ECCALL_FAILED.
				case ECCALL_ANSWERED:
					// 接通
					isOnline = true;
					startTimer();
					if (!isCommingCall) {
						callHandler.removeCallbacks(callRunnable);
					}
					break;
				// Each failure of an outgoing call queues one redial 3000 ms later. callRunnable
				// redials until its counter reaches 10 and shows the give-up text on the run after
				// that.
				case ECCALL_FAILED:
					if (!isCommingCall) {
						SYLog.i("","ECCALL_FAILED call");
						callHandler.postDelayed(callRunnable, 3000);
					}
					break;
				// saveData always ends with finish, so every released call closes the screen.
				case ECCALL_RELEASED:
					if (isCommingCall) {
						SYLog.i("","comming call released");
					} else {
						SYLog.i("","no comming call released");
					}
					tipsView.setText("通话结束");
					stopTimer();
					saveData();
					break;
				default:
					SYLog.i("","default");
					break;
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The SDK's incoming-call intent carries "com.ccp.phone.callId". Its presence fixes
		// isCommingCall for the whole life of the activity.
		intent = getIntent();
		callId = intent.getStringExtra("com.ccp.phone.callId");
		SYLog.i("","call_id in onCreate ==>" + callId);
		if (TextUtils.isEmpty(callId)) {
			isCommingCall = false;
		} else {
			isCommingCall = true;
		}

		setContentView(R.layout.voice_call_fragment);

		handUpView = findViewById(R.id.voice_call_handUp_view);
		handUp = findViewById(R.id.voice_call_handUp);
		handUp.setOnClickListener(this);
		handUpFree = (CheckBox) findViewById(R.id.voice_call_handUpFree);
		mute = (CheckBox) findViewById(R.id.voice_call_mute);

		acceptOrRejectView = findViewById(R.id.voice_call_accept_or_reject_view);
		accept = findViewById(R.id.voice_call_accept);
		accept.setOnClickListener(this);
		reject = findViewById(R.id.voice_call_reject);
		reject.setOnClickListener(this);

		tipsView = (TextView) findViewById(R.id.voice_call_tips);
		avatarView = (CircleImageView) findViewById(R.id.voice_call_avatar);
		sexView = (ImageView) findViewById(R.id.voice_call_sex);
		nickView = (TextView) findViewById(R.id.voice_call_nick);

		ECVoIPSetupManager setup = ECDevice.getECVoIPSetupManager();
		// 设置可以来电提醒
		setup.setIncomingSoundEnabled(true);

		ecVoIPCallManager = ECDevice.getECVoIPCallManager();
		ecVoIPCallManager.setOnVoIPCallListener(onVoIPListener);
		if (isCommingCall) {
			// 接听来电
			String remote = null;
			Bundle bundle = getIntent().getExtras();
			// The first remote entry that starts with "tel" supplies the caller's user id as the
			// text after its last "=". For example, "tel=123" gives "123".
			String[] remotes = bundle.getStringArray("com.ccp.phone.remote");
			if (remotes != null && remotes.length > 0) {
				for (String tmp : remotes) {
					if (tmp.startsWith("tel")) {
						remote = tmp;
						userId = getLastwords(remote, "=");
						break;
					}
				}
			}
			// 来电
			acceptOrRejectView.setVisibility(View.VISIBLE);

			SYLog.i("","call_id=>" + callId);
			SYLog.i("","user_id=>" + userId);

			// userId must be numeric here. If no "tel" entry was found, userId is null and
			// Integer.valueOf throws NumberFormatException.
			getUserProfile(Integer.valueOf(userId));

		} else {
			// 直接显示挂机
			handUpView.setVisibility(View.VISIBLE);

			userId = intent.getStringExtra(USER_ID);
			openId = intent.getStringExtra(OPEN_ID);
			userImage = intent.getStringExtra(USER_IMAGE);
			userName = intent.getStringExtra(USER_NAME);
			userSex = intent.getStringExtra(USER_SEX);

			// The local user's nick and id are set as caller info before makeCall, so they are in
			// place when the call is placed.
			VoIPCallUserInfo voIPCallUserInfo = new VoIPCallUserInfo();
			voIPCallUserInfo.setNickName(SYApplication.userProfile.nick);
			voIPCallUserInfo.setPhoneNumber(SYApplication.userProfile.idUser+"");
			ECDevice.getECVoIPSetupManager().setVoIPCallUserInfo(voIPCallUserInfo);

			SYLog.i("","user_name=>" + userName + ",user_id=>" + userId);
			// The returned call id is what the accept, release and reject calls in onClick act on.
			callId = ecVoIPCallManager.makeCall(ECVoIPCallManager.CallType.VOICE, openId);
			SYLog.i("","call_id=>" + callId+ ", open_id=>" + openId);
			
			SYApplication.getInstance().getImageLoader().displayImage(SYApplication.getImageThumbnail(userImage), avatarView);
			nickView.setText(userName);
			if ("F".equals(userSex)) {
				sexView.setImageResource(R.drawable.sex_female_check);
			} else {
				sexView.setImageResource(R.drawable.sex_male_check);
			}
		}
		
		
		// A separate call button dials whatever open id is typed into this field. A successful
		// dial replaces both openId and callId, which the redial loop and saveData then use.
		openIdEditText = (EditText) findViewById(R.id.testEdit);
		findViewById(R.id.call).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openId = openIdEditText.getText().toString().trim();
				VoIPCallUserInfo voIPCallUserInfo = new VoIPCallUserInfo();
				voIPCallUserInfo.setNickName(SYApplication.userProfile.nick);
				voIPCallUserInfo.setPhoneNumber(SYApplication.userProfile.idUser+"");
				ECDevice.getECVoIPSetupManager().setVoIPCallUserInfo(voIPCallUserInfo);
				if (TextUtils.isEmpty(openId)) {
					SYUIUtils.showToast(VoiceCallActivity.this, "call_id 不能为空");
				} else {
					callId = ecVoIPCallManager.makeCall(ECVoIPCallManager.CallType.VOICE, openId);
					SYLog.i("","mCuttentCallId=>" + callId);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Accepting swaps the accept/reject buttons for the hang-up row. Hanging up an unanswered
		// call closes the screen at once. Otherwise, as with reject, the screen stays open until
		// the ECCALL_RELEASED event runs saveData, which finishes it.
		switch (v.getId()) {
		case R.id.voice_call_accept:
			ecVoIPCallManager.acceptCall(callId);
			acceptOrRejectView.setVisibility(View.GONE);
			handUpView.setVisibility(View.VISIBLE);
			break;
		case R.id.voice_call_handUp:
			SYLog.i("","handUp click");
			ecVoIPCallManager.releaseCall(callId);
			tipsView.setText("正在挂机...");
			stopTimer();
			if (!isOnline) {
				ecVoIPCallManager.releaseCall(callId);
				finish();
			}
			break;
		case R.id.voice_call_reject:
			SYLog.i("","reject click");
			ecVoIPCallManager.rejectCall(callId, 3);
			tipsView.setText("正在挂机...");
			stopTimer();
			break;
		}
	}

	/**
	 * The log text depends on whether the call was answered. For example, 75 answered seconds give
	 * "通话时长 01:15". Outgoing calls take the peer details from the intent extras, and incoming
	 * calls take them from the fetched profile.
	 */
	private void saveData() {
		SYLog.i("","saveData()");
		String data = "";
		if (isOnline) {
			data = "通话时长 " + getFormateIntToTime(second);
		} else {
			data = "未接听, 点击回拨";
		}
		if (isCommingCall) {
			// An incoming call whose profile request has not returned yet is not recorded, but the
			// screen still closes.
			if(userProfile == null){
				finish();
				return;
			}
			savePhoneCall(data, SYApplication.userProfile.openId, userProfile.openId, userProfile.nick, userProfile.portrait, userProfile.gender, userProfile.idUser+"");
		} else {
			savePhoneCall(data, SYApplication.userProfile.openId, openId, userName, userImage, userSex, userId);
		}
		finish();
	}

	/**
	 * 将秒数转换成00:00时间格式并设置到TextView中，以冒号分隔 例如：01:03
	 * 
	 * @param second 秒数
	 * @param textView 显示时间的TextView
	 */
	private static void formateIntToTime(int second, TextView textView) {
		// Only minutes and seconds are shown. 75 gives minute 1 and second 15, so "01:15". 0 falls
		// into the else branch and shows "00:00". 3725 gives minute 62 and second 5, so "62:05".
		if (second > 0 && second < 60) {
			textView.setText("通话中 00:"
					+ (second < 10 ? "0" + second : second));
		} else {
			int hour = second / 3600;
			int minute = second / 60; // an hour or more shows as 60 minutes and up
			second = (second % 3600) % 60;
			if (minute != 0) {
				textView.setText("通话中 "
						+ (minute < 10 ? "0" + minute : minute) + ":"
						+ (second < 10 ? "0" + second : second));
			} else {
				textView.setText("通话中 00:"
						+ (second < 10 ? "0" + second : second));
			}
		}
	}

	/**
	 * Uses the same arithmetic as formateIntToTime but returns the bare "mm:ss" text for the
	 * stored record, without the in-call prefix.
	 */
	private static String getFormateIntToTime(int second) {
		String time = "";
		if (second > 0 && second < 60) {
			time = "00:" + (second < 10 ? "0" + second : second);
		} else {
			int hour = second / 3600;
			int minute = second / 60; // an hour or more shows as 60 minutes and up
			second = (second % 3600) % 60;
			if (minute != 0) {
				time = (minute < 10 ? "0" + minute : minute) + ":"
						+ (second < 10 ? "0" + second : second);
			} else {
				time = "00:" + (second < 10 ? "0" + second : second);
			}
		}
		return time;
	}

	/**
	 * The first tick comes after one second, so the first value shown is "00:01".
	 */
	private void startTimer() {
		handler.postDelayed(runnable, 1000);
	}

	private void stopTimer() {
		handler.removeCallbacks(runnable);
	}

	/**
	 * Dropping the pending redial when the screen loses focus stops the retry loop from dialing in
	 * the background.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		callHandler.removeCallbacks(callRunnable);
	}

	/**
	 * Posts the local and the remote user ids. The success callback fills userProfile, which
	 * saveData needs before it will record an incoming call, and then redraws the avatar, nick and
	 * sex icon.
	 */
	private void getUserProfile(int idUser) {
		HashMap<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("idUser", SYApplication.userProfile.idUser);
		paramMap.put("otherIdUser", idUser);
		SYFragmentManager fragmentManager = new SYFragmentManager(this);
		fragmentManager.doRequest(false, "/users", SYApplication.POST, paramMap, null, new RspAbstract() {

			@Override
			public void doSuccess(Command cmd, JSONObject rspObject) {
				super.doSuccess(cmd, rspObject);
				userProfile = SYApplication.setUserProfile(rspObject);
				if (userProfile != null) {
					SYApplication.getInstance().getImageLoader().displayImage(SYApplication.getImageThumbnail(userProfile.portrait), avatarView);
					nickView.setText(userProfile.nick);
					if ("F".equals(userProfile.gender)) {
						sexView.setImageResource(R.drawable.sex_female_check);
					} else {
						sexView.setImageResource(R.drawable.sex_male_check);
					}
				}
			}
		});
	}

	/**
	 * TextUtils.split splits on a regular expression, and the last piece is returned. For example,
	 * "tel=123" split on "=" gives ["tel", "123"], so the result is "123". Any exception yields
	 * null.
	 */
	public String getLastwords(String str, String re) {
		try {
			String[] parts = TextUtils.split(str, re);
			// The index guard keeps the index at 0. An empty input yields an empty array, so parts[0]
			// throws and null is returned.
			return parts[parts.length - 1 < 0 ? 0 : parts.length - 1];
		} catch (Exception e) {
			e.printStackTrace();
			try {
				return null;
			} catch (Exception e2) {
				e = e2;
			}
		}
		return null;
	}

	/**
	 * The back key returns false without reaching BaseActivity's default key handling. All other
	 * keys pass through to it.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Sends "<name> 在呼叫你..." as a text message through the socket request path. The response is
	 * ignored. callRunnable sends it only on its first run.
	 */
	private void doSendMessage(String msg) {
		if(_syFragmentManager == null){
			_syFragmentManager = new SYFragmentManager(this);
		}
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("type", "text");
		dataMap.put("data", msg + " 在呼叫你...");
		_syFragmentManager.doRequest(SYApplication.SENDCALLMESSAGE, SocketOperation.class.getName(), false, null, dataMap, null, new RspAbstract() {
			@Override
			public void doSuccess(Command cmd, Object object) {
			}
		});
	}
	
	/**
	 * callCounter counts redials for the whole activity and is never reset. It caps the retries
	 * from ECCALL_FAILED at 10 makeCall attempts.
	 */
	final Handler callHandler = new Handler();
	int callCounter = 0;
	final Runnable callRunnable = new Runnable() {
		public void run() {
			SYLog.i("","call counter => " + callCounter);
			if(callCounter < 10){
				if(callCounter == 0){
					doSendMessage(userName);
				}
				callId = ecVoIPCallManager.makeCall(ECVoIPCallManager.CallType.VOICE, openId);
				SYLog.i("","call_id=>" + callId+ ", open_id=>" + openId);
				if (TextUtils.isEmpty(callId)) {
					SYLog.i("","呼叫失败");
					// An empty call id means makeCall did not start a call. The counter still
					// advances, so the attempt counts toward the limit.
					ecVoIPCallManager.releaseCall(openId);
				}
				callCounter++;
			}else{
				callHandler.removeCallbacks(callRunnable);
				tipsView.setText("对方现在无法接听语音电话, 请稍后再拨！");
			}
		}
	};
	
	/**
	 * Stamps the record with the current local time as "yyyy-MM-dd HH:mm:ss", under type "phone",
	 * and adds it through MessageDao. The owner is the local open id, and the session fields
	 * describe the peer.
	 */
	private SYMessage savePhoneCall(String data, String openId, String sessionId, String sessionNick, String sessionThumbnail, String sessionGender, String sessionIdUser) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String sydate = sdf.format(new Date());
		SYMessage syMessage = new SYMessage("phone", data, sydate, openId, sessionId, sessionNick, sessionThumbnail, sessionGender, sessionIdUser, "", "", 0, "yes", "send", "yes", "no");
		MessageDao messageDao = new MessageDao(this);
		messageDao.add(syMessage);
		return syMessage;
	}
}
