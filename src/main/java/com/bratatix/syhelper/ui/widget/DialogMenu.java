/*
 * Small dialog built from friend_profile_delete_dialog that showMenu pins to the top-right corner
 * of the window. It closes on a click of the delete view or on a touch outside.
 */
package com.bratatix.syhelper.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.bratatix.syhelper.R;

public class DialogMenu extends Dialog implements View.OnClickListener {
	private Context mContext;

	public DialogMenu(Context context, int theme) {
		super(context, theme);
		this.mContext = context;
		this.setContentView(R.layout.friend_profile_delete_dialog);
		findViewById(R.id.delete).setOnClickListener(this);
	}

	public DialogMenu(Context context) {
		super(context, R.style.sydialog);
		this.mContext = context;
		this.setContentView(R.layout.friend_profile_delete_dialog);
		findViewById(R.id.delete).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.delete) {

		}
		this.cancel();
	}

	public void showMenu() {
		Window win = this.getWindow();
		WindowManager.LayoutParams params = win.getAttributes();
		win.setGravity(Gravity.TOP | Gravity.RIGHT);
		// getDimension returns pixels, so with right gravity x insets the dialog by padding_small
		// from the right edge, and y places it 10 pixels below the top_height dimension.
		params.x = (int) mContext.getResources().getDimension(
				R.dimen.padding_small);
		params.y = (int) mContext.getResources().getDimension(
				R.dimen.top_height) + 10;
		win.setAttributes(params);

		this.setCanceledOnTouchOutside(true);
		this.show();
	}
}
