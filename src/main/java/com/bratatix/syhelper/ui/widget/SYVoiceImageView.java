package com.bratatix.syhelper.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.bratatix.syhelper.R;

public class SYVoiceImageView extends ImageView implements View.OnClickListener {
	private int animstartsrc;
	private int initsrc;

	private boolean _isPlaying = false;
	
	private Handler _handler;
	private Runnable _runnable;

	public SYVoiceImageView(Context context) {
		super(context);
		init(context, null);
	}

	public SYVoiceImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public SYVoiceImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.SYVoiceImageView);
		// Index 0 is the idle image and index 1 is the first animation frame, in the order of the
		// SYVoiceImageView styleable. Each falls back to a volume drawable when unset.
		initsrc = typedArray.getResourceId(R.styleable.SYVoiceImageView_initsrc,
				R.drawable.msg_audio_record_volume10);
		animstartsrc = typedArray.getResourceId(R.styleable.SYVoiceImageView_animstartsrc,
				R.drawable.msg_audio_record_volume4);
		typedArray.recycle();
		setOnClickListener(this);
	}

	public void doPlay() {
		if (!_isPlaying) {
			_isPlaying = true;
			// The handler and runnable are created once and reused on later plays.
			if (_handler == null) {
				_handler = new Handler();
				// Cycles through three consecutive frames starting at animstartsrc
				_runnable = new Runnable() {
					int frameCount = 0;

					@Override
					public void run() {
						// Shows three consecutive resource ids: frameCount 0, 1, 2, 3 give
						// animstartsrc+0, +1, +2, +0. A new frame is shown every 200 ms.
						int frameId = frameCount%3;
						frameId = frameId + animstartsrc;
						setImageResource(frameId);
						// The runnable reposts itself until doStop removes it (at the latest when
						// the view leaves its window).
						_handler.postDelayed(_runnable, 200);
						frameCount++;
					}
				};
			}
			_handler.post(_runnable);
		}
	}
	
	public void doStop(){
		if(_isPlaying){
			_isPlaying=false;
			_handler.removeCallbacks(_runnable);
			// Restores the idle image after stopping the frame loop.
			setImageResource(initsrc);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// A view that left its window (its screen closed) stops reposting frames.
		doStop();
	}

	public boolean is_isPlaying() {
		return _isPlaying;
	}

	/**
	 * Changes only the flag. No frames are posted or removed.
	 */
	public void set_isPlaying(boolean _isPlaying) {
		this._isPlaying = _isPlaying;
	}

	@Override
	public void onClick(View v) {
		if (_isPlaying) {
			doStop();
		} else {
			doPlay();
		}
	}
}
