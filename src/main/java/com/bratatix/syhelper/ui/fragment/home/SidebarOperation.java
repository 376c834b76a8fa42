/*
 * Drives the side menu drawer. Clicks on its entries open the matching fragment through the
 * activity's _syFragmentManager, and every click then closes the drawer. Each time the drawer
 * becomes fully open, the header is refreshed from SYApplication.userProfile: friend-request
 * badge, avatar, nickname with a gender icon, and account code. The static mHomeFragment is shared
 * with the home screen, whose friend-apply icon is hidden whenever the drawer opens.
 */
package com.bratatix.syhelper.ui.fragment.home;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.controller.SYApplication;
import com.bratatix.syhelper.ui.base.BaseActivity;
import com.bratatix.syhelper.ui.fragment.personal.MineProfileFragment;
import com.bratatix.syhelper.ui.fragment.setting.SettingFragment;
import com.bratatix.syhelper.utils.ConfigureUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import de.hdodenhof.circleimageview.CircleImageView;

import net.simonvt.menudrawer.MenuDrawer;

public class SidebarOperation implements View.OnClickListener,MenuDrawer.OnDrawerStateChangeListener {
	public MenuDrawer mMenuDrawer = null;
	private BaseActivity mBaseActivity;
	/**
	 * Static and assigned outside this class; onDrawerStateChange checks it for null before use.
	 */
	public static HomeFragment mHomeFragment;
	/**
	 * Portrait path of the avatar last loaded; it lets the image reload be skipped when the path
	 * has not changed.
	 */
	private String _headPath = null;
	
	public SidebarOperation(MenuDrawer mMenuDrawer,BaseActivity activity) {
		this.mMenuDrawer = mMenuDrawer;
		mBaseActivity = activity;
		mMenuDrawer.setOnDrawerStateChangeListener(this);
		
		// The sidebar views are looked up on the activity, so its layout must already contain them
		// when this object is built.
		mBaseActivity.findViewById(R.id.sidebar_fragment_profile).setOnClickListener(this);
		mBaseActivity.findViewById(R.id.sidebar_fragment_appealTv).setOnClickListener(this);
		mBaseActivity.findViewById(R.id.sidebar_fragment_helpTv).setOnClickListener(this);
		mBaseActivity.findViewById(R.id.sidebar_fragment_friendTv).setOnClickListener(this);
		mBaseActivity.findViewById(R.id.sidebar_fragment_albumTv).setOnClickListener(this);
		mBaseActivity.findViewById(R.id.sidebar_fragment_settingTv).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.sidebar_fragment_profile://跳转资料
			mBaseActivity._syFragmentManager.showContent(MineProfileFragment.class.getName(), null);
			break;
			
		case R.id.sidebar_fragment_appealTv://我的发布
			mBaseActivity._syFragmentManager.showContent(MinePublishHelpFragment.class.getName(), null);
			break;
			
		case R.id.sidebar_fragment_helpTv://帮助
			mBaseActivity._syFragmentManager.showContent(MineProvideHelpFragment.class.getName(), null);
			break;
			
		case R.id.sidebar_fragment_friendTv://好友
			mBaseActivity._syFragmentManager.showContent(FriendFragment.class.getName(), null);
			break;
			
			
		case R.id.sidebar_fragment_albumTv://相册
			// Without a logged-in profile there is no album of one's own to open.
			if(SYApplication.userProfile == null) {
				break;
			}
			// Opens the gallery in MODE_ADMIN for the logged-in user's own id.
			Bundle bundle=new Bundle();
			bundle.putString("mode", GalleryFragment.MODE_ADMIN);
			bundle.putInt("userId", SYApplication.userProfile.idUser);
			mBaseActivity._syFragmentManager.showContent(GalleryFragment.class.getName(), bundle);
			break;
			
		case R.id.sidebar_fragment_settingTv://设置
			mBaseActivity._syFragmentManager.showContent(SettingFragment.class.getName(), null);	
			break;

		}
		// Runs after every click, including the album entry when it did nothing because no one is
		// logged in.
		mMenuDrawer.closeMenu();
	}
	
	
	
	/**
	 * Intermediate slide positions are ignored; only state changes refresh the header.
	 */
	@Override
	public void onDrawerSlide(float openRatio, int offsetPixels) {
		
	}

	@Override
	public void onDrawerStateChange(int oldState, int newState) {
		String tmpPath = null;
		// 8: drawer fully open
		if(newState == MenuDrawer.STATE_OPEN){
			if(mHomeFragment != null) {
				mHomeFragment.showFriendApplyIcon(false);
			}
			if(SYApplication.userProfile != null) {
				// The friend-apply flag stored by ConfigureUtils sets the badge; INVISIBLE hides
				// it but keeps its space in the layout.
				if(ConfigureUtils.getInstance(mBaseActivity).getIsFriendApply()) {
					mBaseActivity.findViewById(R.id.sidebar_fragment_message_coming).setVisibility(View.VISIBLE);
					
				} else {
					mBaseActivity.findViewById(R.id.sidebar_fragment_message_coming).setVisibility(View.INVISIBLE);
				}
				String nick = "";
				String code="";
				if(SYApplication.userProfile != null) {
					tmpPath = SYApplication.userProfile.portrait;
					nick = SYApplication.userProfile.nick;
					code=SYApplication.userProfile.code;
				} else {
					((CircleImageView)mBaseActivity.findViewById(R.id.sidebar_fragment_headIv)).setImageResource(R.drawable.ic_launcher);
				}
				// Loads only when the path changed: opening twice with "a.jpg" loads once. A null
				// portrait leaves _headPath null, so it is loaded on every open.
				if(_headPath == null || !(_headPath.equals(tmpPath))) {
					_headPath = tmpPath;
					CircleImageView sidebar_fragment_headIv = (CircleImageView)mBaseActivity.findViewById(R.id.sidebar_fragment_headIv);
					String path = SYApplication.getImageThumbnail(_headPath);
					int tmpId;
					// Gender "M" picks the male placeholder and anything else the female one; it
					// is shown for an empty URI or a failed load.
					if("M".equals(SYApplication.userProfile.gender)) {
						tmpId = R.drawable.head_male;
					}else {
						tmpId = R.drawable.head_female;
					}
					DisplayImageOptions options = new DisplayImageOptions.Builder().showImageForEmptyUri(tmpId)
				            .showImageOnFail(tmpId).build();
					SYApplication.getInstance().getImageLoader().displayImage(path, sidebar_fragment_headIv, options);
				}
				
				TextView sidebar_fragment_nameTv = (TextView)mBaseActivity.findViewById(R.id.sidebar_fragment_nameTv);
				sidebar_fragment_nameTv.setText(nick);
				// Only "F" gets the female icon next to the name; every other value, including
				// null, gets the male one.
				if("F".equals(SYApplication.userProfile.gender)) {
					sidebar_fragment_nameTv.setCompoundDrawablesWithIntrinsicBounds(0 ,0 ,R.drawable.sex_female_check , 0);  
				} else {
					sidebar_fragment_nameTv.setCompoundDrawablesWithIntrinsicBounds(0 ,0 ,R.drawable.sex_male_check , 0);
				}
				TextView sidebar_fragment_accountTv= (TextView)mBaseActivity.findViewById(R.id.sidebar_fragment_accountTv);
				// Account label: "账号：" followed by the user's code.
				sidebar_fragment_accountTv.setText("账号："+code);
			} 
		}
	}
}
