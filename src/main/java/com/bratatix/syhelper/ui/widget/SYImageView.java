/*
 * ImageView that loads a picture by URL: setImage queues an ImageCommand with SYTaskManager, and
 * the result comes back through the host activity's handler.
 */
package com.bratatix.syhelper.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bratatix.syhelper.controller.ImageCommand;
import com.bratatix.syhelper.controller.RspAbstract;
import com.bratatix.syhelper.controller.SYTaskManager;
import com.bratatix.syhelper.ui.base.BaseActivity;
import com.bratatix.syhelper.utils.ImageUtils;

public class SYImageView extends ImageView {

    public SYImageView(Context context) {
        super(context);
    }

    public SYImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SYImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setImage(String url) {
        ImageCommand cmd = new ImageCommand();
        cmd._context = this.getContext();
        cmd._url = url;
        // The context is cast to BaseActivity, so this view must live in one; its fragment
        // manager's handler carries the callback.
        cmd._handler = ((BaseActivity) this.getContext())._syFragmentManager._handler;
        cmd._rspInterface = new RspAbstract() {
            public void doSuccess(ImageCommand cmd) {
                super.doSuccess(cmd);
                // The bitmap is resized to the view's width and height at the moment the callback
                // runs, not when setImage was called.
                setImageBitmap(ImageUtils.resizeImage(cmd._bmp, getWidth(), getHeight()));
            }
        };
        SYTaskManager.getInstance().addCommand(cmd);
    }
}
