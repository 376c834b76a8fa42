/*
 * Settings screen whose five rows all route through one click handler. Four rows open another
 * fragment through the host activity's fragment manager. The logout row asks for confirmation
 * before clearing the saved login and switching to the login screen. Navigation goes through
 * _baseActivity from the base class, so the fragment must be attached when a row is clicked.
 */
package com.bratatix.syhelper.ui.fragment.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.controller.MessageManager;
import com.bratatix.syhelper.controller.SYApplication;
import com.bratatix.syhelper.ui.base.BaseFragment;
import com.bratatix.syhelper.ui.fragment.personal.LoginFragment;
import com.bratatix.syhelper.utils.ConfigureUtils;
import com.bratatix.syhelper.utils.RemindUtils;

public class SettingFragment extends BaseFragment implements
		View.OnClickListener {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflated without a parent, so the layout params of the root of setting_fragment are not
		// resolved against a container; this view's rows receive the listeners below.
		View view = inflater.inflate(R.layout.setting_fragment, null);
		view.findViewById(R.id.setting_message).setOnClickListener(this);
		view.findViewById(R.id.setting_password).setOnClickListener(this);
		view.findViewById(R.id.setting_introduction).setOnClickListener(this);
		view.findViewById(R.id.setting_about).setOnClickListener(this);
		view.findViewById(R.id.setting_logout).setOnClickListener(this);
		return view;
	}

	@Override
	public void initTitleBar() {
		super.initTitleBar();
		setTitle("设置");
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		// Each branch matches one row id and opens its fragment with a null argument; a click from
		// any other view falls through and does nothing.
		if (id == R.id.setting_message) {
			_baseActivity._syFragmentManager.showContent(
					MessageNotifyFragment.class.getName(), null);
		} else if (id == R.id.setting_password) {
			_baseActivity._syFragmentManager.showContent(
					PasswordUpdateFragment.class.getName(), null);
		} else if (id == R.id.setting_introduction) {
			_baseActivity._syFragmentManager.showContent(
					IntroductionFragment.class.getName(), null);
		} else if (id == R.id.setting_about) {
			_baseActivity._syFragmentManager.showContent(
					AboutFragment.class.getName(), null);
		} else if (id == R.id.setting_logout) {
			logout();
		}

	}

	/**
	 * Builds the confirmation dialog on the activity; the negative button's listener is empty, so
	 * that button only closes the dialog.
	 */
	private void logout() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage("真的要退出登录吗？");
		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// On confirm, the stored account and password are overwritten with null
						// and the in-memory profile is dropped before the login fragment is shown,
						// so no saved credentials remain once that screen appears.
						ConfigureUtils.putString(getActivity(), "account", null);
						ConfigureUtils
								.putString(getActivity(), "password", null);
						SYApplication.userProfile=null;
						MessageManager.getInstance(_baseActivity).logout();
						RemindUtils.showRemindForMessage(_baseActivity,true);
						_baseActivity._syFragmentManager.showContent(
								LoginFragment.class.getName(), null);
					}
				});
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		AlertDialog notifyDlg = builder.create();
		notifyDlg.show();
	}
}
