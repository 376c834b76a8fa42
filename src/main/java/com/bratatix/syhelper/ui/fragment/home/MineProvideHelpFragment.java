/*
 * Shows the current user's paged list of help responses, loaded from "/responses/find", and lets
 * the user delete chosen rows or send friend requests. The first page is fetched only once the
 * fragment's entry animation ends. Pull-to-refresh resets to page 1 and clears the list, while
 * load-more appends the next page; the shared state and pageIndex fields tell the response
 * callbacks which of the two they finish. The title-bar menu dialog turns on an edit mode in which
 * each row shows a selector, and the bottom bar then deletes the selected rows on the server and
 * locally. The inner adapter binds rows from helperList and plays one row's voice clip at a time.
 */
package com.bratatix.syhelper.ui.fragment.home;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.controller.Command;
import com.bratatix.syhelper.controller.RspAbstract;
import com.bratatix.syhelper.controller.SYApplication;
import com.bratatix.syhelper.model.Helper;
import com.bratatix.syhelper.ui.base.BaseFragment;
import com.bratatix.syhelper.ui.widget.SYListView;
import com.bratatix.syhelper.utils.AudioUtils;
import com.bratatix.syhelper.utils.SYLog;
import com.bratatix.syhelper.utils.SYTimeUtils;
import com.bratatix.syhelper.utils.SYUIUtils;
import com.google.gson.Gson;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MineProvideHelpFragment extends BaseFragment implements
		View.OnClickListener, SYListView.OnRefreshListener, SYListView.OnLoadListener {

	/**
	 * Bottom bar with the cancel and delete buttons; it is visible only while edit mode is on.
	 */
	private View bottomView;
	private View cancelView;
	private View deleteView;
	private Helper currentHelper;
	private MineProvideHelperAdapter adapter;
	private SYListView syListView;
	/**
	 * 1-based page number sent to the server. onLoad raises it before a request, and every empty
	 * or failed reply lowers it again, never below 1.
	 */
	private int pageIndex = 1;
	private int pageRow = 12;
	/**
	 * Read by the response callbacks to decide whether to clear the list and which list completion
	 * call to make.
	 */
	private int state = 0;// 0-刷新，1-加载
	/**
	 * Backing data for the adapter; each Helper also carries the row's UI flags isShow, selected
	 * and isCurrent.
	 */
	private List<Helper> helperList = new ArrayList<Helper>();
	/**
	 * True while row selectors are shown; rows arriving from later pages inherit it.
	 */
	private boolean isEditModel = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.mine_provide_help_fragment, null);
		bottomView = view.findViewById(R.id.mine_provide_help_bottom);
		cancelView = view.findViewById(R.id.mine_provide_help_cancel);
		cancelView.setOnClickListener(this);
		deleteView = view.findViewById(R.id.mine_provide_help_delete);
		deleteView.setOnClickListener(this);
		syListView = (SYListView) view
				.findViewById(R.id.mine_provide_help_listView);
		adapter = new MineProvideHelperAdapter();
		syListView.setAdapter(adapter);
		syListView.setOnRefreshListener(this);
		syListView.setOnLoadListener(this);
		return view;
	}

	@Override
	protected void onAnimationEnd() {
		super.onAnimationEnd();
		// First load: page 1 as a refresh (state 0), without the waiting flag.
		getHelpList(false);
	}

	@Override
	public void initTitleBar() {
		super.initTitleBar();
		setTitle("提供的帮助");
		setRightIcon(R.drawable.more_icon);
	}

	@Override
	public void doClickRightBtn(View v) {
		super.doClickRightBtn(v);
		// The menu dialog is anchored to the top-right corner, moved in by padding_small and down
		// by the title bar height plus 10 pixels so it opens below the title bar.
		DeleteHelperDialog selectDialog = new DeleteHelperDialog(_baseActivity,
				R.style.sydialog);
		Window win = selectDialog.getWindow();
		WindowManager.LayoutParams params = win.getAttributes();
		win.setGravity(Gravity.TOP | Gravity.RIGHT);
		params.x = (int) _baseActivity.getResources().getDimension(
				R.dimen.padding_small);
		params.y = (int) _baseActivity.getResources().getDimension(
				R.dimen.top_height) + 10;
		win.setAttributes(params);
		selectDialog.setCanceledOnTouchOutside(true);
		selectDialog.show();
	}

	@Override
	public void onFragmentResult(int resultCode, Object data) {
		super.onFragmentResult(resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mine_provide_help_cancel:
			// editModelSwitch leaves edit mode and hides the bar; the bar is hidden here first as
			// well.
			bottomView.setVisibility(View.GONE);
			editModelSwitch();
			break;
		case R.id.mine_provide_help_delete:
			deleteHelp();
			break;
		default:
			break;
		}
	}

	/**
	 * Sends a friend request from the current user to idUserFriend with status 2 and reports the
	 * outcome by toast: resultCode 0 means sent, and anything else asks to resend. A response
	 * without resultCode only logs the JSON error.
	 */
	private void addFriend(int idUserFriend) {
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("idUser", SYApplication.userProfile.idUser);
		hashMap.put("idUserFriend", idUserFriend);
		hashMap.put("status", 2);
		_baseActivity._syFragmentManager.doRequest(true, "/friends/add",
				SYApplication.POST, hashMap, null, new RspAbstract() {
					@Override
					public void doSuccess(Command cmd, JSONObject rspObject) {
						super.doSuccess(cmd, rspObject);
						try {
							int resultCode = rspObject.getInt("resultCode");
							if (resultCode == 0) {
								SYUIUtils.showToast(getActivity(),
										"加好友请求已经发送, 等待对方确认");
							} else {
								SYUIUtils.showToast(getActivity(),
										"加好友请求发送失败, 请重新发送");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Joins the idRequest of every selected row into one string, each followed by a comma; for
	 * example, selected ids 5 and 9 give "5,9,". With nothing selected the string stays empty and
	 * only a prompt toast is shown.
	 */
	private void deleteHelp() {
		String idRequests = "";
		for (int i = 0; i < helperList.size(); i++) {
			if (helperList.get(i).selected) {
				idRequests += helperList.get(i).idRequest + ",";
			}
		}

		if (TextUtils.isEmpty(idRequests)) {
			SYUIUtils.showToast(getActivity(), "请选择");
		} else {
			HashMap<String, Object> hashMap = new HashMap<String, Object>();
			hashMap.put("idRequests", idRequests);

			// Only doSuccess is overridden, so rows are removed and edit mode is left only after
			// the server confirms the delete.
			_baseActivity._syFragmentManager.doRequest(true, "/responses/delete",
					SYApplication.DELETE, hashMap, null, new RspAbstract() {
						@Override
						public void doSuccess(Command cmd, JSONObject rspObject) {
							super.doSuccess(cmd, rspObject);
							try {
								deleteLocalData();
								bottomView.setVisibility(View.GONE);
								editModelSwitch();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
		}
	}

	private void deleteLocalData() {
		// Selected rows are gathered first and removed in one removeAll, so the list is not
		// changed while it is being indexed.
		List<Helper> deleteList = new ArrayList<Helper>();
		if (!helperList.isEmpty()) {
			for (int i = 0; i < helperList.size(); i++) {
				if (helperList.get(i).selected) {
					deleteList.add(helperList.get(i));
				}
			}
			helperList.removeAll(deleteList);
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Requests page pageIndex of pageRow rows, newest date first, for the current user, and passes
	 * isWaiting straight to doRequest. Callers must set state and pageIndex before calling.
	 */
	private void getHelpList(boolean isWaiting) {
		HashMap<String, Object> reqMap = new HashMap<String, Object>();
		reqMap.put("page", pageIndex);
		reqMap.put("rows", pageRow);
		reqMap.put("sort", "date");
		reqMap.put("order", "DESC");
		reqMap.put("idUser", SYApplication.userProfile.idUser);
		_baseActivity._syFragmentManager.doRequest(isWaiting, "/responses/find",
				SYApplication.POST, reqMap, null,
				new RspAbstract() {
					@Override
					public void doSuccess(Command cmd, JSONObject rspObject) {
						// On a refresh the old rows are dropped before parsing, so if parsing then
						// fails the list is left empty.
						if (state == 0)
							helperList.clear();
						try {
							// The whole response is parsed as a Helper, and only its result list
							// is used.
							List<Helper> resultList = new Gson().fromJson(
									rspObject.toString(), Helper.class).result;
							if (resultList != null && resultList.size() > 0) {
								// In edit mode, newly loaded rows get their selector shown so they
								// match the rows already on screen.
								if (isEditModel) {
									for (Helper helper : resultList) {
										helper.isShow = true;
									}
								}
								helperList.addAll(resultList);
							} else {
								// nothing came back, stay on the previous page
								pageIndex = (pageIndex - 1 > 0) ? pageIndex - 1
										: pageIndex;
							}

							if (state == 0) {
								syListView.onRefreshComplete();
							} else {
								syListView.onLoadComplete();
							}
							// A null result counts as 0 rows here.
							syListView.setResultSize(resultList == null ? 0 : resultList.size());
							adapter.notifyDataSetChanged();
							
						} catch (Exception e) {
							e.printStackTrace();
							// A parse failure rolls the page back the same way as an empty page,
							// and ends the refresh or load on the list as it now stands.
							pageIndex = (pageIndex - 1 > 0) ? pageIndex - 1
									: pageIndex;
							if (state == 0) {
								syListView.onRefreshComplete();
							} else {
								syListView.onLoadComplete();
							}
							adapter.notifyDataSetChanged();
						}
					}

					@Override
					public void doError(Command cmd, JSONObject resObject) {
						super.doError(cmd, resObject);
						// A server error also rolls the page back, so the next load repeats the
						// same page, and ends the refresh or load.
						pageIndex = (pageIndex - 1 > 0) ? pageIndex - 1
								: pageIndex;
						if (state == 0) {
							syListView.onRefreshComplete();
						} else {
							syListView.onLoadComplete();
						}
					}

					@Override
					public void doFailure(Command cmd) {
						super.doFailure(cmd);
						pageIndex = (pageIndex - 1 > 0) ? pageIndex - 1
								: pageIndex;
						if (state == 0) {
							syListView.onRefreshComplete();
						} else {
							syListView.onLoadComplete();
						}
					}
				});
	}
	@Override
	public void onRefresh() {
		// Refresh restarts at page 1 with state 0, so the success callback replaces the list
		// instead of appending.
		state = 0;
		pageIndex = 1;
		getHelpList(false);
	}
	@Override
	public void onLoad() {
		// Load-more moves to the next page before the request. For example, at page 2 onLoad asks
		// for page 3; an empty or failed reply returns pageIndex to 2, so the same page is asked
		// for again next time.
		state = 1;
		pageIndex++;
		getHelpList(false);
	}
	
	/**
	 * Top-right menu with a single delete entry that switches edit mode on. The dialog closes
	 * after any click, including when there is nothing to delete.
	 */
	class DeleteHelperDialog extends Dialog implements View.OnClickListener {

		public DeleteHelperDialog(Context context, int theme) {
			super(context, theme);
			setContentView(R.layout.dialog_mine_provide_help_menu);
			findViewById(R.id.delete).setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.delete:
				if (helperList.size() < 1) {
					SYUIUtils.showTaostForError(getActivity(), "暂无信息可删除");
				} else {
					editModelSwitch();
				}
				break;
			default:
				break;
			}
			cancel();
		}

	}

	/**
	 * Enters edit mode only with rows to select; leaves it even when the list is empty (after
	 * every row was deleted).
	 */
	public void editModelSwitch() {
		// This toggles the mode. Leaving edit mode also clears every row's selection, so a later
		// entry starts with nothing selected.
		if (adapter == null || (helperList.isEmpty() && !isEditModel)) {
			return;
		}
		if (isEditModel) {
			for (int i = 0; i < helperList.size(); i++) {
				helperList.get(i).isShow = false;
				helperList.get(i).selected = false;
			}
			bottomView.setVisibility(View.GONE);
			isEditModel = false;
		} else {
			for (int i = 0; i < helperList.size(); i++) {
				helperList.get(i).isShow = true;
			}
			bottomView.setVisibility(View.VISIBLE);
			isEditModel = true;
		}
		// The list is notified so every row shows or hides its selector from the new isShow value.
		adapter.notifyDataSetInvalidated();
	}

	/**
	 * Adapter over helperList. It also owns the voice player and tracks which helper and which
	 * image view are playing, so only one clip animates at a time.
	 */
	class MineProvideHelperAdapter extends BaseAdapter implements
			View.OnClickListener {
		AnimationDrawable rocketAnimation;
		Helper currentHelper;
		ImageView currentImageView;
		/**
		 * When a clip finishes on its own, the playing row's animation is stopped and its
		 * isCurrent flag is cleared, so a later rebind shows the still icon.
		 */
		AudioUtils audioUtils = new AudioUtils(new AudioUtils.OnAudioUtisListener() {
			@Override
			public void onTimeOut() {
			}

			@Override
			public void onPlayCompletion(MediaPlayer mp) {
				stopVoiceAnimation(currentImageView);
				if (currentHelper != null) {
					currentHelper.isCurrent = false;
				}
			}

			@Override
			public void onAmplitude(int amplitude) {

			}
		});

		/**
		 * Cached child views of a row, stored as the row view's tag so recycled rows skip
		 * findViewById.
		 */
		class ViewHolder {
			public TextView date, endAddress, voice;
			public View voiceView;
			public TextView length;
			public ImageView voiceImageView;
			public View rewardView;
			public TextView reward;
			public CircleImageView avatar;
			public TextView nick;
			public TextView loveCount;
			public View addView;
			private View friendRel;
			public View select;
		}

		/**
		 * Starts voice_anim_drawable as the view's background animation. Only the latest animation
		 * is kept in rocketAnimation, and that is the one stopVoiceAnimation stops.
		 */
		private void startVoiceAnimation(ImageView view) {
			view.setBackgroundResource(R.drawable.voice_anim_drawable);
			rocketAnimation = (AnimationDrawable) view.getBackground();
			rocketAnimation.start();
		}

		private void stopVoiceAnimation(ImageView view) {
			if (rocketAnimation != null) {
				rocketAnimation.stop();
			}
			// The still icon replaces the animation whether or not one was running.
			view.setBackgroundResource(R.drawable.home_voice_licon6);
		}

		public MineProvideHelperAdapter() {
		}

		@Override
		public int getCount() {
			return helperList.size();
		}

		@Override
		public Object getItem(int position) {
			return helperList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are simply positions.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Listeners for the add button and the selector are set once per inflated row; the row
			// they act on comes from tags that are reset on every bind.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.mine_provide_help_item, null);
				convertView.setTag(holder);
				holder.date = (TextView) convertView
						.findViewById(R.id.mine_provide_help_item_date);
				holder.endAddress = (TextView) convertView
						.findViewById(R.id.mine_provide_help_item_end);
				holder.voice = (TextView) convertView
						.findViewById(R.id.mine_provide_help_item_voice);
				holder.voiceView = convertView
						.findViewById(R.id.mine_provide_help_item_voice_view);
				holder.length = (TextView) convertView
						.findViewById(R.id.mine_provide_help_item_lenght);
				holder.voiceImageView = (ImageView) convertView
						.findViewById(R.id.mine_provide_help_item_voiceImageView);
				holder.rewardView = convertView
						.findViewById(R.id.mine_provide_help_item_rewardView);
				holder.reward = (TextView) convertView
						.findViewById(R.id.mine_provide_help_item_reward);
				holder.avatar = (CircleImageView) convertView
						.findViewById(R.id.mine_provide_help_item_avatar);
				holder.nick = (TextView) convertView
						.findViewById(R.id.mine_provide_help_item_name);
				holder.loveCount = (TextView) convertView
						.findViewById(R.id.mine_provide_help_item_loveCount);
				holder.addView = convertView
						.findViewById(R.id.mine_provide_help_item_add);
				holder.addView.setOnClickListener(this);
				holder.friendRel = convertView
						.findViewById(R.id.mine_provide_help_item_friend);
				holder.select = convertView
						.findViewById(R.id.mine_provide_help_item_select);
				holder.select.setOnClickListener(this);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final Helper helper = helperList.get(position);
			// the portrait is only loaded for relations 1 and 3, others get a default head

			if (helper.friendRel == 1 || helper.friendRel == 3) {
				SYApplication.getInstance()
						.getImageLoader()
						.displayImage(
								SYApplication.getImageThumbnail(helper.portrait),
								holder.avatar);
			} else {
				// Any gender other than "M", including null, gets the female head.
				if ("M".equals(helper.gender)) {
					holder.avatar.setImageResource(R.drawable.head_male);
				} else {
					holder.avatar.setImageResource(R.drawable.head_female);
				}
			}
			// The timestamp is turned into a string and formatted as month-day hour:minute.
			holder.date.setText(SYTimeUtils.timeStamp2Date(helper.date + "",
					"MM-dd HH:mm"));
			holder.endAddress.setText(helper.endAddress + "");
			holder.voice.setText(helper.voiceTime + "'' ");
			holder.voiceView.setTag(helper);
			holder.voiceView.setTag(R.id.voice_image, holder.voiceImageView);

			if (TextUtils.isEmpty(helper.reward)) {
				holder.rewardView.setVisibility(View.GONE);
			} else {
				holder.rewardView.setVisibility(View.VISIBLE);
				holder.reward.setText(helper.reward);
			}

			SYLog.i("", "position=> " + position + ", is current=> " + helper.isCurrent);
			// Recycled rows are redrawn from isCurrent, so the playing row keeps animating after
			// scrolling and other rows show the still icon.
			if (!helper.isCurrent) {
				holder.voiceImageView
						.setBackgroundResource(R.drawable.home_voice_licon6);
			} else {
				startVoiceAnimation(holder.voiceImageView);
			}

			final ViewHolder holder1 = holder;
			// Tapping another row's voice first stops the previous clip and its animation. Then,
			// if audio still reports playing (a second tap on the same row), the tap stops this
			// row; otherwise it starts this row's clip and animation.
			holder.voiceView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (currentHelper != null && currentHelper != helper) {
						currentHelper.isCurrent = false;
						audioUtils.stopPlaying();
						stopVoiceAnimation(currentImageView);
					}

					helper.isCurrent = true;
					currentHelper = helper;
					currentImageView = holder1.voiceImageView;
					if (audioUtils.isPlaying()) {
						audioUtils.stopPlaying();
						stopVoiceAnimation(holder1.voiceImageView);
						helper.isCurrent = false;
					} else {
						startVoiceAnimation(holder1.voiceImageView);
						audioUtils.startPlaying(SYApplication
								.getAudioPath(helper.voicePath));
					}
				}
			});

			// A distance of 0 shows no text instead of "0米".
			if (helper.distance != 0)
				holder.length.setText((helper.distance) + "米");
			else
				holder.length.setText("");
			holder.nick.setText(helper.nick);
			holder.loveCount.setText("爱心指数: " + helper.loveCount);

			// Uses the same relation values 1 and 3 as the portrait: friends show the friend
			// marker, and others show the add button, whose tag is set only while it is visible.
			if (helper.friendRel == 3 || helper.friendRel == 1) {
				holder.addView.setVisibility(View.GONE);
				holder.friendRel.setVisibility(View.VISIBLE);
			} else {
				holder.addView.setVisibility(View.VISIBLE);
				holder.addView.setTag(helper);
				holder.friendRel.setVisibility(View.GONE);
			}
			
			if (helper.isShow) {
				holder.select.setVisibility(View.VISIBLE);
			} else {
				holder.select.setVisibility(View.GONE);
			}
			
			// The selector's look is restored from selected on every bind, because a recycled row
			// view keeps the previous row's background.
			if (helper.selected) {
				holder.select.setBackgroundResource(R.drawable.delete_btn_selected);
			} else {
				holder.select.setBackgroundResource(R.drawable.delete_btn_unselected);
			}
			// The tag is refreshed on every bind, so a click on a recycled view toggles the helper
			// now shown.
			holder.select.setTag(helper);
			
			return convertView;
		}
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.mine_provide_help_item_select:
				Helper helper = (Helper) v.getTag();
				// Selection is toggled on the Helper and on the clicked view's background
				// directly, with no adapter notify; deleteHelp later reads these flags.
				if (helper.selected) {
					v.setBackgroundResource(R.drawable.delete_btn_unselected);
					helper.selected = false;
				} else {
					v.setBackgroundResource(R.drawable.delete_btn_selected);
					helper.selected = true;
				}

				for (Helper h : helperList) {
					if (h.selected) {
						SYLog.i("", "h isDelete = >true");
					}
				}

				break;
			case R.id.mine_provide_help_item_add:
				helper = (Helper) v.getTag();
				if (helper != null) {
					// Sends the friend request to the row's requestIdUser.
					addFriend(helper.requestIdUser);
				}
				break;
			case R.id.mine_provide_help_item_voice_view:
				String remote_voice_url = SYApplication.getAudioPath((String) v.getTag());
				ImageView imageView = (ImageView) v.getTag(R.id.voice_image);
				SYLog.i("", "remote_voice_url==>" + remote_voice_url);
				if (audioUtils == null) {
					audioUtils = new AudioUtils();
				}
				if (audioUtils.isPlaying()) {
					audioUtils.stopPlaying(imageView);
				} else {
					audioUtils.startPlaying(remote_voice_url, imageView);
				}
				break;
			default:
				break;
			}
		}
	}

}
