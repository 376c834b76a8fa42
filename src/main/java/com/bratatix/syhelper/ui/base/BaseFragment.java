/*
 * Base page for a stack of fragments. It wires an optional shared title bar, stops touches from
 * reaching the pages beneath it, and turns the side drawer's swipe gesture on only for
 * HomeFragment. SYFragmentManager sets _baseActivity, _paramObj and _tag before adding the
 * fragment, so onCreate can already reach the drawer. When the view is created, the fragment looks
 * up the title bar views by id. It routes the back arrow to popBack and both right-hand controls
 * to doClickRightBtn, then calls initTitleBar for subclasses. When a page above it is popped,
 * onFragmentResult runs on this page and restores the drawer mode.
 */
package com.bratatix.syhelper.ui.base;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.ui.fragment.home.HomeFragment;
import com.bratatix.syhelper.utils.SYLog;

import net.simonvt.menudrawer.MenuDrawer;

public class BaseFragment extends Fragment implements View.OnTouchListener {

	/**
	 * Set by SYFragmentManager before the transaction commits. For fragments created any other way
	 * it stays null, and setToggleMenu then does nothing.
	 */
	public BaseActivity _baseActivity;
	/**
	 * Untyped argument given to showContent; it is null when the page is opened after a request
	 * succeeds.
	 */
	public Object _paramObj;
	/**
	 * The same string serves as the fragment tag and the back stack entry name: the class name
	 * followed by digits.
	 */
	public String _tag;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToggleMenu();

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		SYLog.i("BaseFragment", "onViewCreated");
		// onTouch returns true, so touches on this page are consumed and never reach the page
		// added beneath it in the same container.
		view.setOnTouchListener(this);
		// Each title bar view is optional. A layout without one yields null, which is why every
		// setter below checks for null.
		_fragment_top_titleTV = (TextView) view
				.findViewById(R.id.fragment_top_titleTV);
		_fragment_top_returnIV = (ImageView) view
				.findViewById(R.id.fragment_top_returnIV);
		if (_fragment_top_returnIV != null) {
			// 返回按钮
			_fragment_top_returnIV.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Relies on _baseActivity having been set by SYFragmentManager; otherwise this
					// click throws.
					_baseActivity._syFragmentManager.popBack();
				}
			});
		}
		_fragment_top_positionIv = (ImageView) view
				.findViewById(R.id.fragment_top_positionIv);
		_fragment_top_areaTV = (TextView) view
				.findViewById(R.id.fragment_top_areaTV);
		_fragment_top_rightBtn = (TextView) view
				.findViewById(R.id.fragment_top_rightBtn);
		if (_fragment_top_rightBtn != null) {
			// 右上角按钮
			_fragment_top_rightBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					doClickRightBtn(v);
				}
			});
		}
		// The icon and the text button share one click handler, so an override of doClickRightBtn
		// covers both.
		rightIcon = (ImageView)view.findViewById(R.id.fragment_top_rightIcon);
		if (rightIcon != null){
			rightIcon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					doClickRightBtn(view);
				}
			});
		}
		
		// Called after all title bar views are looked up, so overrides can use the setters right
		// away.
		initTitleBar();
	}

	public void initTitleBar() {
		// override this method to init title bar
	}

	public void hideSoftInput() {
		// Needs the fragment to be attached. With no focused view there is no window token, and
		// nothing is hidden.
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = getActivity().getCurrentFocus();
		if (imm != null && view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	public void setRightIcon(int imgResouce){
		if (rightIcon != null){
			rightIcon.setVisibility(View.VISIBLE);
			rightIcon.setImageResource(imgResouce);
		}
	}
	
	public void setArrowVisible(int i) {
		if (_fragment_top_returnIV != null)
			_fragment_top_returnIV.setVisibility(i);
	}

	public void setTitle(String t) {
		if (_fragment_top_titleTV != null)
			_fragment_top_titleTV.setText(t);
	}

	public void setRightBtnTitle(String t) {
		if (_fragment_top_rightBtn != null) {
			_fragment_top_rightBtn.setVisibility(View.VISIBLE);
			_fragment_top_rightBtn.setText(t);
		}
	}

	@SuppressWarnings("deprecation")
	public void setRightBtnIcon(Drawable dDrawable) {
		if (_fragment_top_rightBtn != null) {
			_fragment_top_rightBtn.setBackgroundDrawable(null);
			// Empty text leaves only the drawable, which is drawn at the right edge of the button.
			setRightBtnTitle("");
			_fragment_top_rightBtn.setCompoundDrawablesWithIntrinsicBounds(null,
					null, dDrawable, null);
			_fragment_top_rightBtn.setVisibility(View.VISIBLE);
		}
	}

	@SuppressWarnings("deprecation")
	public void setRightBtnBackground(Drawable dDrawable) {
		if (_fragment_top_rightBtn != null) {
			_fragment_top_rightBtn.setBackgroundDrawable(dDrawable);

		}

	}

	public void setRightBtnVisiable(int i) {
		if (_fragment_top_rightBtn != null)
			_fragment_top_rightBtn.setVisibility(i);
	}

	/**
	 * By default this only closes the keyboard; overrides that skip super no longer do that.
	 */
	public void doClickRightBtn(View view) {

		hideSoftInput();
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {

		Animation anim = null;

		// nextAnim is 0 when no custom animation was set. Loading then throws, the catch swallows
		// it and null is returned. The default transition is used, and onAnimationEnd never fires.
		try {
			anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					SYLog.i("onCreateAnimation", "动画开始");
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					SYLog.i("onCreateAnimation", "动画循环");
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					SYLog.i("onCreateAnimation", "动画结束");
					// Hook for subclasses to start work once the push animation has finished.
					BaseFragment.this.onAnimationEnd();
				}
			});
		} catch (Exception e) {

		}

		return anim;

	}

	protected void onAnimationEnd() {

	}

	/**
	 * Called by SYFragmentManager on the page revealed after a pop. Overrides that skip super
	 * leave the drawer in whatever mode the popped page set.
	 */
	public void onFragmentResult(int resultCode, Object obj) {
		setToggleMenu();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return true;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return true;
	}

	private TextView _fragment_top_titleTV;
	private ImageView _fragment_top_positionIv;
	private TextView _fragment_top_areaTV;
	private ImageView _fragment_top_returnIV;
	private TextView _fragment_top_rightBtn;
	private ImageView rightIcon;
	
	/**
	 * Bezel mode lets the drawer open only from an edge swipe; every other page turns the gesture
	 * off.
	 */
	private void setToggleMenu() {
		if (_baseActivity == null || _baseActivity.mDrawer == null)
			return;

		if (this instanceof HomeFragment)
			_baseActivity.mDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_BEZEL);// 首页
		else
			_baseActivity.mDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_NONE); // 禁用侧滑手势
	}
}
