/*
 * Shows the signed-in user's profile from SYApplication.userProfile and lets each editable field
 * be changed. Love status, gender and birthday are changed by dialogs, the avatar by camera or
 * gallery followed by a crop, and the other fields by child editor fragments that return a value
 * through onFragmentResult keyed by the TYPE_ codes. Every change ends in update(), which rebuilds
 * all fields from the visible text views plus the path, areaIdHome, loveStatus and sexy fields,
 * then posts them. On success the shared profile is replaced by the server's response. Because
 * update reads the text views, each handler sets the view text first, and fillData must have set
 * userProfile before any update runs.
 */
package com.bratatix.syhelper.ui.fragment.personal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.controller.Command;
import com.bratatix.syhelper.controller.RspAbstract;
import com.bratatix.syhelper.controller.SYApplication;
import com.bratatix.syhelper.model.Area;
import com.bratatix.syhelper.model.UserProfile;
import com.bratatix.syhelper.ui.base.BaseFragment;
import com.bratatix.syhelper.ui.widget.BottomMenu;
import com.bratatix.syhelper.ui.widget.DateTimePicker;
import com.bratatix.syhelper.utils.ImageChooseUtil;
import com.bratatix.syhelper.utils.ImageUploadUtil;
import com.bratatix.syhelper.utils.SYLog;
import com.bratatix.syhelper.utils.SYTimeUtils;
import com.bratatix.syhelper.utils.SYUIUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;

import org.json.JSONObject;

