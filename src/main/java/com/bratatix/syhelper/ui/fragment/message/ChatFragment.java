/*
 * Runs a one-to-one chat screen: it reads the peer's details from the fragment parameters and
 * builds an input bar with text, hold-to-talk voice, emoticon pages and an attachment panel above
 * a message list. On each resume it resets paging, subscribes to incoming messages, loads the
 * newest page of history and asks the server for the friend relation. Pulling the list down loads
 * older pages and puts them at the top. Text, images and recordings are each packed into a map
 * with "type" and "data" keys and go through one send path, whose reply is appended to the list.
 * The subscription opened on resume is closed only in onDestroy.
 */
package com.bratatix.syhelper.ui.fragment.message;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.controller.Command;
import com.bratatix.syhelper.controller.RspAbstract;
import com.bratatix.syhelper.controller.SYApplication;
import com.bratatix.syhelper.controller.SocketOperation;
import com.bratatix.syhelper.database.bean.SYMessage;
import com.bratatix.syhelper.ui.base.BaseFragment;
import com.bratatix.syhelper.ui.fragment.home.VoiceCallActivity;
import com.bratatix.syhelper.ui.widget.RecordDialog;
import com.bratatix.syhelper.ui.widget.RelationDialog;
import com.bratatix.syhelper.ui.widget.SYListView;
import com.bratatix.syhelper.utils.AudioUtils;
import com.bratatix.syhelper.utils.FaceUtils;
import com.bratatix.syhelper.utils.ImageChooseUtil;
import com.bratatix.syhelper.utils.JSONUtils;
import com.bratatix.syhelper.utils.RemindUtils;
import com.bratatix.syhelper.utils.SYLog;
import com.bratatix.syhelper.utils.SYUIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * The fragment is the listener for most of its own widgets, so the shared onCheckedChanged and
 * onClick handlers tell the sources apart by view id.
 */
public class ChatFragment extends BaseFragment implements SYListView.OnRefreshListener, SYListView.OnSYTouchListener, ViewPager.OnPageChangeListener, AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener, AudioUtils.OnAudioUtisListener {
	
	/**
	 * Request code passed to startActivityForResult when the voice call screen is opened.
	 */
	public static final int CALL_CODE = 1111;
	private String mSender;
	private String mReceiver;
	private String mNickName;
	private String mThumbnailPath;
	private String mGender;
	private String mUserId;
	/**
	 * Anchor id sent with every history query; 0 means not yet set, and getMessageList puts it
	 * back to 0.
	 */
	private int mMaxId = 0;
	/**
	 * Page counter for history: the offset sent is mPageIndex * 10, so after three pulls it is 30.
	 */
	private int mPageIndex = 0;
	
	private SYListView mListView;
	private ChatFragmentListViewAdapter mAdapter;
	/**
	 * Backing list shared with the adapter, oldest message first: history batches are inserted at
	 * the front, while live and sent messages are appended at the end.
	 */
	private List<SYMessage> mMessageList = new ArrayList<SYMessage>();
	
	private CheckBox mAudioChecBox;
	private Button mAudioButton;
	private EditText mContentInputEditText;
	private CheckBox mEmotionCheckBox;
	private CheckBox mAddCheckBox;
	private Button mSendButton;
	
	private RelativeLayout mEmotionView;
	private LinearLayout mOtherView;
	private Button mPhotoButton;
	private Button mTakeButton;
	private Button mPhoneButton;
	
	private ViewPager mViewPager;
	private ArrayList<View> mViewArrayList;
	/**
	 * Current emoticon page, used by onItemClick to turn a grid position into a face index.
	 */
	private int mViewPagerIndex = 0;
	
	private ImageChooseUtil _imageChooseUtil = null;
	private RecordDialog _recordDialog;
	private AudioUtils mAudioUtils;
	/**
	 * Set while the finger is dragged off the record button; finishRecord reads it to drop the
	 * recording.
	 */
	private boolean mIsCancelAudio = false;
	
	/**
	 * Static, so the value is shared by all instances and outlives this fragment; it is written by
	 * the friendRel reply and read when the relation dialog opens.
	 */
	public static int  _relationStatus;//好友关系
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		_baseActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
		
