/*
 * Dialog that shows the chat_fragment_require layout with the theme passed to its constructor.
 */
package com.bratatix.syhelper.ui.widget;

import android.app.Dialog;
import android.content.Context;

import com.bratatix.syhelper.R;

import org.json.JSONObject;

public class RequireDialog extends Dialog {
	private Context _context;

	public RequireDialog(Context context, int theme) {
		super(context, theme);
		_context = context;
		this.setContentView(R.layout.chat_fragment_require);
	}

	public void init(JSONObject json) {

	}
}
