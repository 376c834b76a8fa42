/*
 * Registration step that requests an SMS code for the phone in the parameter Bundle, checks the
 * user's entry against the code the server returns, and then forwards the Bundle to
 * RegisterProfileFragment. One Handler drives two once-a-second countdowns. A 60-second resend
 * lockout updates the timer label and re-enables the send link at zero. A 120-second validity
 * window is checked when "next" is tapped. getValidateCode runs when the view is created and on
 * each tap of the send link, and a successful response restarts the countdowns.
 */
package com.bratatix.syhelper.ui.fragment.personal;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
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
import com.bratatix.syhelper.utils.SYLog;
import com.bratatix.syhelper.utils.SYUIUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 输入验证码
 */
public class RegisterCodeFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Counts are in seconds; each tick of the runnables below is posted 1000 ms apart.
     */
    private static final int countGetCode = 60;
    private static final int countInputCode = 120;
    /**
     * Filled lazily from _paramObj in getValidateCode and then reused; doClickRightBtn refuses to
     * move on while it is null.
     */
    private Bundle bundle;
    private TextView timerView;
    private View codeRequiredView;
    private EditText codeView;
    private TextView sendView;

    private int timeGetCode = countGetCode;
    private int timeInputCode = countInputCode;
    /**
     * Starts empty, and doClickRightBtn rejects empty input, so nothing can pass before a code has
     * been received.
     */
    private String validateCode = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.register_code_fragment, null);
        timerView = (TextView) view.findViewById(R.id.register_code_timer);
        codeRequiredView = view.findViewById(R.id.register_code_required);
        codeView = (EditText) view.findViewById(R.id.register_code_edittext);
        codeView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                codeRequiredView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        sendView = (TextView) view.findViewById(R.id.register_code_send);
        sendView.setOnClickListener(this);
        // The send link starts grey and unclickable; runnableGetCode makes it clickable again when
        // the resend countdown reaches zero.
        sendView.setTextColor(Color.DKGRAY);
        sendView.setClickable(false);
        getValidateCode();
        return view;
    }

    @Override
    public void initTitleBar() {
        super.initTitleBar();
        setTitle("注册");
        setRightBtnTitle("下一步");
    }

    @Override
    public void doClickRightBtn(View view) {
        super.doClickRightBtn(view);
        // timeInputCode starts at 120, so before any code arrives this branch is skipped and the
        // comparison below fails instead.
        if (timeInputCode <= 0) {
            SYUIUtils.showTaostForError(getActivity(), "验证码已经过期");
        } else {
            String validateCodeStr = codeView.getText().toString().trim();
            // All three must hold: non-empty input, an exact match with the server's code, and a
            // Bundle to pass on.
            if (!TextUtils.isEmpty(validateCodeStr) && validateCode.equals(validateCodeStr) && bundle != null) {
                codeRequiredView.setVisibility(View.INVISIBLE);
                _baseActivity._syFragmentManager.showContent(RegisterProfileFragment.class.getName(), bundle);
            } else {
                codeRequiredView.setVisibility(View.VISIBLE);
            }

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.register_code_send:
                getValidateCode();
                break;
            default:
                break;
        }
    }

    /**
     * Created with no looper argument, so it uses the looper of the thread that builds the
     * fragment, and both runnables touch views on that thread.
     */
    private Handler handler = new Handler();

    Runnable runnableGetCode = new Runnable() {
        @Override
        public void run() {
            // Pre-decrement: the first tick shows "59 '", and the sixtieth shows "0 '" and stops
            // the chain.
            timerView.setText((--timeGetCode) + " '");
            if (timeGetCode > 0) {
                handler.postDelayed(this, 1000);
            } else {
                handler.removeCallbacks(runnableGetCode);
                timerView.setVisibility(View.INVISIBLE);
                sendView.setClickable(true);
                sendView.setVisibility(View.VISIBLE);
            }
        }
    };

    Runnable runnableInputCode = new Runnable() {
        @Override
        public void run() {
            // Counts down silently; after 120 ticks it reaches 0 and doClickRightBtn reports the
            // code as expired.
            --timeInputCode;
            if (timeInputCode > 0) {
                handler.postDelayed(this, 1000);
            } else {
                handler.removeCallbacks(runnableInputCode);
            }
        }
    };

    /**
     * Resets the lockout to 60 seconds, hides the send link and shows the timer until
     * runnableGetCode finishes.
     */
    private void startHandlerGetCode() {
        timeGetCode = countGetCode;
        handler.postDelayed(runnableGetCode, 1000);
        codeRequiredView.setVisibility(View.INVISIBLE);
        timerView.setVisibility(View.VISIBLE);
        sendView.setClickable(false);
        sendView.setVisibility(View.INVISIBLE);
    }

    private void startHandlerInputCode() {
        timeInputCode = countInputCode;
        // Removing any pending tick first keeps a resend from running two chains that would drain
        // the window twice as fast.
        handler.removeCallbacks(runnableInputCode);
        handler.postDelayed(runnableInputCode, 1000);

    }

    private void getValidateCode() {
        // The Bundle is read once; later sends reuse it, and a null parameter would fail on
        // getString below.
        if (bundle == null) bundle = (Bundle) _paramObj;
        String phone = bundle.getString("phone");
        SYLog.i("", "phone==>" + phone);
        if (!TextUtils.isEmpty(phone)) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("mobile", phone);
            _baseActivity._syFragmentManager.doRequest(true, "/users/validateSMS", SYApplication.POST, map, this, new RspAbstract() {
                @Override
                public void doSuccess(Command cmd, JSONObject rspObject) {
                    super.doSuccess(cmd, rspObject);
                    SYLog.i("", "doSuccess run");
                    if (rspObject != null) {
                        try {
                            JSONObject result = rspObject.getJSONObject("result");
                            SYUIUtils.showToast(_baseActivity, "验证码正在发送,请注意查看");
                            RegisterCodeFragment.this.validateCode = result.getString("validateCode");
                            SYLog.i("", "validateCode received");
                            startHandlerGetCode();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Runs even when parsing failed, restarting the 120-second window; in that
                        // case startHandlerGetCode was skipped, so the timer and send link are
                        // left as they were.
                        startHandlerInputCode();
                    }
                }
            });
        }
    }

}
