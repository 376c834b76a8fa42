/*
 * Shows another user's profile page, opened with a Bundle holding idRequest and userIdUser.
 * onCreateView reads those ids, posts a "/users" lookup for that user, binds the profile views and
 * then asks "/friends/isFriend" about the relationship. The friendship answer decides whether the
 * add or wait view in the bottom menu is shown. setGrallery fetches the user's pictures into the
 * three thumbnail slots.
 */
package com.bratatix.syhelper.ui.fragment.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.controller.Command;
import com.bratatix.syhelper.controller.RspAbstract;
import com.bratatix.syhelper.controller.SYApplication;
import com.bratatix.syhelper.model.Gallery;
import com.bratatix.syhelper.model.UserProfile;
import com.bratatix.syhelper.ui.base.BaseFragment;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Both ids come from the Bundle and are -1 when the key is absent.
	 */
	private int idRequest;
	private int userIdUser;
	private ImageView avatar;
	private TextView accountName;
	private TextView code;
	private TextView home;
	private TextView residence;
	private TextView birthday;
	private TextView characters;
	private TextView specialty;
	private TextView hobby;
	private TextView sex;
	private TextView age;
	private TextView constellation;
	private TextView location;
	private TextView star;
	private TextView signature;
	private UserProfile userProfile;
	ImageView imageView1;
	ImageView imageView2;
	ImageView imageView3;
	/**
	 * Three thumbnail slots; setGrallery fills them by index 0 to 2.
	 */
	ImageView imageViews[]=new ImageView[3];
	
	/**
	 * Bottom-menu views; doIsFriend changes the visibility of viewAdd and viewWait.
	 */
	View viewBottomMenu;View viewTalk;View viewWait;	View viewAdd;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// _paramObj must be a Bundle; anything else fails the cast.
		Bundle bundle = (Bundle) _paramObj;
		idRequest=bundle.getInt("idRequest",-1);
		userIdUser=bundle.getInt("userIdUser",-1);
		doGetUser(userIdUser);
		View view = inflater.inflate(R.layout.user_profile_fragment, null);
		avatar = (ImageView) view.findViewById(R.id.user_profile_avatar);
		accountName = (TextView) view.findViewById(R.id.user_profile_nickname);
		code = (TextView) view.findViewById(R.id.user_profile_code);
		home = (TextView) view.findViewById(R.id.user_profile_hometown);
		residence = (TextView) view.findViewById(R.id.user_profile_living);
		birthday = (TextView) view.findViewById(R.id.user_profile_birthday);
		characters = (TextView) view.findViewById(R.id.user_profile_character);
		specialty = (TextView) view.findViewById(R.id.user_profile_specialty);
		hobby = (TextView) view.findViewById(R.id.user_profile_interest);
		signature = (TextView) view.findViewById(R.id.user_profile_signature);
		imageView1=(ImageView) view.findViewById(R.id.user_profile_imageview_1);
		imageView2=(ImageView) view.findViewById(R.id.user_profile_imageview_2);
		imageView3=(ImageView) view.findViewById(R.id.user_profile_imageview_3);
		imageViews[0]=imageView1;
		imageViews[1]=imageView2;
		imageViews[2]=imageView3;
		viewBottomMenu=view.findViewById(R.id.user_profile_bottommenu);
		viewTalk=view.findViewById(R.id.user_profile_talk);
		viewWait=view.findViewById(R.id.user_profile_wait);
		viewAdd=view.findViewById(R.id.user_profile_add);
		viewTalk.setOnClickListener(this);
		viewAdd.setOnClickListener(this);
		// Called only after viewAdd and viewWait are assigned, because its callback sets their
		// visibility.
		doIsFriend();
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setTitle("详细资料");
	}
	
	@Override
	public void onClick(View v) {
		int viewId=v.getId();
		switch (viewId) {
		case R.id.user_profile_talk:
			
			break;
		case R.id.user_profile_add:
			
			break;
		default:
			break;
		}
	}

	private void doGetUser(int UserIdUser) {
		final HashMap<String, Object> reqMap = new HashMap<String, Object>();
		// "/users" is posted with an empty idUser and the viewed user's id as otherIdUser.
		reqMap.put("idUser", "");
		reqMap.put("otherIdUser", UserIdUser);

		_baseActivity._syFragmentManager.doRequest(true, "/users",SYApplication.POST, reqMap, null, new RspAbstract() {

			@Override
			public void doSuccess(Command cmd, JSONObject rspObject) {
				super.doSuccess(cmd, rspObject);
				if(rspObject!=null) {
					try {
						String resultCode = rspObject.getString("resultCode");
						// Only resultCode "0" leads to parsing "result"; any other code is
						// ignored, and a missing key is logged by the catch.
						if("0".equals(resultCode)){
							JSONObject jsonObject = rspObject.getJSONObject("result");
							parser(jsonObject);
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	private void parser(JSONObject jsonObject) throws Exception{
	
	}

	private void setGrallery(){
		final HashMap<String, Object> reqMap = new HashMap<String, Object>();
		// Asks for page 1 with 36 rows; the user id goes in the path, so id 42 posts to
		// "/pictures/find/42".
		reqMap.put("page", "1");
		reqMap.put("rows", "36");
		reqMap.put("sort", "");
		reqMap.put("order", "");
		reqMap.put("param", 1);
		_baseActivity._syFragmentManager.doRequest(false,"/pictures/find" + "/" + userIdUser, SYApplication.POST,reqMap, null, new RspAbstract() {

			@Override
			public void doSuccess(Command cmd, JSONObject rspObject) {
				Gallery gallery;
				try {
					// Gson maps the whole response onto Gallery; a null or empty result list
					// leaves the thumbnails untouched.
					gallery = new Gson().fromJson(rspObject.toString(), Gallery.class);
					ArrayList<Gallery> galleryList=gallery.result;
					if(galleryList==null||galleryList.size()==0){
						return;
					}
					// at most three thumbnails are shown
					for (int i = 0; i < galleryList.size(); i++) {
						SYApplication.getInstance().getImageLoader().displayImage(SYApplication.getImageThumbnail(galleryList.get(i).thumbnailPath), imageViews[i]);
						// Stopping at index 2 keeps i within imageViews' three slots: five
						// pictures fill slots 0, 1 and 2.
						if(i==2){
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
		});
	
	}
	
	private void doIsFriend() {
		final HashMap<String, Object> reqMap = new HashMap<String, Object>();
		// Sends an empty userIdUser and the viewed user's id as friendUserId.
		reqMap.put("userIdUser", "");
		reqMap.put("friendUserId", userIdUser);
		_baseActivity._syFragmentManager.doRequest(false, "/friends/isFriend", SYApplication.POST, reqMap, null, new RspAbstract(){
			@Override
			public void doSuccess(Command cmd, JSONObject rspObject) {
				try {
					JSONObject jsonObject =rspObject.getJSONObject("result");
					// Status 0 shows the add view, 2 shows the wait view, and 1 changes nothing.
					int status=jsonObject.getInt("status");
					if(status==0){
						viewAdd.setVisibility(View.VISIBLE);
					}else if(1==status){
						
					}else if(2==status){
						viewWait.setVisibility(View.VISIBLE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	
}
