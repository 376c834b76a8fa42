/*
 * Holds process-wide static SDK state: the Android Context, the package name used for lookups and
 * the notification options. Calling setContext first also replaces packageName with the context's
 * own, and a later setPackageName changes which package's metadata isDebugLogEnabled reads.
 * Without a context, the debug flag is always false.
 */
package com.yuntongxun.ecsdk.platformtools;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.yuntongxun.ecsdk.ECNotifyOptions;
import com.yuntongxun.ecsdk.log.LogUtil;

public final class ECApplicationContext {

    private static final String TAG = "ECSDK.ECApplicationContext";

    private static Context context = null;

    private static String packageName = "com.yuntongxun.ecsdk";
    // 通知策略配置
    private static ECNotifyOptions notifyOptions ;


    public final static Context getContext() {
        return context;
    }

    /**
     * 配置ECSDK上下文
     */
    public final static void setContext(Context ctx) {
        context = ctx;
        // ctx must be non-null, since its package name is read right away.
        packageName = context.getPackageName();
        LogUtil.d(TAG, "setup application context for package: "+packageName);
    }

    /**
     * 设置包名
     */
    public final static void setPackageName(String pn) {
        packageName = pn;
    }

    /**
     * 返回包名
     */
    public final static String getPackageName() {
        return packageName;
    }

    public static boolean isDebugLogEnabled() {
        boolean isDebugLogEnabled = false;
        if(context != null) {
            try {
                // Reads the manifest meta-data of packageName, which may differ from the context's
                // own package; a missing DEBUG_LOG key gives false.
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                if(info!= null && info.metaData != null) {
                    isDebugLogEnabled = info.metaData.getBoolean("DEBUG_LOG");
                }
            } catch (PackageManager.NameNotFoundException e) {
                // An unknown package name is only printed, so the result stays false.
                e.printStackTrace();
            }
        }
        return isDebugLogEnabled;
    }

    public static ECNotifyOptions getNotifyOptions(){
        // Returns the stored options, which start out null.
        return notifyOptions;
    }


}
