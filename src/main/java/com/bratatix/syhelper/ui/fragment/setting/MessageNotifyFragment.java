/*
 * Lets the user toggle four notification switches: a master switch plus sound, vibration and
 * showing message content. The switches start from values read through ConfigureUtils. Each click
 * stores the new state locally at once and then posts it to /settingAttributes/add; only after a
 * successful reply is the value saved again with saveSettingByType. Turning the master switch off
 * also turns the other three off.
 */
package com.bratatix.syhelper.ui.fragment.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.controller.Command;
import com.bratatix.syhelper.controller.RspAbstract;
import com.bratatix.syhelper.controller.SYApplication;
import com.bratatix.syhelper.ui.base.BaseFragment;
import com.bratatix.syhelper.ui.widget.CustomSwitch;
import com.bratatix.syhelper.utils.ConfigureUtils;
import com.bratatix.syhelper.utils.SYUIUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class MessageNotifyFragment extends BaseFragment implements CustomSwitch.OnSwitchClickListener {

    CustomSwitch messageNotify;
    CustomSwitch voice;
    CustomSwitch vibrate;
    CustomSwitch showcontent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.message_notify_fragment,null);
        messageNotify = (CustomSwitch) view.findViewById(R.id.message_notify_messagenotify);
        voice = (CustomSwitch) view.findViewById(R.id.message_notify_voice);
        vibrate = (CustomSwitch) view.findViewById(R.id.message_notify_vibrate);
        showcontent = (CustomSwitch) view.findViewById(R.id.message_notify_showcontent);
        messageNotify.setOnSwitchClickListener(this);
        voice.setOnSwitchClickListener(this);
        vibrate.setOnSwitchClickListener(this);
        showcontent.setOnSwitchClickListener(this);
        initSwitchStatus();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle("消息提醒");
    }

    /**
     * Each switch shows the stored value for its key, so reopening the page shows the last locally
     * saved state.
     */
    private void initSwitchStatus() {
        ConfigureUtils configureUtils = ConfigureUtils.getInstance(getActivity());
        messageNotify.setCheck(configureUtils.getSwitch(ConfigureUtils.NEW_MESSAGE_NOTIFY));
        voice.setCheck(configureUtils.getSwitch(ConfigureUtils.NEW_MESSAGE_VOICE));
        vibrate.setCheck(configureUtils.getSwitch(ConfigureUtils.NEW_MESSAGE_VIBRATE));
        showcontent.setCheck(configureUtils.getSwitch(ConfigureUtils.NEW_MESSAGE_SHOWCONTENT));
    }

    /**
     * Maps the clicked switch to its settings key and to the label sent as the setting name.
     */
    @Override
    public void onSwitchClick(View v, boolean isCheck) {
        String type = null;
        String tag = null;
        int id = v.getId();
        if (id == R.id.message_notify_messagenotify) {
            type = ConfigureUtils.NEW_MESSAGE_NOTIFY;
            tag = "接收新消息提醒";
            // Turning the master switch off clears all four stored values and switches, but only
            // one request is sent, for the master key; the other three change locally only.
            // Turning it on falls through to the common path, which changes just the master
            // switch.
            if (!isCheck) {
                ConfigureUtils.getInstance(getActivity()).setSwitch(ConfigureUtils.NEW_MESSAGE_NOTIFY, isCheck);
                messageNotify.setCheck(isCheck);
                ConfigureUtils.getInstance(getActivity()).setSwitch(ConfigureUtils.NEW_MESSAGE_VOICE, isCheck);
                voice.setCheck(isCheck);
                ConfigureUtils.getInstance(getActivity()).setSwitch(ConfigureUtils.NEW_MESSAGE_VIBRATE, isCheck);
                vibrate.setCheck(isCheck);
                ConfigureUtils.getInstance(getActivity()).setSwitch(ConfigureUtils.NEW_MESSAGE_SHOWCONTENT, isCheck);
                showcontent.setCheck(isCheck);
                doSettingValue(isCheck, type, tag);
                return;
            }
        } else if (id == R.id.message_notify_voice) {
            type = ConfigureUtils.NEW_MESSAGE_VOICE;
            tag = "声音";
        } else if (id == R.id.message_notify_vibrate) {
            type = ConfigureUtils.NEW_MESSAGE_VIBRATE;
            tag = "振动";
        } else if (id == R.id.message_notify_showcontent) {
            type = ConfigureUtils.NEW_MESSAGE_SHOWCONTENT;
            tag = "提醒时显示消息内容";
        }
        // The local value is written before the request, so it stays changed even if the request
        // fails.
        ConfigureUtils.getInstance(getActivity()).setSwitch(type, isCheck);
        doSettingValue(isCheck, type, tag);

    }
    //设置开关的值
    private void doSettingValue(boolean isCheck, final String type, String tag) {
        // The server and saveSettingByType both receive the state as a string: 1 for on, 0 for
        // off.
        final String settingValue;
        if (isCheck)
            settingValue = "1";
        else
            settingValue = "0";
        HashMap<String, Object> map = new HashMap<String, Object>();
        // Needs SYApplication.userProfile to be non-null.
        int idUser = SYApplication.userProfile.idUser;
        map.put("settingName", tag);
        map.put("settingType", type);
        map.put("idUser", idUser);
        map.put("value", settingValue);
        _baseActivity._syFragmentManager.doRequest(true, "/settingAttributes/add", SYApplication.POST, map, null, new RspAbstract() {
            @Override
            public void doSuccess(Command cmd, JSONObject rspObject) {
                super.doSuccess(cmd, rspObject);
                SYUIUtils.showToast(getActivity(), "设置成功");
                // This save uses the string value by type, separately from the boolean setSwitch
                // call made before the request.
                ConfigureUtils.getInstance(getActivity()).saveSettingByType(settingValue, type);
            }
        });

    }
}
