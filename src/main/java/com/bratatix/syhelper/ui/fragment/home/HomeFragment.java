/*
 * Home screen that pages through help requests fetched from "/requests/index" in pages of 30.
 * Skipping moves to the next request. Answering posts to "/responses/add" and opens
 * VoiceCallActivity. mPage and mDate form the fetch cursor: doRequest increments mPage before
 * sending and rolls it back on failure, on error or on an empty result, and a non-empty result
 * moves mDate to the date of the last request received. Reaching the end of the loaded list
 * through skip or answer requests the next page. On resume the fragment stores itself in static
 * fields of RemindUtils and SidebarOperation.
 */
package com.bratatix.syhelper.ui.fragment.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.controller.Command;
import com.bratatix.syhelper.controller.RspAbstract;
import com.bratatix.syhelper.controller.SYApplication;
import com.bratatix.syhelper.model.RequestModel;
import com.bratatix.syhelper.ui.MainActivity;
import com.bratatix.syhelper.ui.base.BaseFragment;
import com.bratatix.syhelper.ui.fragment.message.MessageFragment;
import com.bratatix.syhelper.ui.widget.SlideToUnlock;
import com.bratatix.syhelper.utils.RemindUtils;
import com.bratatix.syhelper.utils.SYLog;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class HomeFragment extends BaseFragment implements View.OnClickListener,SlideToUnlock.OnUnlockListener{
	
	/** 下一个请求 */
	private View nextView;
	/** 点击回复 */
	private View helpView;
	/** ViewPager 用来控制和显示请求 */
	private ViewPager mViewPager;
	/** 请求内容为空时显示的内容 */
	private View contentNull;
	/** 请求列表的适配器*/
	private HomeAdapter mHomeAdapter;
	/**新消息和好友申请的提示图标*/
	private View messageComingIcon,friendApplyIcon;


	/**上次请求时间*/
	private long mDate = 0;
	/**当前请求页数*/
	private int mPage = 0;


	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.home_fragment, null);
		messageComingIcon = view.findViewById(R.id.home_fragment_message_coming);
		friendApplyIcon = view.findViewById(R.id.home_fragment_friend_apply);
		view.findViewById(R.id.home_fragment_personalInfoIv).setOnClickListener(this);
		view.findViewById(R.id.home_fragment_messageIv).setOnClickListener(this);
		nextView = view.findViewById(R.id.home_fragment_skinBtn);
		nextView.setOnClickListener(this);
		helpView = view.findViewById(R.id.home_fragment_helpBtn);
		helpView.setOnClickListener(this);
		contentNull = view.findViewById(R.id.home_fragment_noContentLayout);
		mViewPager = (ViewPager) view.findViewById(R.id.home_fragment_viewPager);
		// The adapter's constructor takes over this pager's page change listener.
		mHomeAdapter = new HomeAdapter(_baseActivity, mViewPager, this);
		mViewPager.setAdapter(mHomeAdapter);


		SlideToUnlock publishRequestView = (SlideToUnlock)view.findViewById(R.id.home_fragment_slidetounlock);
		//滑动求助的控件
		publishRequestView.setOnUnlockListener(this);
		// The first page is fetched as soon as the view is built, with isWaiting passed as true.
		doRequest(true);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		SYLog.i(getClass().getSimpleName(), "home fragment on resume");
		// These static references are overwritten on each resume, so they point to the most
		// recently resumed HomeFragment.
		RemindUtils.mHomeFragment = this;
		MainActivity activity = (MainActivity)_baseActivity;
		SidebarOperation sidebarOperation = MainActivity.sidebarOperation;
		SidebarOperation.mHomeFragment = this;
	}

	/**
	 * 显示消息提示图标
	 * @param show
	 */
	public void showMessageComeIcon(boolean show){
		if(show){
			messageComingIcon.setVisibility(View.VISIBLE);
		}else{
			messageComingIcon.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 显示好友申请提示图标
	 * @param show
	 */
	public void showFriendApplyIcon(boolean show){
		if(show){
			friendApplyIcon.setVisibility(View.VISIBLE);
		}else{
			friendApplyIcon.setVisibility(View.GONE);
		}
	}

	/**
	 * 销毁时停止动画
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only the primary page's animation is stopped.
		mHomeAdapter.stopAnim();

	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.home_fragment_personalInfoIv:
			// With no drawer nothing happens, and the friend apply icon stays visible.
			if (_baseActivity.mDrawer != null) {
				_baseActivity.mDrawer.openMenu();
				showFriendApplyIcon(false);
			}
			break;
		case R.id.home_fragment_messageIv:
			_baseActivity._syFragmentManager.showContent(MessageFragment.class.getName(),null);
			showMessageComeIcon(false);
			break;
		case R.id.home_fragment_skinBtn:
			nextHelper();
			break;
		case R.id.home_fragment_helpBtn:
			try{
				int currentPosition = mViewPager.getCurrentItem();
				// Pager positions map one to one onto mHelperList; an empty list or an
				// out-of-range index throws and is caught below.
				RequestModel requestModel = mHomeAdapter.mHelperList.get(currentPosition);
				SYLog.i("","model=>"+requestModel.nick+", position=>"+currentPosition);
				if(requestModel!=null){
					helpRequest(requestModel);
				}
			}catch (Exception e){
				e.printStackTrace();
			}

			break;
		default:
			break;
		}
	}
	
	/**
	 * 下一个助手
	 */
	private void nextHelper() {
		int count = mHomeAdapter.getCount();
		// Example: with 30 loaded and item 29 shown, nextIndex 30 equals count, so audio is reset
		// and the next page is appended while the pager stays on 29 until the next skip.
		int nextIndex = mViewPager.getCurrentItem() + 1;
		if (nextIndex < count) {
			mViewPager.setCurrentItem(nextIndex, true);
		} else {
			// 销毁正在播放的声音
			mHomeAdapter.destroyVoicePlay();
			doRequest(true);
		}
	}
	
	/**
	 * 帮助请求
	 */
	private void helpRequest(final RequestModel requestModel) {
		int requestId = requestModel.idRequest;
		if(TextUtils.isEmpty(requestId+"")){
			return;
		}
		HashMap<String,Object> hashMap = new HashMap<>();
		hashMap.put("idUser", SYApplication.userProfile.idUser);
		hashMap.put("idRequest", requestId);
		_baseActivity._syFragmentManager.doRequest(true, "/responses/add", SYApplication.POST,hashMap,null,new RspAbstract(){
			@Override
			public void doSuccess(Command cmd, JSONObject rspObject) {
				super.doSuccess(cmd, rspObject);
				Intent intent = new Intent(getActivity(),VoiceCallActivity.class);
				intent.putExtra("user_id",""+requestModel.idUser);
				intent.putExtra("open_id",requestModel.openId);
				intent.putExtra("user_image",requestModel.portrait);
				intent.putExtra("user_name",requestModel.nick);
				intent.putExtra("user_sex",requestModel.gender);
				intent.putExtra("request_id",""+requestModel.idRequest);
				startActivity(intent);

				// After a successful reply the pager advances as in nextHelper, but the next page
				// is fetched with isWaiting false.
				int currentPosition = mViewPager.getCurrentItem();
				int count = mHomeAdapter.getCount();
				int nextIndex = currentPosition + 1;
				if (nextIndex < count) {
					mViewPager.setCurrentItem(nextIndex, true);
				} else {
					// 销毁正在播放的声音
					mHomeAdapter.destroyVoicePlay();
					doRequest(false);

				}
			}

			@Override
			public void doError(Command cmd, JSONObject resObject) {
				super.doError(cmd, resObject);
				// On an error or failure the current request is simply skipped.
				nextHelper();
			}

			@Override
			public void doFailure(Command cmd) {
				super.doFailure(cmd);
				nextHelper();
			}
		});
	}
	
	@Override
	public void onUnlock() {
		_baseActivity._syFragmentManager.showContent(PublishHelpRecordFragment.class.getName(),null);
	}

	@Override
	public void onFragmentResult(int requestCode, Object resultData) {
		super.onFragmentResult(requestCode, resultData);
		// Only the LOGINED request code triggers a fetch.
		if(requestCode == SYApplication.LOGINED ){
			doRequest(false);
		}
	}

	public void doRequest(boolean isWaiting) {


		// mPage is incremented before sending, and the handlers below decrement it when nothing is
		// gained, so the same page is asked for again. Example: mPage 2 sends page 3, and an empty
		// reply sets it back to 2.
		mPage++;
		HashMap<String,Object> map = new HashMap<>();
		map.put("page", mPage);
		map.put("rows", 30);
		map.put("sort", "date");
		map.put("order", "desc");
		map.put("idUser", SYApplication.getSYUserId());
		// mDate is 0 on the first request and afterwards holds the date of the last item from the
		// previous batch.
		map.put("date", mDate);
		_baseActivity._syFragmentManager.doRequest(isWaiting, "/requests/index", SYApplication.POST, map, null, new RspAbstract() {
			@Override
			public void doSuccess(Command cmd, JSONObject rspObject) {
				Gson gson = new Gson();
				RequestModel requestModel = gson.fromJson(rspObject.toString(), RequestModel.class);
				if (requestModel != null && requestModel.result.size() > 0) {
					List<RequestModel> requestModels = requestModel.result;
					// New requests are appended rather than replacing the list, so positions of
					// existing pages stay valid.
					mHomeAdapter.mHelperList.addAll(requestModels);
					mDate = requestModels.get(requestModels.size() - 1).date;
					mHomeAdapter.notifyDataSetChanged();
					contentNull.setVisibility(View.GONE);
					setButtonEnabled(true);
				} else //如果返回空列表
				{
					// An empty reply keeps the loaded list, but shows the empty layout and
					// disables both buttons and the current page's voice.
					mPage = mPage - 1;
					contentNull.setVisibility(View.VISIBLE);
					setButtonEnabled(false);
				}
			}

			@Override
			public void doFailure(Command cmd) {
				super.doFailure(cmd);
				mPage = mPage - 1;
			}

			@Override
			public void doError(Command cmd, JSONObject resObject) {
				super.doError(cmd, resObject);
				mPage = mPage - 1;
			}
		});
	}
		
	private void setButtonEnabled(boolean enabled) {
		nextView.setEnabled(enabled);
		helpView.setEnabled(enabled);
		// Voice is switched on or off for the primary page only.
		mHomeAdapter.setVoiceEnable(enabled);
	}

}
