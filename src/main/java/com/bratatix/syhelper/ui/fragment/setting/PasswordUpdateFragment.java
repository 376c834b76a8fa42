/*
 * Changes the logged-in user's password: the user enters the old password and the new one twice,
 * and the right title-bar button submits them to /users/password. A mismatch marker shows while
 * the repeat field differs from the new password. On success, the new password is stored in the
 * user profile and in preferences, and the fragment pops back with SYApplication.LOGINED after
 * asking the user to log in again.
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

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.controller.Command;
import com.bratatix.syhelper.controller.RspAbstract;
import com.bratatix.syhelper.controller.SYApplication;
import com.bratatix.syhelper.ui.base.BaseFragment;
import com.bratatix.syhelper.utils.ConfigureUtils;
import com.bratatix.syhelper.utils.SYUIUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class PasswordUpdateFragment extends BaseFragment {

    private EditText passwordOld;
    private EditText password;
    private EditText passwordRepeat;
    private View passwordRequired;
    /**
     * Trimmed field values, refreshed both by the watcher and on submit.
     */
    String passwordOldStr,passwordStr,passwordRepeatStr;
    /**
     * True only while the trimmed new and repeat values are equal.
     */
    private boolean passwordRequiredFlag = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.password_update_fragment, null);
        passwordOld = (EditText) view.findViewById(R.id.password_update_password_old);
        password = (EditText) view.findViewById(R.id.password_update_password);
        passwordRepeat = (EditText) view.findViewById(R.id.password_update_password_repeat);
        passwordRequired = view.findViewById(R.id.password_update_password_required);
        // Only the repeat field is watched, so editing the new-password field afterwards does not
        // update the marker; submit recomputes it.
        passwordRepeat.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the marker on every change, and afterTextChanged hides it again if the
                // values match.
                passwordRequired.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                passwordStr = password.getText().toString().trim();
                passwordRepeatStr = passwordRepeat.getText().toString().trim();
                if (passwordStr.equals(passwordRepeatStr)) {
                    passwordRequired.setVisibility(View.GONE);
                    passwordRequiredFlag = true;
                } else {
                    passwordRequired.setVisibility(View.VISIBLE);
                    passwordRequiredFlag = false;
                }
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle("修改密码");
        setRightBtnTitle("完成");
    }

    @Override
    public void doClickRightBtn(View v) {
        super.doClickRightBtn(v);
        doReSetPassword();
    }

    private void doReSetPassword() {
        passwordOldStr = passwordOld.getText().toString().trim();
        passwordStr = password.getText().toString().trim();
        passwordRepeatStr = passwordRepeat.getText().toString().trim();
        // Recomputed here because the flag can be stale after edits to the new-password field. Two
        // empty fields compare equal, which is why the emptiness checks follow.
        passwordRequiredFlag = passwordStr.equals(passwordRepeatStr);
        passwordRequired.setVisibility(passwordRequiredFlag ? View.GONE : View.VISIBLE);
        // Sends only when all three trimmed values are non-empty and the two new values match; for
        // example, old abc with new x and repeat x is sent. Otherwise nothing is sent, and only
        // the marker reflects a mismatch.
        if (!TextUtils.isEmpty(passwordStr) && !TextUtils.isEmpty(passwordRepeatStr) && !TextUtils.isEmpty(passwordOldStr) && passwordRequiredFlag) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            int idUser = SYApplication.userProfile.idUser;
            map.put("idUser", idUser);
            map.put("oldPassword", passwordOldStr);
            map.put("newPassword", passwordStr);
            _baseActivity._syFragmentManager.doRequest(true, "/users/password", SYApplication.POST, map, null, new RspAbstract() {
                @Override
                public void doSuccess(Command cmd, JSONObject rspObject) {
                    // The stored password is the trimmed value, the same one that was sent.
                    SYApplication.userProfile.password = passwordStr;
                    ConfigureUtils.putString(getActivity(), "password", passwordStr);
                    SYUIUtils.showToast(getActivity(), "更改密码成功, 请重新登录");
                    _baseActivity._syFragmentManager.popBack(SYApplication.LOGINED,null);
                }
            });
        }

    }
}
