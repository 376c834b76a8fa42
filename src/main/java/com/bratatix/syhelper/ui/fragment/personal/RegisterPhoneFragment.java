/*
 * Collects a phone number and a password typed twice, validates them when the title bar's right
 * button ("下一步") is pressed, and asks the user to confirm the number in a dialog. It takes the
 * bundle passed in as the fragment parameter (_paramObj) in onCreateView. After confirmation it
 * adds phone and password to that same bundle and shows RegisterCodeFragment with it. So later
 * steps receive whatever earlier screens stored plus these two values.
 */
package com.bratatix.syhelper.ui.fragment.personal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.ui.base.BaseFragment;
import com.bratatix.syhelper.utils.SYTextUtil;
import com.bratatix.syhelper.utils.SYUIUtils;

/**
 * 注册：输入手机号码
 *
 */
public class RegisterPhoneFragment extends BaseFragment {
    private EditText phone;
    private EditText password;
    private EditText passwordRepeat;
    private CheckBox checkBox;
    /**
     * Parameter bundle from the previous screen. The confirm handler writes into it, so it has to
     * be non-null by the time the user confirms.
     */
    private Bundle bundle;

    /**
     * Kept as a field because the button listeners are created before the dialog exists.
     * builder.create() assigns it before show(), so it is set by the time either button can be
     * clicked.
     */
    AlertDialog alertDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The incoming parameter is extended in place rather than replaced by a new Bundle. A
        // non-Bundle parameter would throw ClassCastException here.
        bundle = (Bundle) _paramObj;
        View view = inflater.inflate(R.layout.register_phone_fragment, null);
        phone = (EditText) view
                .findViewById(R.id.register_phone_mobile_edittext);
        password = (EditText) view
                .findViewById(R.id.register_phone_password_edittext);
        passwordRepeat = (EditText) view
                .findViewById(R.id.register_phone_password_repeat_edittext);
        checkBox = (CheckBox) view
                .findViewById(R.id.register_phone_agreement_checkbox);
        password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        return view;
    }

    @Override
    public void initTitleBar() {
        super.initTitleBar();
        setTitle("注册");
        setRightBtnTitle("下一步");
    }

    @Override
    public void doClickRightBtn(View v) {
        super.doClickRightBtn(v);
        checkPhone(phone, password);
    }

    /**
     * Only the first failing check shows a toast, in this order: agreement checkbox, empty phone,
     * empty password, empty repeat, mismatch, too short, too long. Every input is trimmed first,
     * so a password of spaces counts as empty.
     */
    private void checkPhone(EditText phone, final EditText password) {
        final String phoneStr = phone.getText().toString().trim();
        final String passwordStr = password.getText().toString().trim();
        final String passwordRepeatStr = passwordRepeat.getText().toString()
                .trim();
        if (!checkBox.isChecked()) {
            SYUIUtils.showToast(getActivity(), "请同意使用条款和隐私协议");
        } else if (TextUtils.isEmpty(phoneStr)) {
            SYUIUtils.showToast(getActivity(), "手机号不能为空");
        } else if (TextUtils.isEmpty(passwordStr)) {
            SYUIUtils.showToast(getActivity(), "请输入密码");
        } else if (TextUtils.isEmpty(passwordRepeatStr)) {
            SYUIUtils.showToast(getActivity(), "请输入确认密码");
        } else if (!passwordStr.equals(passwordRepeatStr)) {
            SYUIUtils.showToast(getActivity(), "密码与确认密码不一致");
        } else if (SYTextUtil.getWordCount(passwordStr) < 6) {
            SYUIUtils.showToast(getActivity(), "密码不能少于6位");
        } else if (SYTextUtil.getWordCount(passwordStr) > 20) {
            SYUIUtils.showToast(getActivity(), "密码不能大于20位");
        } else {
            // Reached only when every check passes. The number is shown once more so the user can
            // correct it before any request is made.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("确认手机号码");
            builder.setMessage("验证码短信将发送到此号码:" + "\n" + phoneStr);
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    alertDialog.dismiss();
                    // The keys "phone" and "password" are the ones RegisterProfileFragment later
                    // reads back from its parameter bundle.
                    bundle.putString("phone", phoneStr);
                    bundle.putString("password", passwordStr);
                    _baseActivity._syFragmentManager.showContent(
                            RegisterCodeFragment.class.getName(), bundle);
                }
            });

            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    alertDialog.dismiss();
                }
            });

            alertDialog = builder.create();

            alertDialog.show();
        }
    }
}
