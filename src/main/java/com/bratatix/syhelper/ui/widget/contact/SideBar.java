/*
 * onDraw splits the padded height into one equal cell per entry of LETTERS and centres each letter
 * in its cell. onTouchEvent maps the touch's y to the same cells, so the highlighted letter
 * matches where the finger is. mChoose is the only state the two share: a touch sets it and
 * invalidates, and drawing colours that cell.
 */
package com.bratatix.syhelper.ui.widget.contact;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Column of index letters (A-Z, then #) beside the friend list. Touching or sliding over it
 * reports each new letter, highlights it and shows it in the text view given by setTextView
 * until the finger lifts.
 */
public class SideBar extends View {

	public static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
			"L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	private OnTouchingLetterChangedListener mListener;
	private TextView mTextDialog;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Index of the letter under the finger, -1 when not touched.
	 */
	private int mChoose = -1;

	public SideBar(Context context) {
		super(context);
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setTextView(TextView textDialog) {
		mTextDialog = textDialog;
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		int width = getWidth();
		// For example, 540 px of padded height gives 20 px cells for the 27 entries.
		float cell = height / (float) LETTERS.length;
		float density = getResources().getDisplayMetrics().density;
		// Text fills 70% of a cell, capped at 14dp so a tall bar does not draw oversized letters.
		mPaint.setTextSize(Math.min(cell * 0.7f, 14 * density));
		mPaint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < LETTERS.length; i++) {
			boolean chosen = i == mChoose;
			mPaint.setColor(chosen ? Color.parseColor("#ff8a65") : Color.parseColor("#666666"));
			mPaint.setTypeface(chosen ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			// Subtracting the mean of ascent and descent shifts the baseline so the glyph's
			// middle, not its baseline, sits at the cell centre.
			float y = getPaddingTop() + cell * i + cell / 2 - (mPaint.descent() + mPaint.ascent()) / 2;
			canvas.drawText(LETTERS[i], width / 2f, y, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		// This uses the same cell split as onDraw: with height 540, padding 0 and y 105, 105 / 540
		// * 27 = 5.25, which gives index 5, "F".
		int index = height <= 0 ? -1 : (int) ((event.getY() - getPaddingTop()) / height * LETTERS.length);
		// The clamp makes a finger dragged above or below the bar keep reporting A or #; zero
		// height gives -1, which becomes 0.
		index = Math.max(0, Math.min(LETTERS.length - 1, index));
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mChoose = -1;
			setBackgroundColor(Color.TRANSPARENT);
			if (mTextDialog != null) {
				mTextDialog.setVisibility(View.INVISIBLE);
			}
			invalidate();
			break;
		default:
			setBackgroundColor(Color.parseColor("#22000000"));
			// Moves within one cell do nothing, so the listener and the text view update once per
			// letter.
			if (index != mChoose) {
				mChoose = index;
				if (mListener != null) {
					mListener.onTouchingLetterChanged(LETTERS[index]);
				}
				if (mTextDialog != null) {
					mTextDialog.setText(LETTERS[index]);
					mTextDialog.setVisibility(View.VISIBLE);
				}
				invalidate();
			}
			break;
		}
		return true;
	}

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}
}