		// The parameter object must be a HashMap<String, String> holding syto, accountName,
		// thumbnailPath, gender and idUser; any other type fails with ClassCastException here.
		HashMap<String, String> params = (HashMap<String, String>) _paramObj;
		mSender = SYApplication.getOpenId();
		mReceiver = params.get("syto");
		mNickName = params.get("accountName");
		mThumbnailPath = params.get("thumbnailPath");
		mGender = params.get("gender");
		mUserId = params.get("idUser");
		
		SYLog.i("ChatFragment", "sender==>" + mSender + ", receiver==>" + mReceiver + ", accountName==>" + mNickName + ", thumbnail==>" + mThumbnailPath + ", gender==>" + mGender + ", idUser==>");
		
		View view = inflater.inflate(R.layout.chat_fragment, null);
		
		mAudioChecBox = (CheckBox) view.findViewById(R.id.chat_fragment_audioCB);
		mContentInputEditText = (EditText) view.findViewById(R.id.chat_fragment_inputET);
		// Touching the text field closes the emoticon and attachment panels so the keyboard does
		// not stack on top of them; returning false lets the field still take focus.
		mContentInputEditText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					mEmotionCheckBox.setChecked(false);
					mAddCheckBox.setChecked(false);
				}
				return false;
			}
		});
		// Swaps the add button for the send button: an empty field shows add and hides send, and
		// any text reverses that. The listener uses mAddCheckBox and mSendButton, which are
		// assigned just below, before the user can type.
		mContentInputEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String content = mContentInputEditText.getText().toString();
				if ("".equals(content))
				{
					mAddCheckBox.setVisibility(View.VISIBLE);
					mSendButton.setVisibility(View.GONE);
				}
				else
				{
					mAddCheckBox.setVisibility(View.GONE);
					mSendButton.setVisibility(View.VISIBLE);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		mAudioButton = (Button) view.findViewById(R.id.chat_fragment_audioBtn);
		mEmotionCheckBox = (CheckBox) view.findViewById(R.id.chat_fragment_faceCB);
		mAddCheckBox = (CheckBox) view.findViewById(R.id.chat_fragment_addCB);
		mSendButton = (Button) view.findViewById(R.id.chat_fragment_sendBtn);
		
		// Each box gets both listeners: the checked-change handler opens or closes that box's own
		// view, and the click handler unchecks the other boxes, so a user click leaves only one of
		// them checked.
		mAudioChecBox.setOnCheckedChangeListener(this);
		mEmotionCheckBox.setOnCheckedChangeListener(this);
		mAddCheckBox.setOnCheckedChangeListener(this);
		mAudioChecBox.setOnClickListener(this);
		mEmotionCheckBox.setOnClickListener(this);
		mAddCheckBox.setOnClickListener(this);
		
		// Wires the press-and-hold recording behaviour onto mAudioButton.
		doAudio();
		
		mSendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				EditText chat_fragment_inputET = (EditText) _baseActivity.findViewById(R.id.chat_fragment_inputET);
				String data = chat_fragment_inputET.getText().toString();
				// Empty input is ignored; clearing the field afterwards fires the watcher above,
				// which brings the add button back.
				if (!"".equals(data))
				{
					doSendText(data);
					mContentInputEditText.setText("");
				}
			}
		});
		
		mOtherView = (LinearLayout) view.findViewById(R.id.chat_fragment_addLayout);
		mPhotoButton = (Button) view.findViewById(R.id.chat_fragment_photoBtn);
		mTakeButton = (Button) view.findViewById(R.id.chat_fragment_shootBtn);
		mPhoneButton = (Button) view.findViewById(R.id.chat_fragment_phoneBtn);
		
		mPhotoButton.setOnClickListener(this);
		mTakeButton.setOnClickListener(this);
		mPhoneButton.setOnClickListener(this);
		
		mViewPager = (ViewPager) view.findViewById(R.id.chat_fragment_vp);
		mViewPager.setOnPageChangeListener(this);
		
		mViewArrayList = new ArrayList<View>();
		
		LayoutInflater mInflater = _baseActivity.getLayoutInflater();
		// Builds seven grid pages of 20 faces each, 140 in all: page i holds face indices i*20 to
		// i*20+19, so page 2 shows 40 to 59.
		for(int i = 0; i < 7; i++){
			GridView chat_fragment_faceGv = (GridView) mInflater.inflate(R.layout.chat_fragment_face, null);

			mViewArrayList.add(chat_fragment_faceGv);

			ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
            for(int j = i * 20; j < (i+1) * 20; j++)
            {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    // 表情图片资源id从2130837540起连续排列
                    map.put("ItemImage", R.drawable.face001 + j);
                    lstImageItem.add(map);
            }
            // The delete tile is added after the 20 faces, so it sits at position 20 on every
            // page, which onItemClick checks.
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("ItemImage", R.drawable.chat_face_delete);
            lstImageItem.add(map);
            SimpleAdapter saImageItems = new SimpleAdapter(_baseActivity,
                            lstImageItem,//数据来源
                            R.layout.chat_fragment_face_item,

                            //动态数组与ImageItem对应的子项
                            new String[] {"ItemImage"},

                    //ImageItem的XML文件里面的ImageView ID
                    new int[] {R.id.chat_fragment_face_itemIv});
            //添加并且显示
            		chat_fragment_faceGv.setAdapter(saImageItems);
            //添加消息处理
            		chat_fragment_faceGv.setOnItemClickListener(this);
		}
		mViewPager.setAdapter(new SYPagerAdapter(mViewArrayList));
		mViewPager.setCurrentItem(0);
		
		mEmotionView = (RelativeLayout) view.findViewById(R.id.chat_fragment_faceLayout);
		
		((RadioButton)((RadioGroup) view.findViewById(R.id.chat_fragment_pointRg)).getChildAt(0)).setChecked(true);
		
		mListView = (SYListView) view.findViewById(R.id.chat_fragment_sylistview);
		mAdapter = new ChatFragmentListViewAdapter(_baseActivity, mMessageList, this);
		mListView.setAdapter(mAdapter);
		mListView.setOnRefreshListener(this);
		mListView.setOnSYTouchListener(this);
		// Only pull-to-refresh at the top is used; loading more at the bottom is switched off.
		mListView.setLoadEnable(false);
		
		return view;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		SYLog.i("", "onResume chat");
		
		// The "news" peer and the team account always get the fixed team title instead of the
		// peer's nickname.
		if ("news".equals(mReceiver) || "举手之劳团队".equals(mNickName))
		{
			setTitle("举手之劳团队");
		}
		else
		{
			setTitle(mNickName);
		}
		
		// Runs on every resume, including a return from the call screen or the image picker, so
		// the list is rebuilt from the start each time.
		getMessageList();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		doUnShowReceiveMessage();
	}
	
	/**
	 * Resets the anchor, page and list before querying, so a repeated resume does not duplicate
	 * messages; the live subscription is opened before history is requested.
	 */
	private void getMessageList()
	{
		mMaxId = 0;
		mPageIndex = 0;
		mMessageList.clear();
		
		doShowReceiveMessage();
		doQueryMessage();
		doGetRelation();
		RemindUtils.showRemindForMessage(_baseActivity, false);
	}
	
	@Override
	public void doClickRightBtn(View view) {
		WindowManager m = _baseActivity.getWindowManager();
		m.getDefaultDisplay();
		
		RelationDialog selectDialog = new RelationDialog(_baseActivity, R.style.sydialog);
		Window win = selectDialog.getWindow();
		WindowManager.LayoutParams params = win.getAttributes();
		win.setGravity(Gravity.RIGHT | Gravity.TOP);
		params.x = (int) _baseActivity.getResources().getDimension(R.dimen.padding_small);
		params.y = (int) _baseActivity.getResources().getDimension(R.dimen.top_height) + 10;
		win.setAttributes(params);
		selectDialog.setCanceledOnTouchOutside(true);
		selectDialog.show();
		selectDialog.init(_relationStatus, Integer.valueOf(mUserId));
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.chat_fragment_audioCB:
			if (isChecked)
			{
				mContentInputEditText.setVisibility(View.GONE);
				mAudioButton.setVisibility(View.VISIBLE);
			}
			else
			{
				mContentInputEditText.setVisibility(View.VISIBLE);
				mAudioButton.setVisibility(View.GONE);
			}
			break;
		case R.id.chat_fragment_faceCB:
			if (isChecked)
			{
				mEmotionView.setVisibility(View.VISIBLE);
			}
			else
			{
				mEmotionView.setVisibility(View.GONE);
			}
			break;
		case R.id.chat_fragment_addCB:
			if (isChecked)
			{
				mOtherView.setVisibility(View.VISIBLE);
			}
			else
			{
				mOtherView.setVisibility(View.GONE);
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		InputMethodManager imm = (InputMethodManager) _baseActivity.getSystemService(Context.INPUT_METHOD_SERVICE);   
        imm.hideSoftInputFromWindow(mContentInputEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);   
        
		switch (v.getId()) {
		case R.id.chat_fragment_audioCB:
			mEmotionCheckBox.setChecked(false);
			mAddCheckBox.setChecked(false);
			break;
		case R.id.chat_fragment_faceCB:
			mAudioChecBox.setChecked(false);
			mAddCheckBox.setChecked(false);
			break;
		case R.id.chat_fragment_addCB:
			mAudioChecBox.setChecked(false);
			mEmotionCheckBox.setChecked(false);
			break;
		case R.id.chat_fragment_photoBtn:
			mAddCheckBox.setChecked(false);
			// The chooser is created lazily and kept, because onActivityResult later reads the
			// chosen bitmap from this same instance.
			if (_imageChooseUtil == null)
			{
				_imageChooseUtil = new ImageChooseUtil(this);
			}
			_imageChooseUtil.pick();
			break;
		case R.id.chat_fragment_shootBtn:
			mAddCheckBox.setChecked(false);
			if (_imageChooseUtil == null)
			{
				_imageChooseUtil = new ImageChooseUtil(this);
			}
			_imageChooseUtil.take();
			break;
		case R.id.chat_fragment_phoneBtn:
			mAddCheckBox.setChecked(false);
			callPhone();

			break;
		}
	}
	/**
	 * 打电话
	 */
	public void callPhone(){
		// Hands the peer's id, open id, picture, name and gender to the call screen and starts it
		// with CALL_CODE.
		Intent intent = new Intent(getContext(), VoiceCallActivity.class);
		intent.putExtra("user_id",mUserId);
		intent.putExtra("open_id", mReceiver);
		intent.putExtra("user_image", mThumbnailPath);
		intent.putExtra("user_name", mNickName);
		intent.putExtra("user_sex", mGender);
		startActivityForResult(intent,CALL_CODE);
	}
	/**
	 * 获取  好友关系
	 */
	public void doGetRelation() {
		// The system account has no relation to look up; a zero user id also returns before any
		// request is sent.
		if ("news".equals(mReceiver) || "举手之劳团队".equals(mNickName))
			return;

		HashMap<String, Object> reqMap = new HashMap<String, Object>();
		reqMap.put("idUser", SYApplication.userProfile.idUser);
		reqMap.put("idUserFriend", Integer.valueOf(mUserId));
		if (Integer.valueOf(mUserId) == 0){
			return;
		}

		_baseActivity._syFragmentManager.doRequest(false, "/friends/friendRel", SYApplication.POST,
				reqMap, null, new RspAbstract() {
				@Override
				public void doSuccess(Command cmd, JSONObject rspObject) {
					/**
					 * 	 result 为 1 表示好友
					 */
					_relationStatus = JSONUtils
							.getInt(rspObject, "result");
					SYLog.i("", "relation_status =>" + _relationStatus);
					if (_relationStatus == 1) {
						SYApplication.getInstance().addFriendId(mUserId, true);
						if (mAdapter != null) {
							mAdapter.notifyDataSetChanged();
						}
					}
					setRightBtnIcon(_baseActivity.getResources().getDrawable(R.drawable.msg_add_btn));
				}
			});
	}
	
	/**
	 * 开始监听返回的消息
	 */
	public void doShowReceiveMessage()
	{
		// Registers for incoming socket messages with the peer's details; the callback acts only
		// on RECEIVEMESSAGE commands, appending each message and scrolling to the last row.
		HashMap<String, Object> reqMap = new HashMap<String, Object>();
		reqMap.put("syfrom", mSender);
		reqMap.put("syto", mReceiver);
		reqMap.put("toaccountName", mNickName);
		reqMap.put("thumbnailPath", mThumbnailPath);
		reqMap.put("gender", mGender);
		reqMap.put("idUser", mUserId);
		
		_baseActivity._syFragmentManager.doRequest(SYApplication.SHOWRECEIVEMESSAGE, SocketOperation.class.getName(), false, null, reqMap, null, new RspAbstract() {
			@Override
			public void doSuccess(Command cmd, Object rspObject) {
				if (cmd._id == SYApplication.RECEIVEMESSAGE)
				{
					SYMessage syMessage = (SYMessage) rspObject;
					
					mMessageList.add(syMessage);
					mListView.setResultSize(mMessageList.size());
					mAdapter.notifyDataSetChanged();
					mListView.setSelection(mListView.getCount() - 1);
				}
			}
		});
	}
	
	/**
	 * 停止监听返回的消息
	 */
	public void doUnShowReceiveMessage()
	{
		// Cancels the incoming-message subscription; it is called from onDestroy only.
		_baseActivity._syFragmentManager.doRequest(SYApplication.UNSHOWRECEIVEMESSAGE, SocketOperation.class.getName(), false, null, null, null, new RspAbstract() {});
	}
	
	private void doQueryMessage()
	{
		// The anchor and offset are sent as strings; the reply list is read from cmd._rspObject
		// rather than the rspObject argument.
		HashMap<String, Object> reqMap = new HashMap<String, Object>();
		reqMap.put("syfrom", mSender);
		reqMap.put("syto", mReceiver);
		reqMap.put("maxId", "" + mMaxId);
		reqMap.put("offset", "" + (mPageIndex * 10));
		_baseActivity._syFragmentManager.doRequest(SYApplication.QUERYMESSAGE, SocketOperation.class.getName(), false, null, reqMap, null, new RspAbstract() {
			@SuppressWarnings("unchecked")
			@Override
			public void doSuccess(Command cmd, Object rspObject) {
				List<SYMessage> tmpMsgs = (List<SYMessage>) cmd._rspObject;
				
				if (tmpMsgs.size() < 10)
				{
				}
				
				if (mMaxId == 0 && !tmpMsgs.isEmpty())
				{
					// mMaxId is taken only from the first non-empty batch after a reset. Later
					// pages reuse it.
					mMaxId = tmpMsgs.get(0).getId();
				}
				
				// Each message is inserted at index 0 in turn, which reverses the batch: if it
				// arrives as ids 30, 29, 28, the list gains 28, 29, 30 in front of the older
				// content.
				for (SYMessage tmpMsg : tmpMsgs) {
					mMessageList.add(0, tmpMsg);
				}
				
				// Ends the pull indicator; this is also called for the first load, when no pull
				// happened.
				mListView.onRefreshComplete();
				mListView.setResultSize(mMessageList.size());
				mAdapter.notifyDataSetChanged();
				if (!mMessageList.isEmpty())
				{
					SYLog.i("chat fragment", "message last => " + mMessageList.get(mMessageList.size() - 1).getSydate());
				}
			}
		});
	}
	
	@Override
	public void onRefresh() {
		mPageIndex++;
		doQueryMessage();
	}
	
	/*********************************** 滑动Listview，隐藏软键盘    ******************************/

	@Override
	public void onSYTouchEvent(MotionEvent ev)
	{
		// Touching the list closes any open panel and hides the keyboard; a failure while hiding
		// is only printed.
		if (mEmotionView.getVisibility() == View.VISIBLE || mOtherView.getVisibility() == View.VISIBLE)
		{
			mEmotionCheckBox.setChecked(false);
			mAddCheckBox.setChecked(false);
		}
		try {
			hideSoftInput();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 处理发送电话
	 * @param syMessage
	 */
	private void doSendPhoneCall(SYMessage syMessage)
	{
		// Appends a finished call record to the list the same way live messages are added; a null
		// record is ignored.
		if (syMessage != null)
		{
			mMessageList.add(syMessage);
			mListView.setResultSize(mMessageList.size());
			mAdapter.notifyDataSetChanged();
			mListView.setSelection(mListView.getCount() - 1);
		}
	}
	
	/**
	 * 发送文本
	 * @param text
	 */
	private void doSendText(String text)
	{
		// Text, image and audio senders differ only in the "type" value and the kind of object
		// stored under "data".
		HashMap<String, Object> reqMap = new HashMap<String, Object>();
		reqMap.put("type", "text");
		reqMap.put("data", text);
		
		doSendMessage(reqMap);
	}
	
	/**
	 * 发送图片
	 * @param bitmap
	 */
	private void doSendImage(Bitmap bitmap)
	{
		HashMap<String, Object> reqMap = new HashMap<String, Object>();
		reqMap.put("type", "image");
		reqMap.put("data", bitmap);
		
		doSendMessage(reqMap);
	}
	
	/**
	 * 发送录音
	 * @param path
	 * @param duration	时长（秒）
	 */
	private void doSendAudio(String path, int duration)
	{
		HashMap<String, Object> reqMap = new HashMap<String, Object>();
		// Audio carries the recording's file path as data and an extra duration entry.
		reqMap.put("type", "audio");
		reqMap.put("data", path);
		reqMap.put("duration", duration);
		
		doSendMessage(reqMap);
	}
	
	/**
	 * 发送消息
	 * @param reqMap
	 */
	private void doSendMessage(HashMap<String, Object> reqMap)
	{
		// The message is shown only once the send reply returns a SYMessage, not at tap time; a
		// null reply adds nothing.
		_baseActivity._syFragmentManager.doRequest(SYApplication.SENDMESSAGE, SocketOperation.class.getName(), false, null, reqMap, null, new RspAbstract() {
			@Override
			public void doSuccess(Command cmd, Object rspObject) {
				SYMessage syMessage = (SYMessage) rspObject;
				if (syMessage != null)
				{
					mMessageList.add(syMessage);
					mListView.setResultSize(mMessageList.size());
					mAdapter.notifyDataSetChanged();
					mListView.setSelection(mListView.getCount() - 1);
				}
			}
		});
	}
	
	/******************************** 表情    *****************************/
	@Override
	public void onPageScrollStateChanged(int arg0) {}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {}

	@Override
	public void onPageSelected(int arg0) {
		mViewPagerIndex = arg0;
		
		RadioGroup chat_fragment_pointRg = (RadioGroup) _baseActivity.findViewById(R.id.chat_fragment_pointRg);
		((RadioButton)chat_fragment_pointRg.getChildAt(arg0)).setChecked(true);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 20 is the delete tile, which sends a DEL key press to the field, just as the
		// backspace key would.
		if (position == 20)
		{
			int action = KeyEvent.ACTION_DOWN;    
            int code = KeyEvent.KEYCODE_DEL;    
            KeyEvent event = new KeyEvent(action, code);
            mContentInputEditText.onKeyDown(KeyEvent.KEYCODE_DEL, event);
		}
		else
		{
            // 使用SpannableString对象作用，可以用作span的对象替换  
            // 需要插入,替换的对象有好几种，基本上可以当做一个普通字符串使用  
            Drawable d = getResources().getDrawable(R.drawable.face001 + position + mViewPagerIndex * 20);   
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            ImageSpan imageSpan = new ImageSpan(d);
            // Keys are one-based and zero-padded to three digits: page 0, position 4 gives 5 and
            // "face005"; page 1, position 3 gives 24 and "face024"; page 6, position 19 gives 140
            // and "face140".
            int faceNumber = mViewPagerIndex * 20 + position + 1;
            String key;
            if (faceNumber < 10) {
            	key = "face00"+ faceNumber;
			}else if (9 <= faceNumber && faceNumber < 100) {
				key = "face0"+ faceNumber;
			}else {
				key = "face"+ faceNumber;
			}
            FaceUtils.splitFace(_baseActivity, ""); // loads the face table if nothing was split yet
            // The face's text code goes into the field while the image span covers the whole code,
            // so the editor shows the picture but the text sent is the code.
            String value = FaceUtils.getFaceValue(key);
            SYLog.v("chatface", "------------------- >> key = " + key + " , value = " + value + ", length = " + value.length());
            SpannableString spannableString = new SpannableString(value);
            spannableString.setSpan(imageSpan, 0, value.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
   
            // 追加到EditText中  
            mContentInputEditText.append(spannableString);
		}
	}
	
	/**
	 * 录音
	 */
	private void doAudio()
	{
		// Press starts recording with a limit of 60 * 1000 and shows the record dialog. Dragging
		// past either side edge, or 20 or more pixels above the top, marks the recording as
		// cancelled, and moving back inside clears that mark. Release stops recording and finishes
		// it. Returning false leaves the button's default touch handling in place.
		mAudioButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mAudioButton.setBackgroundResource(R.drawable.msg_box_btn_press);
					mAudioButton.setText(R.string.message_audio_btn_title_finish);
					mIsCancelAudio = false;
					
					if (mAudioUtils == null)
					{
						mAudioUtils = new AudioUtils(ChatFragment.this);
					}
					mAudioUtils.startRecording(60 * 1000);
					showRecord();
					break;
				case MotionEvent.ACTION_MOVE:
					float x = event.getX();
					float y = event.getY();
					float btnW = mAudioButton.getWidth();
					
					if (x < 0 || x > btnW || y <= -20)
					{
						mAudioButton.setText(R.string.message_audio_btn_title_cancel);
						mIsCancelAudio = true;
						_recordDialog.showRelease();
					}
					else
					{
						mAudioButton.setText(R.string.message_audio_btn_title_finish);
						mIsCancelAudio = false;
						_recordDialog.showMike();
					}
					break;
				case MotionEvent.ACTION_UP:
					mAudioButton.setBackgroundResource(R.drawable.msg_box_btn_normal);
					mAudioButton.setText(R.string.message_audio_btn_title_start);
					mAudioUtils.stopRecording();
					finishRecord();
					break;
				default:
					break;
				}
				return false;
			}
		});
	}
	
	/**
	 * 显示语音界面
	 */
	private void showRecord()
	{
		// The dialog is built and centred only once, then shown again on each recording.
		if (_recordDialog == null){
			_baseActivity.getWindowManager();
			
			_recordDialog = new RecordDialog(_baseActivity, R.style.sydialog);
			Window win = _recordDialog.getWindow();
			WindowManager.LayoutParams params = win.getAttributes();
			win.setGravity(Gravity.CENTER);
			params.x = 0;		//设置x坐标
			params.y = 0;		//设置y坐标
	        win.setAttributes(params);
		}
		
		_recordDialog.show();
	}
	
	/**
	 * 关闭语音界面
	 */
	private void dismissRecord()
	{
		// Puts the dialog back to its no-volume look so the next recording starts clean.
		_recordDialog.dismiss();
		_recordDialog.showNoVolume();
	}
	
	/**
	 * 完成事件
	 */
	private void finishRecord()
	{
		dismissRecord();
		// A cancelled recording is dropped; one shorter than 1 only shows a toast; anything longer
		// is sent with its file path and duration.
		if (!mIsCancelAudio)
		{
			if (mAudioUtils.getAudioDuration() < 1)
			{
				SYUIUtils.showToast(getActivity(), R.string.message_audio_record_short);
			}
			else
			{
				doSendAudio(mAudioUtils.getmFileName(), mAudioUtils.getAudioDuration());
			}
		}
	}

	@Override
	public void onTimeOut() {
		
	}

	@Override
	public void onAmplitude(int volume) {
		if (_recordDialog != null)
		{
			_recordDialog.showVolume(volume);
		}
	}

	@Override
	public void onPlayCompletion(MediaPlayer mediaPlayer) {
		
	}
	
	/**
	 * 捕捉返回事件按钮
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// If the emoticon or attachment panel is open, the first back press just closes it and
		// returns false; only with both closed does it return true.
		boolean isBack = false;
		
		if (mEmotionView.getVisibility() == View.VISIBLE || mOtherView.getVisibility() == View.VISIBLE)
		{
			mEmotionCheckBox.setChecked(false);
			mAddCheckBox.setChecked(false);
		}
		else
		{
			isBack = true;
		}
		
		return isBack;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A picked image's Uri is handed to the chooser before its bitmap is read, while a taken
		// photo is read from the chooser's own capture; both rely on the chooser created in
		// onClick. The CALL_CODE branch only logs.
		super.onActivityResult(requestCode, resultCode, data);
		SYLog.i("", "result code => " + resultCode);
		
		if (requestCode == ImageChooseUtil.REQUEST_PICK && resultCode == Activity.RESULT_OK && data != null)
		{
            final Uri selectedImageUri = data.getData();
            _imageChooseUtil.setmImageCaptureUri(selectedImageUri);
            doSendImage(_imageChooseUtil.getBitmap());
        }
		else if (requestCode == ImageChooseUtil.REQUEST_TAKE && resultCode == Activity.RESULT_OK)
		{
			doSendImage(_imageChooseUtil.getBitmap());
		}else if (resultCode == CALL_CODE) {
			SYLog.i("", "call code => " + resultCode);
		}
	}
	
}
