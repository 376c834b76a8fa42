/*
 * Collects free-text feedback with a live count against a limit of 200 and posts it to
 * /feedbacks/add when the title bar's right button is pressed. The watcher updates the counter and
 * trims input once the count passes 200. On a successful post, a thanks toast is shown and the
 * fragment is popped.
 */
package com.bratatix.syhelper.ui.fragment.setting;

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
import com.bratatix.syhelper.controller.Command;
import com.bratatix.syhelper.controller.RspAbstract;
import com.bratatix.syhelper.controller.SYApplication;
import com.bratatix.syhelper.ui.base.BaseFragment;
import com.bratatix.syhelper.utils.SYTextUtil;
import com.bratatix.syhelper.utils.SYUIUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class FeedbackFragment extends BaseFragment {

    EditText mEditText;
    TextView mTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.feedback_fragment,null);
        mEditText = (EditText) view.findViewById(R.id.feedback_message);
        mTextView = (TextView) view.findViewById(R.id.feedback_count);
        mEditText.addTextChangedListener(mTextWatcher);
        return view;
    }

    /**
     * onTextChanged stores the current text in temp, and afterTextChanged counts that text with
     * SYTextUtil.getWordCount, so the counter follows the latest edit.
     */
    TextWatcher mTextWatcher = new TextWatcher() {
        private CharSequence temp;
        private int editStart;
        private int editEnd;
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            temp = s;
        }

        @Override
        public void afterTextChanged(Editable s) {
            editStart = mEditText.getSelectionStart();
            editEnd = mEditText.getSelectionEnd();
            int wordCount = SYTextUtil.getWordCount(temp.toString());
            // Remaining is 200 minus the count and can be negative; for example, a count of 203
            // shows remaining -3 before trimming.
            mTextView.setText("[已写"+ (wordCount) + "字" + "剩余"+ (200 - wordCount) +"字]");
            if(wordCount > 200){
                SYUIUtils.showToast(getActivity(), "你输入的字数已经超过了限制！");
                // Deletes from one position before the selection start up to the selection end,
                // which removes the character just before the cursor plus any selected text.
                s.delete(editStart - 1, editEnd);
                int tempSelection = editStart;
                // The edited text is set back into the field and the cursor is restored to the old
                // selection start.
                mEditText.setText(s);
                mEditText.setSelection(tempSelection);
            }

        }
    };
    @Override
    public void initTitleBar() {
        super.initTitleBar();
        setTitle("意见反馈");
        setRightBtnTitle("提交");
    }

    @Override
    public void doClickRightBtn(View v) {
        super.doClickRightBtn(v);
        doFeedback();
    }

    private void doFeedback() {
        // The text is trimmed, so whitespace-only content counts as empty and is refused with a
        // toast.
        String feedBackContent = mEditText.getText().toString().trim();
        if(TextUtils.isEmpty(feedBackContent)) {
            SYUIUtils.showToast(getActivity(), "反馈内容不能为空");
        } else {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("textContent", feedBackContent);
            // Reads idUser from SYApplication.userProfile, which must be set before submitting.
            map.put("idUser", SYApplication.userProfile.idUser);
            _baseActivity._syFragmentManager.doRequest(true, "/feedbacks/add", SYApplication.POST, map, null,  new RspAbstract() {
                @Override
                public void doSuccess(Command cmd, JSONObject rspObject) {
                    super.doSuccess(cmd, rspObject);
                    SYUIUtils.showToast(getActivity(), "谢谢你的意见");
                    _baseActivity._syFragmentManager.popBack();
                }
            });
        }

    }
}
