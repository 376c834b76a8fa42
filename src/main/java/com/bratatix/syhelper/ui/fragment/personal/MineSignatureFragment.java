/*
 * Edits the personal signature, prefilled from the opener's parameter, with a live "n / 50"
 * character counter. The 完成 button returns the trimmed text to the profile screen under
 * TYPE_SIGNATURE.
 */
package com.bratatix.syhelper.ui.fragment.personal;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.ui.base.BaseFragment;
import com.bratatix.syhelper.utils.SYUIUtils;

public class MineSignatureFragment extends BaseFragment {

	EditText mEditText;
	TextView mTextView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		String signature = (String) _paramObj;
		View view = inflater.inflate(R.layout.mine_signature_fragment, null);
		mEditText = (EditText) view.findViewById(R.id.mine_signature_content);
		mTextView = (TextView) view.findViewById(R.id.mine_signature_textCount);
		// The watcher is attached before setText, so the prefilled text also updates the counter.
		mEditText.addTextChangedListener(mTextWatcher);
		mEditText.setText(signature);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setTitle("个性签名");
		setRightBtnTitle("完成");
	}

	@Override
	public void doClickRightBtn(View view) {
		super.doClickRightBtn(view);
		// The text is trimmed; an empty result makes the profile screen clear its signature.
		_baseActivity._syFragmentManager.popBack(MineProfileFragment.TYPE_SIGNATURE,
				mEditText.getText().toString().trim());
	}

	

	/** 记录输入框变化数量的部分 **/
	TextWatcher mTextWatcher = new TextWatcher() {
		private CharSequence temp;// 当前文本
		private int editStart;// 光标开始位置
		private int editEnd;// 光标结束位置

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Keeps the current text for afterTextChanged, which measures its length.
			temp = s;
		}

		@Override
		public void afterTextChanged(Editable s) {
			editStart = mEditText.getSelectionStart();
			editEnd = mEditText.getSelectionEnd();
			// The count shows the untrimmed length. Past 50, the span from one before the
			// selection start to the selection end is deleted and the text is set again, which
			// runs this watcher once more.
			mTextView.setText(temp.length() + " / 50");
			if (temp.length() > 50) {
				SYUIUtils.showToast(getActivity(), "你输入的字数已经超过了限制！");
				s.delete(editStart - 1, editEnd);
				int tempSelection = editStart;
				mEditText.setText(s);
				mEditText.setSelection(tempSelection);
			}
		}
	};
}
