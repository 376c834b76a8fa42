/*
 * Collects a short custom thanks message and hands it back to the fragment below it in the stack.
 * The title bar's right button triggers doFeedback. doFeedback rejects blank text and otherwise
 * pops back with CUSTOM_RESULT_CODE and the trimmed message. PublishHelpFragment.onFragmentResult
 * matches that code and shows the message as the thanks text. While the user types, a TextWatcher
 * keeps a written/remaining counter up to date and cuts input back once it passes 10 characters.
 */
package com.bratatix.syhelper.ui.fragment.home;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.ui.base.BaseFragment;
import com.bratatix.syhelper.utils.SYUIUtils;

public class PublishHelpCustomFragment extends BaseFragment {
    /**
     * Result code sent with popBack; PublishHelpFragment.onFragmentResult checks for it to fill
     * its thanks label.
     */
    public static final int CUSTOM_RESULT_CODE = 1446;
    EditText mEditText;
    TextView mTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.publish_help_custom_fragment, null);
        mEditText = (EditText) view.findViewById(R.id.feedback_message);
        mTextView = (TextView) view.findViewById(R.id.feedback_count);
        // mTextWatcher is a field initializer, so it is already assigned by the time onCreateView
        // attaches it.
        mEditText.addTextChangedListener(mTextWatcher);
        return view;
    }

    @Override
    public void initTitleBar() {
        super.initTitleBar();
        setTitle("答谢");
        setRightBtnTitle("完成");
    }

    @Override
    public void doClickRightBtn(View sender) {
        super.doClickRightBtn(sender);
        doFeedback();
    }

    /**
     * onTextChanged stores the whole current text in temp, and afterTextChanged measures that
     * text. For example, typing an eleventh character gives num 11 and a remaining count of -1. It
     * then shows the toast and deletes from one before the cursor start to the cursor end. Finally
     * it writes the text back and puts the cursor at the recorded start.
     */
    TextWatcher mTextWatcher = new TextWatcher() {
        private CharSequence temp;//当前文本
        private int editStart;//光标开始位置
        private int editEnd;//光标结束位置
        final private int charMaxNum = 10;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            temp = s;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            editStart = mEditText.getSelectionStart();
            editEnd = mEditText.getSelectionEnd();
            // This is the length of the full text, not of the last edit.
            final int num = temp.length();//已输入的字数
            mTextView.setText("[已写" + num + "字剩余" + (charMaxNum - num) + "字]");
            if (num > charMaxNum) {
                SYUIUtils.showToast(getActivity(), "超过了" + charMaxNum + "个字符啦");
                s.delete(editStart - 1, editEnd);
                int tempSelection = editStart;
                mEditText.setText(s);
                mEditText.setSelection(tempSelection);
            }
        }
    };

    private void doFeedback() {
        // Trimming means input made only of whitespace counts as empty and is rejected.
        final String message = mEditText.getText().toString().trim();
        if (TextUtils.isEmpty(message)) {
            SYUIUtils.showToast(getActivity(), "答谢不能为空");
        } else {
            _baseActivity._syFragmentManager.popBack(CUSTOM_RESULT_CODE, message);
        }
    }

}
