// Stand-in for ECMessageBody of Yuntongxun's IM SDK (com.yuntongxun.ecsdk): base of message bodies.
package com.yuntongxun.ecsdk;

/**
 * Base of the bodies an ECMessage carries (text, image, voice).
 */
public abstract class ECMessageBody {
}
