/*
 * Final registration step: collects an avatar, a nickname and a gender, then posts them to
 * /users/add together with values that earlier steps put in the parameter bundle. The avatar is
 * taken by camera or picked from the gallery via a bottom menu, cropped through ImageChooseUtil in
 * onActivityResult, then previewed and uploaded. The upload's returned key becomes imagePath,
 * which addUser requires. When the response's resultCode is "0", the credentials are saved with
 * ConfigureUtils and autoLogin posts them to /users/login. A successful login stores the user
 * profile, initialises MessageManager, loads /apps settings and pops back with LOGINED. The /apps
 * response then starts location updates and replaces the activity with MainActivity.
 */
package com.bratatix.syhelper.ui.fragment.personal;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.controller.Command;
import com.bratatix.syhelper.controller.MessageManager;
import com.bratatix.syhelper.controller.RspAbstract;
import com.bratatix.syhelper.controller.SYApplication;
import com.bratatix.syhelper.ui.MainActivity;
import com.bratatix.syhelper.ui.base.BaseFragment;
import com.bratatix.syhelper.ui.widget.BottomMenu;
import com.bratatix.syhelper.utils.ConfigureUtils;
import com.bratatix.syhelper.utils.ImageChooseUtil;
import com.bratatix.syhelper.utils.ImageUploadUtil;
import com.bratatix.syhelper.utils.LocationUtil;
import com.bratatix.syhelper.utils.SYLog;
import com.bratatix.syhelper.utils.SYTextUtil;
import com.bratatix.syhelper.utils.SYUIUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册: 个人资料
 * 
 */
