/*
 * Lets the user thank a helper by giving back hearts on a rating bar and writing a message of at
 * most 100 characters, with a live counter kept by mTextWatcher. Tapping the title bar's right
 * button runs thanks. thanks checks that a Helper was passed in, that a rating was chosen and that
 * the trimmed message is not empty. It then POSTs them to /responses/like. On resultCode 0 it pops
 * back with MinePublishHelpFragment.THANKS_CODE; any other code only shows a failure toast.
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
import android.widget.RatingBar;
import android.widget.TextView;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.controller.Command;
import com.bratatix.syhelper.controller.RspAbstract;
import com.bratatix.syhelper.controller.SYApplication;
import com.bratatix.syhelper.model.Helper;
import com.bratatix.syhelper.ui.base.BaseFragment;
import com.bratatix.syhelper.utils.SYLog;
import com.bratatix.syhelper.utils.SYUIUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发帖评论的界面
 */
public class EvaluateFragment extends BaseFragment {

    EditText mEditText;
    TextView mTextView;
    RatingBar ratingBar;

    /**
     * Latest value from the rating bar, kept in sync by the listener. It stays 0 until the user
     * rates, and thanks refuses to send while it is 0. It goes out unchanged as the float
     * loveCount.
     */
    float star = 0;

    private Helper helper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The object handed to this fragment, cast to Helper. It supplies responseIdUser and
        // idRequest for the request, and a null here makes thanks return without any message.
        helper = (Helper) _paramObj;
        View view = inflater.inflate(R.layout.evaluate_fragment, null);
        mEditText = (EditText) view.findViewById(R.id.evaluate_message);
        mTextView = (TextView) view.findViewById(R.id.evaluate_count);

        ratingBar = (RatingBar) view.findViewById(R.id.evaluate_ratingBar);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                SYLog.i("","rating==>" + rating);
                star = rating;
            }
        });

        mEditText.addTextChangedListener(mTextWatcher);
        return view;
    }

    @Override
    public void initTitleBar() {
        super.initTitleBar();
        setTitle("感谢");
        setRightBtnTitle("发送");
    }

    @Override
    public void doClickRightBtn(View view) {
        super.doClickRightBtn(view);
        setRightBtnTitle("发送");
        thanks(helper);

    }


    /**
     * Keeps the counter in mTextView current and cuts the text back once it passes 100 characters.
     */
    TextWatcher mTextWatcher = new TextWatcher() {
        private CharSequence temp;//监听前的文本
        private int editStart;//光标开始位置
        private int editEnd;//光标结束位置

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
            // Remaining is counted down from 100, so 37 characters show 已写37字剩余63字. The counter is
            // written before the limit check.
            mTextView.setText("[已写" + temp.length() + "字" + "剩余" + (100 - temp.length()) + "字]");
            if (temp.length() > 100) {
                //超过100后给出提示
                SYUIUtils.showToast(getActivity(), "你输入的字数已经超过了限制！");
                // Removes the one character just before the cursor, the one most recently typed.
                // With 101 characters and the cursor at 101, delete(100, 101) leaves 100.
                s.delete(editStart - 1, editEnd);
                int tempSelection = editStart;
                mEditText.setText(s);
                mEditText.setSelection(tempSelection);
            }
        }
    };


    // 发帖
    private void thanks(Helper helper) {
        if (helper == null) {
            return;
        }

        if(star == 0){
            SYUIUtils.showToast(getActivity(), "还没有回赠爱心哦！");
            return;
        }
        if(TextUtils.isEmpty(mEditText.getText().toString().trim())){
            SYUIUtils.showToast(getActivity(), "还没有说感谢的话呢！");
            return;
        }

        // idUser is the helper's responseIdUser, not the signed-in user, and loveCount is the
        // rating as a float.
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("idUser", helper.responseIdUser);
        hashMap.put("loveCount", star);
        hashMap.put("idRequest", helper.idRequest);
        hashMap.put("contentText", mEditText.getText().toString().trim());

        _baseActivity._syFragmentManager.doRequest(true, "/responses/like", SYApplication.POST, hashMap, null,
                new RspAbstract() {
                    @Override
                    public void doSuccess(Command cmd, JSONObject rspObject) {
                        super.doSuccess(cmd, rspObject);
                        try {
                            // Only resultCode 0 counts as success. A missing resultCode throws
                            // JSONException, which is only printed, so the user sees no toast at
                            // all.
                            int resultCode = rspObject.getInt("resultCode");
                            if (resultCode == 0) {
                                SYUIUtils.showToast(getActivity(), "发布成功");
                                // Hands THANKS_CODE and no object back to the fragment this one
                                // returns to.
                                _baseActivity._syFragmentManager.popBack(MinePublishHelpFragment.THANKS_CODE, null);

                            } else {
                                SYUIUtils.showToast(getActivity(), "发布失败, 请重新发送");
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });

    }

}
