/*
 * Image-based on/off toggle that starts off and swaps between the closed and open drawables on
 * each click. It reports the new state to an optional OnSwitchClickListener.
 */
package com.bratatix.syhelper.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.bratatix.syhelper.R;

public class CustomSwitch extends ImageView implements View.OnClickListener {

	private OnSwitchClickListener onSwitchClickListener;
	private boolean isCheck = false;

	public CustomSwitch(Context context) {
		super(context);
		init();
	}

	public CustomSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CustomSwitch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setImageResource(R.drawable.close_btn_normal);
		setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// The state flips before the listener is called, so the listener receives the value after
		// the click; for example, a switch that was off reports true.
		if (isCheck) {
			isCheck = false;
			setImageResource(R.drawable.close_btn_normal);
		} else {
			isCheck = true;
			setImageResource(R.drawable.open_btn_normal);
		}
		if(onSwitchClickListener!=null){
			onSwitchClickListener.onSwitchClick(view, isCheck);
		}
	}
	
	/**
	 * Sets the state and image for changes made from code without calling the listener, so
	 * restoring a saved value does not look like a user click.
	 */
	public void setCheck(boolean isCheck){
		this.isCheck=isCheck;
		if(this.isCheck){
			setImageResource(R.drawable.open_btn_normal);
		} else {
			setImageResource(R.drawable.close_btn_normal);
		}
	}
	

	public void setOnSwitchClickListener(OnSwitchClickListener onSwitchClickListener) {
		this.onSwitchClickListener = onSwitchClickListener;
	}
	
	public interface OnSwitchClickListener{
		public void onSwitchClick(View view, boolean isCheck);
	}
}
