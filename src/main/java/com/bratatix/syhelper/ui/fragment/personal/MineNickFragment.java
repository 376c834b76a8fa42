/*
 * Lets the user edit a nickname that arrives prefilled from the opener's parameter. The title
 * bar's save button validates the text and hands it back to the profile screen under the nickname
 * result code.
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
import com.bratatix.syhelper.utils.SYTextUtil;
import com.bratatix.syhelper.utils.SYUIUtils;

public class MineNickFragment extends BaseFragment implements View.OnClickListener{
	EditText editTextNick;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.mine_nick_fragment, null);
	
		editTextNick = (EditText)view.findViewById(R.id.mine_nick_name);
		// The parameter object is cast to String; the profile screen passes the nickname text it
		// is currently showing.
		editTextNick.setText((String)_paramObj);
		return view;
	}
	
	@Override
	public void initTitleBar() {
		super.initTitleBar();
		setTitle("设置昵称");
		setRightBtnTitle("保存");
	}
	
	
	@Override
	public void doClickRightBtn(View view) {
		super.doClickRightBtn(view);
		String nick = editTextNick.getText().toString().trim();
		if(TextUtils.isEmpty(nick)){
			SYUIUtils.showToast(getActivity(), "昵称不能为空");
		}else if(SYTextUtil.getWordCount(nick)>20){
			SYUIUtils.showToast(getActivity(), "昵称最多20个字符(1个中文占2个字符)");
		}else{
			// The profile screen's onFragmentResult receives TYPE_NICK with this text, sets its
			// nick view and saves the whole profile.
			_baseActivity._syFragmentManager.popBack(MineProfileFragment.TYPE_NICK, nick);
		}
		
	}
	
	
	@Override
	public void onClick(View view) {
		view.getId();
	}
}
