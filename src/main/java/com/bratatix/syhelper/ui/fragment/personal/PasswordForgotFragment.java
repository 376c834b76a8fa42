/*
 * First step of password recovery: it takes a phone number, asks the user to confirm it in a
 * dialog, then opens PasswordGetFragment with that number. Building the view also records this
 * fragment's tag in SYApplication._fragmentTag.
 */
package com.bratatix.syhelper.ui.fragment.personal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.controller.SYApplication;
import com.bratatix.syhelper.ui.base.BaseFragment;
import com.bratatix.syhelper.utils.SYUIUtils;

public class PasswordForgotFragment extends BaseFragment{

	private EditText mobile;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Writes this fragment's tag to the shared static field each time the view is built.
		SYApplication._fragmentTag = _tag;
		View view = inflater.inflate(R.layout.password_forgot_fragment, null);
		mobile = (EditText)view.findViewById(R.id.password_forgot_phone);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setTitle("找回密码");
		setRightBtnTitle("下一步");
	}

	@Override
	public void doClickRightBtn(View view) {
		super.doClickRightBtn(view);
		// The number is not trimmed or format-checked; only an empty field is rejected.
		final String phone = mobile.getText().toString();
		if(TextUtils.isEmpty(phone)){
			SYUIUtils.showToast(getActivity(), "请输入您的手机号码");
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("确认手机号码");
			builder.setMessage("验证码短信将发送到此号码 \n" + phone)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Only the positive button continues; the negative button just closes
							// the dialog.
							doPasswordForgot(phone);
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	private void doPasswordForgot(String phone) {
		// No request is made here; the raw phone text is passed as the next fragment's parameter.
		_baseActivity._syFragmentManager.showContent(PasswordGetFragment.class.getName(), phone);
	}
}
