/*
 * Pages through the help requests in a ViewPager, building one SYHelperView per page. HomeFragment
 * fills mHelperList and calls notifyDataSetChanged. setPrimaryItem shifts the current page into
 * mLastHelperView. Selecting a page resets the previous one, and finishing audio playback resets
 * the current one. All pages share one AudioUtils, and getItemPosition returns each view's stored
 * position tag, so existing pages keep their places after a refresh.
 */
package com.bratatix.syhelper.ui.fragment.home;

import android.content.Context;
import android.media.MediaPlayer;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.model.RequestModel;
import com.bratatix.syhelper.ui.widget.SYHelperView;
import com.bratatix.syhelper.utils.AudioUtils;
import com.bratatix.syhelper.utils.SYLog;

import java.util.ArrayList;

/**
 * 请求列表适配器
 */
public class HomeAdapter extends PagerAdapter {

	private Context mContext;
	ViewPager mViewPager;
	
	/**
	 * 请求列表
	 */
	public ArrayList<RequestModel> mHelperList = new ArrayList<RequestModel>();
	
	private SYHelperView mCurrentHelperView;
	private SYHelperView mLastHelperView;
	
	// 与之绑定的HomeFragment
	private HomeFragment mHomeFragment;
	
	// 播放声音的控件
	private AudioUtils mAudioUtils;
	
	private String tag = "HomeAdapter";

	public HomeAdapter(Context context, ViewPager vp, HomeFragment homeFragment) {
		super();
		this.mContext = context;
		this.mViewPager = vp;
		// setOnPageChangeListener holds a single listener, so the adapter takes over the pager's
		// page events.
		mViewPager.setOnPageChangeListener(onPageChangeListener);
		this.mHomeFragment = homeFragment;
		// This one AudioUtils is handed to every page in instantiateItem, and its completion
		// callback goes to onAudioUtisListener.
		mAudioUtils = new AudioUtils(onAudioUtisListener);
	}
	
	/**
	 * Field initializers run after super() and before the rest of the constructor body, so this
	 * listener, like onAudioUtisListener, is already set when the constructor passes it on.
	 */
	ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
		/**
		 * 页面滚动过程中不断被调用。
		 */
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}

		/**
		 * 页面跳转完后调用，
		 * position是当前选中的页面。
		 */
		@Override
		public void onPageSelected(int position) {
			SYLog.i("","position =>" + position);
			// Resets the view that was primary before the latest setPrimaryItem call.
			mLastHelperView.reset();
		}

		/**
		 * 页面滚动状态改变时调用。
		 */
		@Override
		public void onPageScrollStateChanged(int state) {
			
		}
	};
	
	AudioUtils.OnAudioUtisListener onAudioUtisListener = new AudioUtils.OnAudioUtisListener() {

		@Override
		public void onTimeOut() {

		}

		@Override
		public void onPlayCompletion(MediaPlayer mp) {
			// Resets whichever page is primary when playback ends.
			mCurrentHelperView.reset();
		}

		@Override
		public void onAmplitude(int amplitude) {
			
		}
	};

	@Override
	public int getCount() {
		return mHelperList.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		SYLog.v(tag, "instantiateItem position => " + position);
		SYLog.v(tag, "--------------- instantiateItem list size => " + mHelperList.size());
		SYHelperView helperView = new SYHelperView(mContext);
		// getItemPosition reads this tag back as the page's position.
		helperView.setTag(position);
		// Content, audio and animation are set only for a non-empty list; startAnim animates
		// mCurrentHelperView, the primary page, not the view being built.
		if (mHelperList.size() > 0) {
			helperView.showContent(mHelperList.get(position));
			helperView.setAudioUtils(mAudioUtils);
            startAnim();
		}
		// 7张连续的背景图轮换
		helperView.findViewById(R.id.home_fragment_contentLayout).setBackgroundResource(
				position % 7 + R.drawable.home_bg1);
		
		container.addView(helperView);
		return helperView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The instanceof test already excludes null.
		if(object != null && object instanceof View){
			container.removeView((View)object);
		}
	}
	
	@Override
	public int getItemPosition(Object object) {
		int result;
		if(object instanceof View){
			result = (Integer)((View)object).getTag();
			SYLog.i(tag, "getItemPosition=>"+result);
		}else {
			result = super.getItemPosition(object);
		}
		
		return result;
	}

	/**
	 * view == object的时候,表示一个Item对象
	 */
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	
	@Override
	 public void setPrimaryItem(ViewGroup container, int position, Object object) {
		// ViewPager calls this on each layout pass, possibly with the same object, so the last and
		// current pages can be the same view.
		mLastHelperView = mCurrentHelperView;// 当前页变成上页
		mCurrentHelperView = (SYHelperView) object;// 当前页变成从 object 取出
	 }
	 
	 private void startAnim(){
		 if(mCurrentHelperView != null){
			 mCurrentHelperView.doAnim();
		 }
	 }
	 
	 public void stopAnim(){
		 if(mCurrentHelperView != null){
			 mCurrentHelperView.stopAnim();
		 }
	 }
	 
	 /**
	  * 设置播放声音的开关
	  * @param voiceEnable
	  */
	public void setVoiceEnable(boolean voiceEnable) {
		if(mCurrentHelperView != null){
			mCurrentHelperView.setVoiceEnable(voiceEnable);
		}
	}
	
	/**
	* 销毁播放声音
	*/
	public void destroyVoicePlay() {
			// Only the primary page is reset; mLastHelperView is left as it is.
			if (mCurrentHelperView != null) {
				mCurrentHelperView.reset();
			}
	}
	
}
