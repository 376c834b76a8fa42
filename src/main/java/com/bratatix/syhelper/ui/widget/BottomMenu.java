/*
 * Bottom-anchored popup offering take-photo, pick-photo and cancel buttons; the caller passes an
 * OnMenuClickListener at construction and opens the popup with showBottomMenu. Every button click
 * dismisses it, as does a release above the inner pop_layout. Only the take and pick buttons reach
 * the listener.
 */
package com.bratatix.syhelper.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;

import com.bratatix.syhelper.R;

public class BottomMenu extends PopupWindow implements View.OnClickListener {
	private Button btn_take_photo, btn_pick_photo, btn_cancel;

	private View mMenuView;
	
	private OnMenuClickListener onMenuClickListener;

	public BottomMenu(Activity context,OnMenuClickListener onMenuClickListener) {
		
		super(context);
		
		this.onMenuClickListener=onMenuClickListener;

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mMenuView = inflater.inflate(R.layout.bottom_menu, null);

		btn_take_photo = (Button) mMenuView.findViewById(R.id.take);

		btn_pick_photo = (Button) mMenuView.findViewById(R.id.pick);

		btn_cancel = (Button) mMenuView.findViewById(R.id.cancel);

		btn_cancel.setOnClickListener(this);
		btn_pick_photo.setOnClickListener(this);
		btn_take_photo.setOnClickListener(this);

		this.setContentView(mMenuView);
		this.setWidth(LayoutParams.FILL_PARENT);
		this.setHeight(LayoutParams.WRAP_CONTENT);
		// Focusable lets the popup take input focus from the activity window while it is shown.
		this.setFocusable(true);
		this.setAnimationStyle(R.style.popuStyle);
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		this.setBackgroundDrawable(dw);

		// Dismiss when the user taps above the menu content
		mMenuView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// The top of pop_layout, in mMenuView's coordinates, is where the visible menu
				// starts; a release at y 120 when that top is 300 counts as a tap outside and
				// dismisses.
				int height = mMenuView.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				// Returning true claims every touch on the root view, including the DOWN that must
				// be consumed for the later UP to be delivered here.
				return true;
			}
		});

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.take) {
			// The popup is dismissed before the listener runs, and a null listener is tolerated,
			// so the menu closes even without one.
			dismiss();
			if(onMenuClickListener!=null){
				onMenuClickListener.onTake();
			}
		} else if (id == R.id.pick) {
			dismiss();
			if(onMenuClickListener!=null){
				onMenuClickListener.onPick();
			}
		} else if(id==R.id.cancel){
			dismiss();
		}

	}

	public void showBottomMenu(View parent) {
		this.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
		this.update();
	}
	
	public interface OnMenuClickListener{
		public void onTake();
		public void onPick();
	}
}