public class MineProfileFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Result codes passed back through popBack and matched in onFragmentResult; the nick and
	 * signature editors send TYPE_NICK and TYPE_SIGNATURE.
	 */
	public final static int TYPE_NICK = 1111;
	public final static int TYPE_ACCOUNT = 1112;
	public final static int TYPE_SIGNATURE = 1113;
	public final static int TYPE_AREA = 1114;

	/**
	 * Holds the dialog most recently built by loveStatusDialog or sexyDialog so that its item
	 * listener can dismiss it.
	 */
	AlertDialog alert;
	View parentView;
	BottomMenu bottomMenu;
	CircleImageView imageViewAvatar;
	TextView textViewNick;
	TextView textViewAccount;
	TextView textViewLoveCount;
	TextView textViewGoodCount;
	TextView textViewSex;
	TextView textViewHome;
	TextView textViewLoveStatus;
	TextView textViewSchool;
	TextView textViewDepartment;
	TextView textViewJoinDate;
	TextView textViewSignature;
	TextView textViewBirthday;

	/**
	 * Created with this fragment; its pick, take and crop requests come back through
	 * onActivityResult under the REQUEST_ codes checked there.
	 */
	ImageChooseUtil imageChooseUtil = new ImageChooseUtil(this);
	/**
	 * Starts as the profile's portrait, is replaced by the upload key when an avatar upload
	 * completes, and is sent as "portrait" on every update.
	 */
	String path;// 头像相对路径
	UserProfile userProfile;
	/**
	 * Changed only by an area result and sent unchanged on every other update.
	 */
	int areaIdHome = 0;// 家乡ID
	/**
	 * Holds -1 until fillData runs. The dialog's item index 0 to 2 uses the same labels, so which
	 * is stored directly.
	 */
	int loveStatus = -1;// 恋爱状态
	/**
	 * fillData overwrites this with the profile's gender, which may be any string and is then
	 * shown as 保密; the dialog can only set "M" or "F".
	 */
	String sexy = "F";// 性别初始值

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.mine_profile_fragment, null);
		parentView = view.findViewById(R.id.parent);
		imageViewAvatar = (CircleImageView) view.findViewById(R.id.mine_profile_avatar);
		imageViewAvatar.setOnClickListener(this);
		textViewNick = (TextView) view.findViewById(R.id.mine_profile_nick);
		textViewNick.setOnClickListener(this);
		textViewAccount = (TextView) view.findViewById(R.id.mine_profile_account);
		textViewAccount.setOnClickListener(this);
		textViewLoveCount = (TextView) view.findViewById(R.id.mine_profile_loveCount);
		textViewGoodCount = (TextView) view.findViewById(R.id.mime_profile_goodCount);
		textViewSex = (TextView) view.findViewById(R.id.mine_profile_sex);
		textViewSex.setOnClickListener(this);
		textViewBirthday = (TextView) view.findViewById(R.id.mine_profile_birthday);
		textViewBirthday.setOnClickListener(this);
		textViewHome = (TextView) view.findViewById(R.id.mine_profile_home);
		textViewHome.setOnClickListener(this);
		textViewLoveStatus = (TextView) view.findViewById(R.id.mine_profile_loveStatus);
		textViewLoveStatus.setOnClickListener(this);
		textViewSchool = (TextView) view.findViewById(R.id.mine_profile_school);
		textViewDepartment = (TextView) view.findViewById(R.id.mine_profile_department);
		textViewJoinDate = (TextView) view.findViewById(R.id.mine_profile_joinDate);
		textViewSignature = (TextView) view.findViewById(R.id.mine_profile_signature);
		textViewSignature.setOnClickListener(this);
		// Avatar source menu: take starts the camera and pick starts the gallery, and both results
		// arrive in onActivityResult.
		bottomMenu = new BottomMenu(getActivity(), new BottomMenu.OnMenuClickListener() {
			@Override
			public void onTake() {
				imageChooseUtil.take();
			}

			@Override
			public void onPick() {
				imageChooseUtil.pick();

			}
		});
		// Runs after every view is bound, because fillData writes into them.
		fillData();
		return view;
	}

	public void fillData() {
		userProfile = SYApplication.userProfile;
		// With no stored profile the views stay empty and userProfile stays null.
		if (userProfile != null) {
			path = userProfile.portrait;
			areaIdHome = userProfile.areaIdHome;
			SYApplication.getInstance().getImageLoader()
					.displayImage(SYApplication.getImageThumbnail(userProfile.portrait), imageViewAvatar);
			textViewNick.setText(userProfile.nick);
			textViewAccount.setText(userProfile.code);
			textViewLoveCount.setText(userProfile.loveCount + "");
			textViewGoodCount.setText(userProfile.goodCount + " 件");
			textViewHome.setText(userProfile.areaHomeName);
			textViewSchool.setText(userProfile.schoolName);
			textViewDepartment.setText(userProfile.departName);
			textViewJoinDate.setText(userProfile.inSchoolYear + " 年");
			textViewSignature.setText(userProfile.signature);
			// Any value other than 0 or 1 is shown as 单身 and stored as 2; for example, a stored 5
			// is sent back as 2 on the next update.
			if (0 == userProfile.loveStatus) {
				textViewLoveStatus.setText("保密");
				loveStatus = 0;
			} else if (1 == userProfile.loveStatus) {
				textViewLoveStatus.setText("初恋还在");
				loveStatus = 1;
			} else {
				textViewLoveStatus.setText("单身");
				loveStatus = 2;
			}
			// 生日
			if (userProfile.birthday > 0) {
				textViewBirthday.setText(SYTimeUtils.timeStamp2Date(userProfile.birthday + "", "yyyy-MM-dd"));
			}
			// 性别
			if ("F".equals(userProfile.gender)) {
				textViewSex.setText("女");
				sexy = "F";
			} else if ("M".equals(userProfile.gender)) {
				textViewSex.setText("男");
				sexy = "M";
			} else {
				textViewSex.setText("保密");
				sexy = userProfile.gender;
			}
		}
	}

	@Override
	public void initTitleBar() {
		super.initTitleBar();
		setTitle("个人资料");
	}

	@Override
	public void doClickRightBtn(View view) {
		super.doClickRightBtn(view);
	}

	@Override
	public void onClick(View view) {

		int id = view.getId();
		switch (id) {
		case R.id.mine_profile_avatar:
			bottomMenu.showBottomMenu(parentView);
			break;
		case R.id.mine_profile_account:
			// isCoded equal to 1 means the account was already changed once, so the editor is not
			// opened.
			if (1 == userProfile.isCoded) {
				SYUIUtils.showToast(getActivity(), "账号已经修改过, 不能再次修改");
			} else {
				// Passes the current account text; onFragmentResult handles TYPE_ACCOUNT by
				// setting this view and saving.
				_baseActivity._syFragmentManager.showContent(MineAccountFragment.class.getName(),
						textViewAccount.getText().toString());
			}
			break;
		case R.id.mine_profile_nick:
			_baseActivity._syFragmentManager.showContent(MineNickFragment.class.getName(),
					textViewNick.getText().toString());
			break;
		case R.id.mine_profile_signature:
			_baseActivity._syFragmentManager.showContent(MineSignatureFragment.class.getName(),
					textViewSignature.getText().toString());
			break;
		case R.id.mine_profile_loveStatus:
			loveStatusDialog();
			break;
		case R.id.mine_profile_home:
			// No parameter is passed; the TYPE_AREA branch of onFragmentResult expects an Area
			// object back.
			_baseActivity._syFragmentManager.showContent(AreaFragment.class.getName(), null);
			break;
		case R.id.mine_profile_birthday:
			DateTimePicker dateTimePicKDialog = new DateTimePicker(getActivity(), "");
			dateTimePicKDialog.dateTimePicKDialog(new DateTimePicker.OnSetDateCallback() {
				@Override
				public void onCallback(String date) {
					SYLog.i("", "date==>" + date);
					// The date string goes straight into the view, and update parses it with
					// "yyyy-MM-dd", so the birthday sent depends on the string matching that
					// pattern.
					textViewBirthday.setText(date);
					update();
				}
			});
			break;
		case R.id.mine_profile_sex:
			sexyDialog();
			break;
		default:
			break;
		}
	}

	@Override
	public void onFragmentResult(int resultCode, Object obj) {
		super.onFragmentResult(resultCode, obj);
		// Each branch updates the view, and for an area the id as well, before calling update,
		// since update reads those values.
		if (MineProfileFragment.TYPE_ACCOUNT == resultCode) {
			textViewAccount.setText((String) obj);
			update();
		} else if (MineProfileFragment.TYPE_NICK == resultCode) {
			textViewNick.setText((String) obj);
			update();
		} else if (MineProfileFragment.TYPE_SIGNATURE == resultCode) {
			// An empty or null signature clears the view, so update sends an empty signature.
			if (!TextUtils.isEmpty((String) obj)) {
				textViewSignature.setText((String) obj);
			} else {
				textViewSignature.setText(null);
			}
			update();
		} else if (MineProfileFragment.TYPE_AREA == resultCode) {
			Area area = (Area) obj;
			textViewHome.setText(area.name);
			areaIdHome = area.idArea;
			update();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// For a gallery pick, the chosen URI is handed to the util before cropping; a cancelled
		// result or a null intent is ignored.
		if (requestCode == ImageChooseUtil.REQUEST_PICK) {
			if (resultCode == Activity.RESULT_OK && null != data) {

				imageChooseUtil.setmImageCaptureUri(data.getData());
				imageChooseUtil.CropingIMG(MineProfileFragment.this);
			}
		} else if (requestCode == ImageChooseUtil.REQUEST_TAKE) {
			// A camera result carries no URI here, so cropping starts directly.
			if (resultCode == Activity.RESULT_OK) {
				imageChooseUtil.CropingIMG(MineProfileFragment.this);
			}
		} else if (requestCode == ImageChooseUtil.REQUEST_CROP) {
			// The crop result is read without checking resultCode; a null bitmap gives a toast,
			// and exceptions are caught and printed.
			try {
				Bitmap photo = imageChooseUtil.getCropingBitmap();
				if (photo != null) {
					// The new bitmap is shown before the upload finishes.
					imageViewAvatar.setImageBitmap(photo);
					// 上传头像
					ImageUploadUtil imageUpload = new ImageUploadUtil(getActivity());
					imageUpload.uploadImage(photo, new ImageUploadUtil.UploadCallback() {

						@Override
						public void start() {

						}

						@Override
						public void complete(String key) {
							// The upload key becomes the new portrait path and the profile is
							// saved; start and fail do nothing, so after a failure path stays as
							// it was.
							path = key;
							update();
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
	 * 选择恋爱状态对话框
	 */
	private void loveStatusDialog() {
		// The order matches the 0/1/2 codes used by fillData; for example, tapping 单身 gives which
		// 2, which is stored as loveStatus 2.
		final String[] items = { "保密", "初恋还在", "单身" };
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("选择恋爱状态");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				alert.dismiss();
				loveStatus = which;// 获取取当前点击项
				textViewLoveStatus.setText(items[which]);// 更新状态
				update();
			}
		});
		alert = builder.create();
		alert.show();
	}

	/**
	 * 选择性别对话框
	 */
	private void sexyDialog() {
		// Index 0 (男) maps to "M" and index 1 (女) to "F".
		final String[] items = { "男", "女" };
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("选择性别");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				alert.dismiss();
				if (0 == which) {
					sexy = "M";
				} else if (1 == which) {
					sexy = "F";
				}
				// 更新状态
				textViewSex.setText(items[which]);
				update();
			}
		});
		alert = builder.create();
		alert.show();
	}

	/**
	 * 重新保存profile
	 */
	private void update() {
		// Every field is sent on each save, not only the one that changed.
		HashMap<String, Object> params = new HashMap<String, Object>();

		params.put("signature", textViewSignature.getText().toString().trim());// 个性签名
		params.put("portrait", path);// 头像相对路径
		params.put("code", textViewAccount.getText().toString().trim());// 账号
		params.put("nick", textViewNick.getText().toString().trim());// 昵称
		// The birthday text is converted back into a timestamp with the same pattern fillData used
		// to format it.
		params.put("birthday",
				SYTimeUtils.date2Timestamp(textViewBirthday.getText().toString().trim(), "yyyy-MM-dd"));// 生日
		// Dereferences userProfile, so this runs only after fillData has found a stored profile.
		params.put("idUser", userProfile.idUser);
		params.put("loveStatus", loveStatus);// 恋爱状态
		params.put("areaIdHome", areaIdHome);// 家乡地区ID
		params.put("areaHomeName", textViewHome.getText().toString().trim());// 家乡
		params.put("gender", sexy);// 性别
		_baseActivity._syFragmentManager.doRequest(true, "/users/update", SYApplication.POST, params, null,
				new RspAbstract() {
					@Override
					public void doSuccess(Command cmd, JSONObject rspObject) {
						super.doSuccess(cmd, rspObject);
						// Stores the parsed response as the shared profile and keeps the local
						// reference in step; the views are not refilled here.
						SYApplication.userProfile = SYApplication.setUserProfile(rspObject);
						userProfile = SYApplication.userProfile;
					}
				});
	}
}
