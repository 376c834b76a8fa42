/*
 * Wraps Android SharedPreferences for app settings. Static helpers read and write the file
 * SYConfigure, or a per-user file named SYConfigure plus the userId. A lazily built shared
 * instance holds the SYConfigure preferences for flags, the saved version name and a Gson-encoded
 * settings list. getInstance must run before any instance method, since those read the static
 * sharedPreferences it fills; it also keeps the latest context, which isShowGuidePage casts to
 * Activity.
 */
package com.bratatix.syhelper.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.bratatix.syhelper.model.Setting;
import com.google.gson.Gson;

import java.util.List;

/**
 * 配置
 */
public class ConfigureUtils {

    /**
     * Opens SYConfigure on each call and does not need getInstance; a missing key reads back as
     * null.
     */
    public static void putString(Context context, String key, String value) {
        SharedPreferences mySharedPreferences = context.getSharedPreferences("SYConfigure", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static String getString(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("SYConfigure", Activity.MODE_PRIVATE);
        return sharedPreferences.getString(key, null);
    }

    /**
     * Static state shared by every caller of getInstance.
     */
    static Context mContext;
    static ConfigureUtils configureUtils;
    static SharedPreferences sharedPreferences;

    /**
     * Stores the context on every call, so the last caller's context wins, while the preferences
     * are bound only once, from the first context passed in.
     */
    public static ConfigureUtils getInstance(Context context) {
        mContext = context;
        if (configureUtils == null) {
            configureUtils = new ConfigureUtils();
        }
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences("SYConfigure", Activity.MODE_PRIVATE);
        }
        return configureUtils;
    }

    public boolean getIsFriendApply() {
        return sharedPreferences.getBoolean("friendApply", false);
    }

    public void setIsFriendApply(boolean isFriendApply) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("friendApply", isFriendApply);
        editor.apply();
    }

    /**
     * Does nothing for a null or empty userId. It uses commit, which writes synchronously, whereas
     * the other writers here use apply.
     */
    public static void putBoolean(Context context, String userId, String key, boolean value) {
        if (userId != null && !"".equals(userId)) {
            SharedPreferences mySharedPreferences = context.getSharedPreferences("SYConfigure" + userId, Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = mySharedPreferences.edit();
            editor.putBoolean(key, value);
            editor.commit();
        }
    }

    /**
     * Returns false when the userId is missing or the key is unset.
     */
    public static boolean getBoolean(Context context, String userId, String key) {
        boolean result = false;
        if (userId != null && !"".equals(userId)) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("SYConfigure" + userId, Activity.MODE_PRIVATE);
            result = sharedPreferences.getBoolean(key, false);
        }
        return result;
    }

    /**
     * 保存当前版本
     */
    public void setVersion(String version) {
        // Stores the value that isShowGuidePage compares with the current version name; until it
        // is called, the guide page is shown.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("SYHelperVersion", version);
        editor.apply();
    }

    /**
     * 获取保存的版本名称
     */
    private String getVersion() {
        return sharedPreferences.getString("SYHelperVersion", null);
    }

    /**
     * @return true : 首次启动或版本已变更
     */
    public boolean isShowGuidePage() {
        String oldVersion = getVersion();
        if (TextUtils.isEmpty(oldVersion))
            return true;
        // The context last passed to getInstance must be an Activity, or this cast throws
        // ClassCastException.
        String currentVersion = SYUIUtils.getVersionName((Activity) mContext);
        return !oldVersion.equals(currentVersion);
    }

    public void setSwitch(String name, boolean isCheck) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(name, isCheck);
        editor.apply();
    }

    public boolean getSwitch(String name) {
        // Unset switches default to true, while the other boolean reads default to false.
        return sharedPreferences.getBoolean(name, true);
    }

    public static final String NEW_MESSAGE_NOTIFY = "1";
    public static final String NEW_MESSAGE_VOICE = "2";
    public static final String NEW_MESSAGE_VIBRATE = "3";
    public static final String NEW_MESSAGE_SHOWCONTENT = "4";

    public void saveSettings(String json) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("settings", json);
        editor.apply();
    }

    /**
     * Changes only the first entry whose settingType equals type, then stores the whole list
     * again. If nothing matches, the same data is re-saved; if no settings are stored, nothing is
     * written.
     */
    public void saveSettingByType(String value, String type) {
        String json = sharedPreferences.getString("settings", null);
        if (json != null && !TextUtils.isEmpty(json)) {
            Setting settings = new Gson().fromJson(json, Setting.class);
            if (settings == null || settings.result == null || settings.result.size() < 1)
                return;
            for (int i = 0; i < settings.result.size(); i++) {
                if (settings.result.get(i).settingType.equals(type)) {
                    settings.result.get(i).value = value;
                    break;
                }
            }
            saveSettings(new Gson().toJson(settings));
        }
    }

    /**
     * Returns the first entry whose type matches, or null when nothing is stored, the list is
     * empty or no type matches.
     */
    public Setting getSettingByType(String type) {
        String json = sharedPreferences.getString("settings", null);
        if (json != null && !TextUtils.isEmpty(json)) {
            Setting settings = new Gson().fromJson(json, Setting.class);
            List<Setting> result = settings.result;
            if (result == null || result.size() < 1) {
                return null;
            }
            for (Setting setting : result) {
                if (setting.settingType.equals(type)) {
                    return setting;
                }
            }
        }
        return null;
    }
}
