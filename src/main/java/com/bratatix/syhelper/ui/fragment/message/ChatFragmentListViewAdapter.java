/*
 * Renders a list of SYMessage chat entries as rows that show either the current user's bubble or
 * the other party's, switching which half of one inflated layout is visible. getView reuses rows
 * through a ViewHolder tag, so each call first resets the side it uses with initMineLayout or
 * initOtherLayout and then fills the text, image, audio or phone view that matches the message
 * type. The adapter is also the click listener for those views. Image taps open a photo view with
 * the URL kept in the view's tag, and phone taps call back into the chat fragment. Audio taps go
 * through doAudio, which shares _audioUtils, _lastSyv and _lastUrl with getView and
 * onPlayCompletion so one icon tracks the playing clip.
 */
package com.bratatix.syhelper.ui.fragment.message;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.controller.SYApplication;
import com.bratatix.syhelper.database.bean.SYMessage;
import com.bratatix.syhelper.ui.base.BaseActivity;
import com.bratatix.syhelper.ui.fragment.personal.PhotoViewFragment;
import com.bratatix.syhelper.ui.widget.SYVoiceImageView;
import com.bratatix.syhelper.utils.AudioUtils;
import com.bratatix.syhelper.utils.FaceUtils;
import com.bratatix.syhelper.utils.SYLog;
import com.bratatix.syhelper.utils.SYTimeUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class ChatFragmentListViewAdapter extends BaseAdapter implements View.OnClickListener , AudioUtils.OnAudioUtisListener
{
	/**
	 * The adapter keeps this list by reference, so whoever changes it must call
	 * notifyDataSetChanged; getCount and getView read it directly.
	 */
	private List<SYMessage> _syMessages = null;
	private Context _context = null;
	private AudioUtils _audioUtils = null;
	/**
	 * The icon and remote URL of the last audio click. getView compares _lastUrl so that rebinding
	 * the row of the current clip does not stop its animation.
	 */
	private SYVoiceImageView _lastSyv = null;
	private String _lastUrl = null;
	/**
	 * Set in getView to the first 16 characters of the message date each time a row shows a time
	 * header.
	 */
	private String _showTime = null;

	/**
	 * Receives callPhone when the phone text of a sent message is tapped.
	 */
	ChatFragment chatFragment;
	public ChatFragmentListViewAdapter(Context context, List<SYMessage> list, ChatFragment chatFragment)
	{
		this._context = context;
		this.chatFragment = chatFragment;
		this._syMessages = list;
	}

	@Override
	public int getCount()
	{
		return this._syMessages.size();
	}

	@Override
	public Object getItem(int position)
	{
		return this._syMessages.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The row position doubles as the id, so an id names a slot rather than a message once the
		// list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final SYMessage msg = this._syMessages.get(position);

		ViewHolder mViewHolder;
		// Only a fresh inflate looks up the child views; a recycled row gets them back from its
		// tag, which is why every view a row may show is reset or rewritten below.
		if (convertView == null)
		{
			mViewHolder = new ViewHolder();

			convertView = LayoutInflater.from(this._context).inflate(R.layout.chat_fragment_item, null);

			convertView.setTag(mViewHolder);

			mViewHolder.messageTime = (TextView) convertView.findViewById(R.id.message_date_time);
			//自己的消息布局(发送的消息)
			mViewHolder.mineLayout = convertView.findViewById(R.id.mine_layout);
			mViewHolder.mineHeader = (CircleImageView) convertView.findViewById(R.id.mine_header);
			mViewHolder.mineMessageTextView = (TextView) convertView.findViewById(R.id.mine_message_textView);	//文本消息
			mViewHolder.mineMessageImageView = (ImageView) convertView.findViewById(R.id.mine_message_imageView);	//图片消息
			mViewHolder.mineDurationView = convertView.findViewById(R.id.mine_duration_view);	//声音消息
			mViewHolder.mineDurationImageView = (SYVoiceImageView) convertView.findViewById(R.id.mine_duration_imageView);
			mViewHolder.mineDurationTextView = (TextView) convertView.findViewById(R.id.mine_duration_textView);
			mViewHolder.mineDurationLengthView  = convertView.findViewById(R.id.mine_duration_length_view);
			mViewHolder.minePhoneTextView = (TextView)convertView.findViewById(R.id.mine_phone_textView);    //电话
			//对方的消息布局(接收的消息)
			mViewHolder.otherLayout = convertView.findViewById(R.id.other_layout);
			mViewHolder.otherHeader = (CircleImageView) convertView.findViewById(R.id.other_header);
			mViewHolder.otherMessageTextView = (TextView) convertView.findViewById(R.id.other_message_textView);	//文本消息
			mViewHolder.otherMessageImageView = (ImageView) convertView.findViewById(R.id.other_message_imageView);	//图片消息
			mViewHolder.otherDurationView = convertView.findViewById(R.id.other_duration_view);	//声音消息
			mViewHolder.otherDurationImageView = (SYVoiceImageView)convertView.findViewById(R.id.other_dutaion_imageView);
			mViewHolder.otherDurationLengthView = convertView.findViewById(R.id.other_duration_length_view);
			mViewHolder.otherDurationTextView = (TextView)convertView.findViewById(R.id.other_duration_textView);
		}
		else
		{
			mViewHolder = (ViewHolder) convertView.getTag();
		}

		// The previous message's date is passed so SYTimeUtils.getTime can decide whether this row
		// needs a header. The first row passes null, and a null result means no header.
		String lastSyDate = null;
		if (position > 0)
		{
			SYMessage lastMessage = this._syMessages.get(position - 1);
			lastSyDate = lastMessage.getSydate();
		}
		String dateStr = SYTimeUtils.getTime(msg.getSydate(), lastSyDate);
		mViewHolder.messageTime.setVisibility(View.GONE); // a recycled row may still show its old header
		if (dateStr != null)
		{
			// The date must have at least 16 characters, or substring throws
			// StringIndexOutOfBoundsException.
			this._showTime = msg.getSydate().substring(0, 16);
			mViewHolder.messageTime.setVisibility(View.VISIBLE);
			mViewHolder.messageTime.setText(dateStr);
		}
		
		SYLog.i("", "source==>"+msg.getSource());
		SYLog.i("", "message type==>"+msg.getType());
		// Any other source, null included, is drawn as a message sent by the current user.
		if("receive".equals(msg.getSource()))	//接收的消息===》对方发送给自己的信息
		{
			//初始化消息布局(当前消息是接收的消息)
			initOtherLayout(mViewHolder);
			
			int  headerResId = 0;
			// Anything but "F", null included, falls back to the male default head.
			if ("F".equals(msg.getGender()))
			{
				headerResId = R.drawable.head_female;
			}
			else
			{
				headerResId = R.drawable.head_male;
			}

			// The other party's portrait is loaded only when ChatFragment._relationStatus is 1.
			// The gender default serves as the image for an empty URI or a failed load; for any
			// other status the default is shown directly.
			if (ChatFragment._relationStatus == 1)
			{
				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.showImageForEmptyUri(headerResId)
						.showImageOnFail(headerResId).build();
				SYApplication.getInstance().getImageLoader()
						.displayImage(SYApplication.getImageThumbnail(msg.getThumbnailpath()), mViewHolder.otherHeader,
								options);
			}
			else
			{
				mViewHolder.otherHeader.setImageResource(headerResId);
			}
			
			if ("text".equals(msg.getType()))	//文本消息
			{
				mViewHolder.otherMessageTextView.setVisibility(View.VISIBLE);
				
				// With no face models the raw data is set. Otherwise each segment is appended in
				// order: "image" segments are parsed as HTML whose image sources go to
				// _imageGetter, and others are appended as plain text. Appending is safe only
				// because initOtherLayout has just cleared the text.
				if (msg.getFaceModels() == null || msg.getFaceModels().size() == 0)
				{
					mViewHolder.otherMessageTextView.setText(msg.getData());
				}
				else
				{
					for (FaceUtils.FaceModel faceModel : msg.getFaceModels())
					{
						if ("image".equals(faceModel._key))
						{
							mViewHolder.otherMessageTextView.append(Html.fromHtml(faceModel._value, _imageGetter, null));
						}
						else
						{
							mViewHolder.otherMessageTextView.append(faceModel._value);
						}
					}
				}
			}
			else if ("image".equals(msg.getType())) //图片消息
			{
				mViewHolder.otherMessageImageView.setVisibility(View.VISIBLE);
				
				String url = msg.getThumbnailFileUrl();
				if (!TextUtils.isEmpty(url) && !url.startsWith("http"))
				{
					url = "file:///"+url;
				}
				SYApplication.getInstance().getImageLoader().displayImage(url, mViewHolder.otherMessageImageView);
				// The thumbnail is displayed, but the tag keeps the remote URL that onClick hands
				// to the photo view.
				mViewHolder.otherMessageImageView.setTag(msg.getRemoteUrl());
				mViewHolder.otherMessageImageView.setOnClickListener(this);
			}
			else if ("audio".equals(msg.getType())) //声音消息
			{
				mViewHolder.otherDurationView.setVisibility(View.VISIBLE);
				mViewHolder.otherDurationImageView.setOnClickListener(this);
				mViewHolder.otherDurationImageView.setTag(msg.getRemoteUrl());
				// The animation is left running only when this row shows the clip last clicked in
				// doAudio.
				if (!TextUtils.equals(msg.getRemoteUrl(), this._lastUrl))
				{
					mViewHolder.otherDurationImageView.doStop(); // a recycled icon may still animate another clip
				}
				mViewHolder.otherDurationTextView.setText(msg.getDuration() + " '");
				// The bar grows linearly with duration, and one minute spans half the screen. A
				// 30-second clip with WIDTH 1080 gets (30 / 60) * 540 = 270 pixels, and longer
				// clips go past half.
				double width = (msg.getDuration() / 60.0) * (SYApplication.WIDTH / 2.0);
				mViewHolder.otherDurationLengthView.setLayoutParams(new LinearLayout.LayoutParams(
						(int) width, 1));
			}
		}
		else	//发送的消息===》当前用户发往对方的消息
		{
			//初始化消息布局(当前消息是发送的消息)
			initMineLayout(mViewHolder);
			
			int  headerResId = 0;
			// The sent side takes gender and portrait from the signed-in user's profile, not from
			// the message.
			if ("F".equals(SYApplication.userProfile.gender))
			{
				headerResId = R.drawable.head_female;
			}
			else
			{
				headerResId = R.drawable.head_male;
			}
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showImageForEmptyUri(headerResId)
					.showImageOnFail(headerResId).build();
			SYApplication.getInstance().getImageLoader()
					.displayImage(SYApplication.getImageThumbnail(SYApplication.userProfile.portrait),
							mViewHolder.mineHeader, options);
            
			if ("text".equals(msg.getType()))	//文本消息
			{
				mViewHolder.mineMessageTextView.setVisibility(View.VISIBLE);
				
				if (msg.getFaceModels() == null || msg.getFaceModels().size() == 0)
				{
					mViewHolder.mineMessageTextView.setText(msg.getData());
				}
				else
				{
					for (FaceUtils.FaceModel faceModel : msg.getFaceModels())
					{
						if ("image".equals(faceModel._key))
						{
							mViewHolder.mineMessageTextView.append(Html.fromHtml(faceModel._value, _imageGetter, null));
						}
						else
						{
							mViewHolder.mineMessageTextView.append(faceModel._value);
						}
					}
				}
			}
			else if ("image".equals(msg.getType()))	//图片消息
			{
				mViewHolder.mineMessageImageView.setVisibility(View.VISIBLE);
				
				String url = msg.getThumbnailFileUrl();
				if (!TextUtils.isEmpty(url) && !url.startsWith("http"))
				{
					url = "file:///"+url;
				}
				SYApplication.getInstance().getImageLoader().displayImage(url, mViewHolder.mineMessageImageView);
				mViewHolder.mineMessageImageView.setTag(msg.getRemoteUrl());
				mViewHolder.mineMessageImageView.setOnClickListener(this);
			}
			else if ("audio".equals(msg.getType())) //声音
			{
				mViewHolder.mineDurationView.setVisibility(View.VISIBLE);
				mViewHolder.mineDurationImageView.setOnClickListener(this);
				mViewHolder.mineDurationImageView.setTag(msg.getRemoteUrl());
				if (!TextUtils.equals(msg.getRemoteUrl(), this._lastUrl))
				{
					mViewHolder.mineDurationImageView.doStop();
				}
				SYLog.i("", "remote audio url=> "+msg.getRemoteUrl());
				mViewHolder.mineDurationTextView.setText(msg.getDuration() + " '");
				// Sent clips scale to a third of the screen per minute, so 30 seconds with WIDTH
				// 1080 gives (30 / 60) * 360 = 180 pixels.
				double width = (msg.getDuration() / 60.0) * (SYApplication.WIDTH / 3.0);
				mViewHolder.mineDurationLengthView.setLayoutParams(new LinearLayout.LayoutParams(
						(int) width, 1));
			}else if("phone".equals(msg.getType()))  //电话
			{
				 mViewHolder.minePhoneTextView.setVisibility(View.VISIBLE);
				 mViewHolder.minePhoneTextView.setText(msg.getData());
				 // The tap reaches onClick, which forwards it to chatFragment.callPhone.
				 mViewHolder.minePhoneTextView.setOnClickListener(ChatFragmentListViewAdapter.this);
			}
		}
		
		return convertView;
	}

	/**
	 * Shows only the sent half and hides every content view in it, clearing the text, so getView
	 * can reveal just the view for the message type. A type with no branch leaves the bubble
	 * empty.
	 */
	private void initMineLayout(ViewHolder viewHolder)
	{
		viewHolder.mineLayout.setVisibility(View.VISIBLE);
		viewHolder.otherLayout.setVisibility(View.GONE);
		
		viewHolder.mineMessageTextView.setVisibility(View.GONE);
		viewHolder.mineMessageTextView.setText(null);
		viewHolder.mineMessageImageView.setVisibility(View.GONE);
		viewHolder.mineDurationView.setVisibility(View.GONE);
		viewHolder.minePhoneTextView.setVisibility(View.GONE); 
	}
	
	/**
	 * Receiving-side counterpart of initMineLayout: shows only the other half and hides and clears
	 * its content views.
	 */
	private void initOtherLayout(ViewHolder viewHolder)
	{
		viewHolder.mineLayout.setVisibility(View.GONE);
		viewHolder.otherLayout.setVisibility(View.VISIBLE);
		
		viewHolder.otherMessageTextView.setVisibility(View.GONE);
		viewHolder.otherMessageTextView.setText(null);
		viewHolder.otherMessageImageView.setVisibility(View.GONE);
		viewHolder.otherDurationView.setVisibility(View.GONE);
	}

	// 表情图片：source 为 drawable 资源 id
	private Html.ImageGetter _imageGetter = new Html.ImageGetter() {
	        
	        // The source must be a decimal resource id, or parseInt throws NumberFormatException.
	        // The bounds are set to the intrinsic size because a drawable with empty bounds draws
	        // nothing inline.
	        @Override
	        public Drawable getDrawable(String source) {
	                int id = Integer.parseInt(source);
	                Drawable d = _context.getResources().getDrawable(id);
	                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
	                return d;
	        }
	};

	@Override
	public void onClick(View view)
	{
		// A single listener serves every row, so the clicked view's id picks the action.
		switch (view.getId())
		{
			case R.id.other_message_imageView:
			case R.id.mine_message_imageView:
				String remoteUrl = (String) view.getTag();
				((BaseActivity)this._context)._syFragmentManager.showContent(PhotoViewFragment.class.getName(), remoteUrl);
				break;
			case R.id.other_dutaion_imageView:
				// findViewById on a view whose own id matches returns that view, so this is the
				// clicked icon itself.
				SYVoiceImageView syOtherIv = (SYVoiceImageView) view.findViewById(R.id.other_dutaion_imageView);
				doAudio((String) view.getTag(), syOtherIv);
				break;
			case R.id.mine_duration_imageView:
				SYVoiceImageView syMineIv = (SYVoiceImageView) view.findViewById(R.id.mine_duration_imageView);
				doAudio((String) view.getTag(), syMineIv);
				break;
				//按钮
            case R.id.mine_phone_textView:
                SYLog.i("", "onClick on chat adapter");
                chatFragment.callPhone();
                break;
			default:
				break;
		}
	}

	/**
	 * Only one clip plays at a time. _lastSyv is the icon last clicked and _lastUrl its clip.
	 * Clicking a different icon, or the same (recycled) icon showing another clip, stops the old
	 * animation and playback, then starts the new URL. Clicking the same icon and clip toggles
	 * playback.
	 */
	private void doAudio(String remoteUrl, SYVoiceImageView syIv)
	{
		// An audio row with no remote URL is ignored. AudioUtils is created lazily on the first
		// click, with this adapter receiving its callbacks.
		if (remoteUrl != null)
		{
			if (this._audioUtils == null)
			{
				this._audioUtils = new AudioUtils(this);
			}
			
			if (this._lastSyv == null)
			{
				this._audioUtils.startPlaying(remoteUrl);
			}
			else
			{
				if (syIv != this._lastSyv || !remoteUrl.equals(this._lastUrl))
				{
					this._lastSyv.doStop();
					
					this._audioUtils.stopPlaying();
					this._audioUtils.startPlaying(remoteUrl);
				}
				else
				{
					if (this._audioUtils.isPlaying())
					{
						this._audioUtils.stopPlaying();
					}
					else
					{
						this._audioUtils.startPlaying(remoteUrl);
					}
				}
			}
			
			// The icon follows isPlaying after the branch rather than the branch taken, so a start
			// that does not leave playback running leaves the icon stopped.
			if (this._audioUtils.isPlaying())
			{
				syIv.doPlay();
			}
			else
			{
				syIv.doStop();
			}

			// Recorded even after a stop, so the next click on the same icon and clip toggles
			// playback instead of restarting.
			this._lastSyv = syIv;
			this._lastUrl = remoteUrl;
		}
	}

	@Override
	public void onTimeOut()
	{

	}

	@Override
	public void onAmplitude(int volume)
	{

	}

	/**
	 * When a clip finishes on its own, the icon of the last click stops animating.
	 */
	@Override
	public void onPlayCompletion(MediaPlayer mp)
	{
		this._lastSyv.doStop();
	}

	/**
	 * The cached child views of one row, stored as the row's tag. Each row inflates both halves,
	 * so both sets of fields are filled.
	 */
	class ViewHolder
	{
		// 显示消息日期和时间。
		public TextView messageTime;
		// 自己的消息布局
		public View mineLayout;
		public CircleImageView mineHeader;
		public TextView mineMessageTextView;
		public ImageView mineMessageImageView;
		public View mineDurationView;
		public SYVoiceImageView mineDurationImageView;
		public TextView mineDurationTextView;
		public View mineDurationLengthView;
		public  TextView minePhoneTextView;
		//对方的消息布局
		public View otherLayout;
		public CircleImageView otherHeader;
		public TextView otherMessageTextView;
		public ImageView otherMessageImageView;
		public View otherDurationView;
		public SYVoiceImageView otherDurationImageView;
		public TextView otherDurationTextView;
		public View otherDurationLengthView;
	}
}
