/*
 * Edits an account name. onCreateView prefills the field from _paramObj, which must be a String or
 * null because of the cast. The save button pops back with TYPE_ACCOUNT and the trimmed text. When
 * the text is empty or only spaces, it shows a toast and stays on screen.
 */
package com.bratatix.syhelper.ui.fragment.personal;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.ui.base.BaseFragment;
import com.bratatix.syhelper.utils.SYUIUtils;

/**
 * 设置账号:
 */
public class MineAccountFragment extends BaseFragment implements View.OnClickListener {

	EditText editTextAccount;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.mine_account_fragment, null);
		this.editTextAccount = (EditText) view.findViewById(R.id.mine_account_account);

		this.editTextAccount.setText((String) this._paramObj);
		return view;
	}

	@Override
	public void initTitleBar() {
		super.initTitleBar();
		this.setTitle("设置账号");
		this.setRightBtnTitle("保存");
	}

	@Override
	public void doClickRightBtn(View v) {
		super.doClickRightBtn(v);
		
		// Trimming before the check means leading and trailing spaces are never handed back.
		String account = this.editTextAccount.getText().toString().trim();
		
		if (TextUtils.isEmpty(account)) {// 帐号不能为空
			SYUIUtils.showToast(this.getActivity(), "账号不能为空");

		} else {
			this._baseActivity._syFragmentManager.popBack(MineProfileFragment.TYPE_ACCOUNT, account);
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		}
	}
}