public class RegisterProfileFragment extends BaseFragment implements
		View.OnClickListener {

	private ImageView avatar;// 头像
	private EditText nickName;// 昵称
	private RadioGroup radioGroup;// 性别
	private BottomMenu registerBottomMenu;
	private View registerMain;
	/**
	 * Upload key of the avatar, not a local path. It stays null until an upload completes, and
	 * addUser refuses to submit while it is null.
	 */
	private String imagePath;// 头像的地址
	/**
	 * Starts as "M". The listener sets "F" only for the feman radio button and "M" for any other
	 * checked id.
	 */
	private String gender = "M";
	/**
	 * Read once in onCreateView and sent with /users/add. The later login request sends
	 * SYApplication.getClientId() instead.
	 */
	private String deviceToken; // 设备的token

	/**
	 * Bound to this fragment. Its camera, gallery and crop results come back through
	 * onActivityResult below.
	 */
	ImageChooseUtil imageChooseUtil = new ImageChooseUtil(this);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		deviceToken = SYUIUtils.getDeviceToken(getActivity());
		View view = inflater
				.inflate(R.layout.register_profile_fragment, null);
		view.findViewById(R.id.register_profile_enter).setOnClickListener(this);
		registerMain = view.findViewById(R.id.register_main);
		avatar = (ImageView) view.findViewById(R.id.register_profile_avatar);
		nickName = (EditText) view.findViewById(R.id.register_profile_nickname);
		radioGroup = (RadioGroup) view
				.findViewById(R.id.register_profile_radiogroup);
		avatar.setOnClickListener(this);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
				if (checkedId == R.id.register_profile_feman) {
					gender = "F";
				} else {
					gender = "M";
				}

			}
		});
		// The menu's two choices start ImageChooseUtil's take and pick flows. Both end in
		// onActivityResult.
		registerBottomMenu = new BottomMenu(getActivity(),
				new BottomMenu.OnMenuClickListener() {

					@Override
					public void onTake() {
						imageChooseUtil.take();
					}

					@Override
					public void onPick() {
						imageChooseUtil.pick();
					}
				});

		return view;
	}

	@Override
	public void initTitleBar() {
		super.initTitleBar();
		setTitle("注册");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A gallery pick supplies the image URI in the returned intent, so a null intent ends
		// handling. A camera capture supplies no data, and cropping uses the URI ImageChooseUtil
		// already holds.
		if (requestCode == ImageChooseUtil.REQUEST_PICK && resultCode == Activity.RESULT_OK) {
			if (data == null) {
				return;
			}
			imageChooseUtil.setmImageCaptureUri(data.getData());
			imageChooseUtil.CropingIMG(this);
		} else if (requestCode == ImageChooseUtil.REQUEST_TAKE && resultCode == Activity.RESULT_OK) {
			imageChooseUtil.CropingIMG(this);
		} else if (requestCode == ImageChooseUtil.REQUEST_CROP) {

			try {
				Bitmap photo = imageChooseUtil.getCropingBitmap();
				if (photo != null) {
					avatar.setImageBitmap(photo);
					// The preview appears at once, but imagePath is set only in complete(). Until
					// the upload finishes, addUser still shows the avatar-empty toast.
					new ImageUploadUtil(getActivity()).uploadImage(photo,
							new ImageUploadUtil.UploadCallback() {

								@Override
								public void start() {

								}

								@Override
								public void complete(String key) {
									imagePath = key;
									SYLog.i("", "image url=>" + imagePath);
								}

								@Override
								public void fail() {

								}
							});
				} else {
					SYUIUtils.showToast(getActivity(), "保存图片失败");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Checks run in order: avatar uploaded, nickname non-empty after trimming, nickname word count
	 * at most 20. A null parameter bundle sends no request and shows no message.
	 */
	private void addUser() {

		if (imagePath == null) {
			SYUIUtils.showToast(getActivity(), "头像不能为空");
		} else {

			final String nickNameStr = nickName.getText().toString().trim();
			if (TextUtils.isEmpty(nickNameStr)) {
				SYUIUtils.showToast(getActivity(), "昵称不能为空");
			} else if (SYTextUtil.getWordCount(nickNameStr) > 20) {
				SYUIUtils.showToast(getActivity(), "昵称长度不能超过20位");
			} else {

				Bundle bundle = (Bundle) _paramObj;

				if (bundle != null) {

					HashMap<String, Object> requestParams = new HashMap<String, Object>();

					requestParams.put("nick", nickNameStr);
					requestParams.put("password", bundle.getString("password"));
					requestParams.put("portrait", imagePath);
					requestParams.put("deviceToken", deviceToken);
					requestParams.put("gender", gender);
					requestParams.put("mobile", bundle.getString("phone"));
					// Bundle.getInt returns 0 for a missing key. A bundle lacking departmentId,
					// schoolDate or schoolId therefore submits 0 for those fields rather than
					// failing.
					requestParams.put("schoolIdDepart",
							bundle.getInt("departmentId"));
					requestParams.put("inSchoolYear",
							bundle.getInt("schoolDate"));
					requestParams
							.put("schoolIdSchool", bundle.getInt("schoolId"));
					requestParams
							.put("schoolName", bundle.getString("schoolName"));
					requestParams.put("departName",
							bundle.getString("departmentName"));

					// 有定位则上传定位坐标，没有则使用默认坐标
					if (SYApplication.lng != null && SYApplication.lat != null) {
						requestParams.put("lat", SYApplication.lat);
						requestParams.put("lng", SYApplication.lng);
					} else {
						requestParams.put("lat", 23.096237);
						requestParams.put("lng", 113.367168);
					}
					// Copied into finals so the response callback can save exactly what was
					// submitted.
					final String account = bundle.getString("phone");
					final String password = bundle.getString("password");
					_baseActivity._syFragmentManager.doRequest(true,
							"/users/add", SYApplication.POST, requestParams,
							null, new RspAbstract() {

								@Override
								public void doSuccess(Command cmd,
										JSONObject rspObject) {
									super.doSuccess(cmd, rspObject);
									if (rspObject != null) {
										try {
											String resultCode = rspObject
													.getString("resultCode");
											// Only the string "0" counts as success, and any other
											// code produces no feedback here. A response without
											// resultCode throws JSONException, which is caught and
											// printed.
											if ("0".equals(resultCode)) {
												SYUIUtils
														.showToast(
																getActivity(),
																"注册成功");
												ConfigureUtils.putString(
														getActivity(),
														"account",
														account);
												ConfigureUtils.putString(
														getActivity(),
														"password",
														password);
												// autoLogin reads the credentials back from
												// ConfigureUtils, so they have to be saved first, as
												// the two calls above do.
												autoLogin();
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}
							});
				}
			}

		}

	}

	/**
	 * Logs in with the stored account and password. The profile is set before MessageManager is
	 * initialised, and getAppParams starts before popBack, so its own response is what later
	 * finishes the activity.
	 */
	private void autoLogin() {
		String account = ConfigureUtils.getString(getActivity(), "account");
		String password = ConfigureUtils.getString(getActivity(), "password");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("account", account);
		params.put("password", password);

		params.put("deviceToken", SYApplication.getClientId());
		_baseActivity._syFragmentManager.doRequest(true, "/users/login",
				SYApplication.POST, params, null, new RspAbstract() {

					@Override
					public void doSuccess(Command cmd, JSONObject rspObject) {
						SYLog.v("zhangsan",
								"----------MainActivity------------ 登录成功！！");
						try {
							SYApplication.userProfile = SYApplication
									.setUserProfile(rspObject);
							// 更新消息
							MessageManager.getInstance(_baseActivity).init();

							getAppParams();
							_baseActivity._syFragmentManager.popBack(
									SYApplication._fragmentTag,
									SYApplication.LOGINED, null);

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	private void getAppParams() {
		_baseActivity._syFragmentManager.doRequest(false, "/apps",
				SYApplication.GET, null, null, new RspAbstract() {

					@Override
					public void doSuccess(Command cmd, JSONObject rspObject) {
						super.doSuccess(cmd, rspObject);

						// 设置系统和资源参数配置
						SYApplication.setAppParams(rspObject);
						// updateLngLatPeriod is parsed as an integer and passed to LocationUtil as
						// the update period.
						int time = Integer
								.valueOf(SYApplication.appParams.user.updateLngLatPeriod);
						LocationUtil.getInstance(_baseActivity).initLocation(
								time);
						// The current activity is finished, and a new MainActivity is started in
						// its place.
						_baseActivity.finish();
						_baseActivity.startActivity(new Intent(_baseActivity,
								MainActivity.class));

					}
				});
	}

	@Override
	public void onClick(View v) {
		// Only the avatar and the enter button register this listener. The avatar opens the image
		// menu at the bottom of registerMain, and the enter button submits.
		switch (v.getId()) {
		case R.id.register_profile_avatar:

			registerBottomMenu.showAtLocation(registerMain, Gravity.BOTTOM, 0,
					0);
			registerBottomMenu.update();
			break;
		case R.id.register_profile_enter:
			addUser();
			break;
		}

	}

}
