/*
 * Resets a forgotten password for the phone number passed in as the fragment parameter. When the
 * view is created it asks "/users/forgetPasswordSMS" to send a code and keeps the code the server
 * returns. Two text watchers keep two flags: one is set when the typed code matches that stored
 * code, the other when both password fields match and are non-empty. Tapping the right title
 * button rechecks the passwords. Only when both flags are true does it post the phone and new
 * password to "/users/forgetPasswordReset", then save the credentials locally and pop back.
 */
package com.bratatix.syhelper.ui.fragment.personal;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.controller.Command;
import com.bratatix.syhelper.controller.RspAbstract;
import com.bratatix.syhelper.controller.SYApplication;
import com.bratatix.syhelper.ui.base.BaseFragment;
import com.bratatix.syhelper.utils.ConfigureUtils;
import com.bratatix.syhelper.utils.SYUIUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 找回密码
 */
public class PasswordGetFragment extends BaseFragment {
    private EditText validateCode;
    private EditText password;
    private EditText passwordRepeat;
    private View validateCodeRequired;
    private View passwordRequired;
    /**
     * Both flags start false, so the reset request cannot be sent until the watchers (and
     * doReSetPassword for the password) have set them true.
     */
    private boolean validateCodeRequiredFlag = false;
    private boolean passwordRequiredFlag = false;
    private String phoneStr;
    private String validateCodeStr;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The phone number arrives as the fragment's parameter object and is cast straight to
        // String; it is reused by both requests.
        phoneStr = (String) _paramObj;
        View view = inflater.inflate(R.layout.password_get_fragment, null);
        validateCode = (EditText) view.findViewById(R.id.password_get_code);
        password = (EditText) view.findViewById(R.id.password_get_password);
        passwordRepeat = (EditText) view.findViewById(R.id.password_get_password_repeat);
        validateCodeRequired = view.findViewById(R.id.password_get_code_required);
        passwordRequired = view.findViewById(R.id.password_get_password_required);

        validateCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Hides the hint on every keystroke; afterTextChanged then decides whether it
                // should be shown again.
                validateCodeRequired.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                String validateCodeInputStr = validateCode.getText().toString().trim();
                // Compares the trimmed input with the code from the SMS response; until that
                // response arrives validateCodeStr is null, so equals is false and every input
                // counts as wrong.
                if (TextUtils.isEmpty(validateCodeInputStr) || !validateCodeInputStr.equals(validateCodeStr)) {
                    validateCodeRequired.setVisibility(View.VISIBLE);
                    validateCodeRequiredFlag = false;
                } else {
                    validateCodeRequired.setVisibility(View.GONE);
                    validateCodeRequiredFlag = true;
                }
            }

        });

        // Only the repeat field is watched, so typing in the first password field alone does not
        // update passwordRequiredFlag; doReSetPassword recomputes it for that reason.
        passwordRepeat.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                passwordRequired.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                String passwordStr = password.getText().toString();
                String passwordRepeatStr = passwordRepeat.getText().toString();

                // The comparison is on untrimmed text, so "abc" and "abc " are treated as
                // different and the flag stays false.
                if (TextUtils.isEmpty(passwordStr) || TextUtils.isEmpty(passwordRepeatStr) || !passwordStr.equals(passwordRepeatStr)) {
                    passwordRequired.setVisibility(View.VISIBLE);
                    passwordRequiredFlag = false;
                } else {
                    passwordRequired.setVisibility(View.GONE);
                    passwordRequiredFlag = true;
                }
            }
        });
        // The SMS request is made from onCreateView, so it is sent again each time this view is
        // created.
        getCode();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle("找回密码");
        setRightBtnTitle("完成");
        setRightBtnVisiable(View.VISIBLE);
    }

    @Override
    public void doClickRightBtn(View view) {
        super.doClickRightBtn(view);
        doReSetPassword();
    }

    public void onClick(View v) {

    }

    private void doReSetPassword() {
        // Recomputes the password flag from the current text, covering edits to the first field
        // that no watcher saw; the code flag is used as the watcher last left it.
        passwordRequiredFlag = password.length() > 0 && password.getText().toString().equals(passwordRepeat.getText().toString());
        passwordRequired.setVisibility(passwordRequiredFlag ? View.GONE : View.VISIBLE);
        if (validateCodeRequiredFlag && passwordRequiredFlag) {
            // The value sent is the trimmed password, while the match check above used the
            // untrimmed text.
            final String passwordStr = password.getText().toString().trim();
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("mobile", phoneStr);
            map.put("newPassword", passwordStr);
            _baseActivity._syFragmentManager.doRequest(true, "/users/forgetPasswordReset", SYApplication.POST, map, null, new RspAbstract() {
                @Override
                public void doSuccess(Command cmd, JSONObject rspObject) {
                    // On success the phone and new password are stored under the keys "account"
                    // and "password" before the user is sent back.
                    ConfigureUtils.putString(getActivity(), "account", phoneStr);
                    ConfigureUtils.putString(getActivity(), "password", passwordStr);
                    SYUIUtils.showToast(getActivity(), "重置密码成功, 请重新登录");
                    // Pops the fragment stack back to the tag held in SYApplication._fragmentTag.
                    _baseActivity._syFragmentManager.popBack(SYApplication._fragmentTag);
                }
            });
        }
    }

    private void getCode() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("mobile", phoneStr);
        _baseActivity._syFragmentManager.doRequest(true, "/users/forgetPasswordSMS", SYApplication.POST, map, this, new RspAbstract() {
            @Override
            public void doSuccess(Command cmd, JSONObject rspObject) {
                // A null response or a missing "result" or "validateCode" leaves validateCodeStr
                // unset; the JSONException is only printed, so the code field can then never
                // validate.
                if (rspObject != null) {
                    try {
                        JSONObject resultObject = rspObject.getJSONObject("result");
                        validateCodeStr = resultObject.getString("validateCode");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
