package com.bratatix.syhelper.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bratatix.syhelper.R;

/**
 * Slide bar of the home page: the thumb has to be dragged to the right end, then onUnlock is
 * called and the thumb slides back. A touch that does not start on the thumb is ignored, so a tap
 * on the track cannot unlock. The label (attribute text) fades as the thumb moves.
 */
public class SlideToUnlock extends RelativeLayout implements SeekBar.OnSeekBarChangeListener {

	/**
	 * Progress (of 100) at which a release counts as slid to the end.
	 */
	private static final int UNLOCK_PROGRESS = 90;

	private SeekBar mSeekBar;
	private TextView mLabel;
	private ValueAnimator mBackAnimator;
	private OnUnlockListener mOnUnlockListener;

	public SlideToUnlock(Context context) {
		super(context);
		init(context, null);
	}

	public SlideToUnlock(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public SlideToUnlock(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		LayoutInflater.from(context).inflate(R.layout.home_slidetounlock, this, true);
		mSeekBar = (SeekBar) findViewById(R.id.slider_seekbar);
		mLabel = (TextView) findViewById(R.id.slider_label);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlideToUnlockView);
		String text = a.getString(R.styleable.SlideToUnlockView_text);
		a.recycle();
		if (text != null) {
			mLabel.setText(text);
		}

		mSeekBar.setThumbOffset(0);
		mSeekBar.setMax(100);
		mSeekBar.setOnSeekBarChangeListener(this);
		mSeekBar.setOnTouchListener(new View.OnTouchListener() {
			/**
			 * True through a gesture that did not start on the thumb; the seek bar sees none of it.
			 */
			private boolean mIgnoring = false;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					// The thumb is a circle about as high as the bar (slidetounlock_thumb).
					int thumbWidth = mSeekBar.getHeight() - mSeekBar.getPaddingTop() - mSeekBar.getPaddingBottom();
					int way = mSeekBar.getWidth() - mSeekBar.getPaddingLeft() - mSeekBar.getPaddingRight() - thumbWidth;
					float thumbRight = mSeekBar.getPaddingLeft() + thumbWidth
							+ way * mSeekBar.getProgress() / (float) mSeekBar.getMax();
					mIgnoring = event.getX() > thumbRight
							|| (mBackAnimator != null && mBackAnimator.isRunning());
				}
				return mIgnoring;
			}
		});
	}

	public void setOnUnlockListener(OnUnlockListener onUnlockListener) {
		mOnUnlockListener = onUnlockListener;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		mLabel.setAlpha(1f - progress / (float) seekBar.getMax());
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (seekBar.getProgress() >= UNLOCK_PROGRESS) {
			seekBar.setProgress(seekBar.getMax());
			if (mOnUnlockListener != null) {
				mOnUnlockListener.onUnlock();
			}
		}
		slideBack();
	}

	/**
	 * Moves the thumb back to the start, faster the shorter the way.
	 */
	private void slideBack() {
		int from = mSeekBar.getProgress();
		if (from == 0) {
			return;
		}
		mBackAnimator = ValueAnimator.ofInt(from, 0);
		mBackAnimator.setDuration(3L * from);
		mBackAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mSeekBar.setProgress((Integer) animation.getAnimatedValue());
			}
		});
		mBackAnimator.start();
	}

	public interface OnUnlockListener {
		void onUnlock();
	}
}
