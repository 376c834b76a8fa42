package com.bratatix.syhelper.controller;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.bratatix.syhelper.R;

/**
 * Modal wait dialog without a title bar: a spinner and the wait message. SYTaskManager shows it
 * on the UI thread and dismisses it from its pool thread, so dismiss() hands itself to the main
 * looper when called elsewhere.
 */
public class SYDialog extends Dialog {

	private TextView _messageView;

	public SYDialog(Context context, String message) {
		super(context, R.style.sydialog);
		setContentView(R.layout.sydialog);
		_messageView = (TextView) findViewById(R.id.titleTv);
		_messageView.setText(message);
	}

	/**
	 * The window has no title, so a title given here replaces the shown message.
	 */
	@Override
	public void setTitle(CharSequence title) {
		if (title != null) {
			_messageView.setText(title);
		}
	}

	@Override
	public void dismiss() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					dismiss();
				}
			});
			return;
		}
		// The activity may already be gone when the request ends; its window then refuses the
		// dismiss.
		try {
			if (isShowing()) {
				super.dismiss();
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
}
