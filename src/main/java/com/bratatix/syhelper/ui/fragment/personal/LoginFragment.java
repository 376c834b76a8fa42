/*
 * Shows the login form, prefilled with the last account and password saved through ConfigureUtils,
 * and links to registration and password recovery. doLogin checks that neither field is empty and
 * that the password is 6 to 20 units long by SYTextUtil's count. It then posts account, password
 * and device token to "/users/login". On success the user profile is set on SYApplication and
 * MessageManager is initialised, and only after that are the credentials saved. The flow then
 * either starts MainActivity or pops back with LOGINED. The window pans for the keyboard while
 * this screen is shown.
 */
package com.bratatix.syhelper.ui.fragment.personal;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.controller.Command;
import com.bratatix.syhelper.controller.MessageManager;
import com.bratatix.syhelper.controller.RspAbstract;
import com.bratatix.syhelper.controller.SYApplication;
import com.bratatix.syhelper.ui.MainActivity;
import com.bratatix.syhelper.ui.StartActivity;
import com.bratatix.syhelper.ui.base.BaseFragment;
import com.bratatix.syhelper.utils.ConfigureUtils;
import com.bratatix.syhelper.utils.SYLog;
import com.bratatix.syhelper.utils.SYTextUtil;
import com.bratatix.syhelper.utils.SYUIUtils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * App 登陆
 */
public class LoginFragment extends BaseFragment implements
		View.OnClickListener {

	EditText mNameEditText;
	EditText mPasswordEditText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.login_fragment, null);
		
		this.mNameEditText = (EditText) view.findViewById(R.id.login_name_editText);
		this.mPasswordEditText = (EditText) view.findViewById(R.id.login_password_editText);
		
		view.findViewById(R.id.login_view).setOnClickListener(this);
		view.findViewById(R.id.register_view).setOnClickListener(this);
		view.findViewById(R.id.get_password_view).setOnClickListener(this);
		
		// Pan mode moves the window so the keyboard does not cover the focused field.
		this._baseActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		// 读取最后一次登录的账号和密码：
		String account = ConfigureUtils.getString(this.getActivity(), "account");
		String password = ConfigureUtils.getString(this.getActivity(), "password");
		this.mNameEditText.setText(account);
		this.mPasswordEditText.setText(password);
		
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_view:
			this.doLogin();
			break;
		case R.id.register_view:
			SYApplication._fragmentTag = this._tag;
			this._baseActivity._syFragmentManager.showContent(
					RegisterSchoolFragment.class.getName(), null);
			break;
		case R.id.get_password_view:
			this._baseActivity._syFragmentManager.showContent(
					PasswordForgotFragment.class.getName(), null);
			break;
		}
	}

	private void doLogin() {

		HashMap<String, Object> map = new HashMap<String, Object>();
		// Both values are trimmed, so input made only of spaces counts as empty.
		final String account = this.mNameEditText.getText().toString().trim();
		final String password = this.mPasswordEditText.getText().toString().trim();
		
		if (TextUtils.isEmpty(account)) {// 帐号不能为空
			SYUIUtils.showToast(this.getActivity(), "账户名不能为空");

		} else if (TextUtils.isEmpty(password)) {// 密码不能为空
			SYUIUtils.showToast(this.getActivity(), "密码不能为空");

		} else {

			// Length is measured with SYTextUtil.getWordCount rather than String.length. The
			// bounds are inclusive: 6 and 20 pass, while 5 or 21 only show a toast.
			int passwordLenght = SYTextUtil.getWordCount(password);
			if (passwordLenght < 6) {// 密码不能少于6位
				SYUIUtils.showToast(this.getActivity(), "密码不能少于6位");
			} else if (passwordLenght > 20) {
				SYUIUtils.showToast(this.getActivity(), "密码不能大于20位");
			} else {
				map.put("account", account);
				map.put("password", password);
				map.put("deviceToken", SYUIUtils.getDeviceToken(this.getActivity()));
				
				this._baseActivity._syFragmentManager.doRequest(true, "/users/login", SYApplication.POST, map,
						null, new RspAbstract() {

							@Override
							public void doSuccess(Command cmd, JSONObject rspObject) {

								SYLog.v("LoginFragment", "---------------------- 登录成功 ---------------------- ");
								// If building the profile or initialising messages throws, the
								// method returns before saving the credentials or leaving this
								// screen.
								try {
									SYApplication.userProfile = SYApplication.setUserProfile(rspObject);

									// 登录成功后初始化消息
									MessageManager.getInstance(LoginFragment.this._baseActivity).init();
									
								} catch (Exception e) {
									e.printStackTrace();
									return;
								}
								
								// 保存最后一次登录账号和密码：
								ConfigureUtils.putString(LoginFragment.this.getActivity(), "account", account);
								ConfigureUtils.putString(LoginFragment.this.getActivity(), "password", password);
								
								
								// When started from StartActivity, login replaces that activity
								// with MainActivity; from anywhere else, this fragment is popped
								// and LOGINED is reported.
								if(LoginFragment.this._baseActivity instanceof StartActivity){
									
									LoginFragment.this.startActivity(new Intent(LoginFragment.this.getActivity(), MainActivity.class));
									LoginFragment.this.getActivity().finish();
									
								}else{
									LoginFragment.this._baseActivity._syFragmentManager.popBack(SYApplication.LOGINED, null);
								}
								
							}
						});
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Puts the window's soft-input mode back to unspecified once this fragment is gone.
		this._baseActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
	}
	
	@Override
	public void onFragmentResult(int resultCode, Object obj) {
		super.onFragmentResult(resultCode, obj);
		// Returning from a child fragment such as registration restores pan mode for this screen.
		this._baseActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}
}
