// Stand-in for ECNotifyOptions of Yuntongxun's IM SDK (com.yuntongxun.ecsdk): notification
// settings, which platformtools.ECApplicationContext holds; the stand-in posts no notifications.
package com.yuntongxun.ecsdk;

/**
 * Notification settings of the SDK (none are used: the app posts its own notifications).
 */
public class ECNotifyOptions {
}
