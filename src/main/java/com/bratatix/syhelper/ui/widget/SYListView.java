package com.bratatix.syhelper.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bratatix.syhelper.R;

/**
 * ListView with pull-down refresh (a header revealed by dragging down at the top) and load-more
 * (onLoad when the last row shows). setResultSize tells it how many rows the last page brought:
 * none on an empty list shows the no-data text, fewer than PAGE_SIZE ends loading until a full
 * page comes again.
 */
public class SYListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * Rows of a full page; the callers ask the server for 10 (messages) or 12 (helps).
	 */
	public static final int PAGE_SIZE = 10;

	private static final int STATE_DONE = 0;
	private static final int STATE_PULL = 1;
	private static final int STATE_RELEASE = 2;
	private static final int STATE_REFRESHING = 3;

	/**
	 * The header follows the finger at half its distance.
	 */
	private static final float PULL_RATIO = 2f;

	private View mHeader;
	private TextView mHeaderText;
	private ProgressBar mHeaderProgress;
	private int mHeaderHeight;

	private TextView mFooterText;
	private ProgressBar mFooterProgress;

	private OnRefreshListener mOnRefreshListener;
	private OnLoadListener mOnLoadListener;
	private OnSYTouchListener mOnSYTouchListener;

	private int mState = STATE_DONE;
	private boolean mTracking = false;
	/**
	 * True while the current gesture drags the header.
	 */
	private boolean mPulling = false;
	private float mStartY;

	private boolean mLoadEnable = true;
	private boolean mLoading = false;
	private boolean mLoadFull = false;
	/**
	 * -1 until the first setResultSize, so nothing shows in the footer before the first page.
	 */
	private int mResultSize = -1;
	private String mNoDataText;

	public SYListView(Context context) {
		super(context);
		init(context);
	}

	public SYListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SYListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		mHeader = inflater.inflate(R.layout.sy_listview_header, this, false);
		mHeaderText = (TextView) mHeader.findViewById(R.id.refresh_prepareView);
		mHeaderProgress = (ProgressBar) mHeader.findViewById(R.id.refreshing);
		mHeader.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeaderHeight = mHeader.getMeasuredHeight();
		setHeaderPadding(-mHeaderHeight);
		addHeaderView(mHeader, null, false);

		View footer = inflater.inflate(R.layout.sy_listview_footer, this, false);
		mFooterText = (TextView) footer.findViewById(R.id.loadFull);
		mFooterProgress = (ProgressBar) footer.findViewById(R.id.loading);
		addFooterView(footer, null, false);

		mNoDataText = context.getString(R.string.sy_listview_no_data);
		super.setOnScrollListener(this);
		updateFooter();
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		mOnRefreshListener = onRefreshListener;
	}

	public void setOnLoadListener(OnLoadListener onLoadListener) {
		mOnLoadListener = onLoadListener;
	}

	public void setOnSYTouchListener(OnSYTouchListener onSYTouchListener) {
		mOnSYTouchListener = onSYTouchListener;
	}

	/**
	 * Hides the header after a refresh. The list was reloaded, so a load still waiting ends too.
	 */
	public void onRefreshComplete() {
		setState(STATE_DONE);
		mLoading = false;
		updateFooter();
	}

	/**
	 * Ends a load; the next one starts when the last row shows again.
	 */
	public void onLoadComplete() {
		mLoading = false;
		updateFooter();
	}

	/**
	 * Rows the last page brought (some callers pass the whole list's size). 0 on an empty list
	 * shows the no-data text; fewer than PAGE_SIZE shows the all-loaded text and stops onLoad.
	 */
	public void setResultSize(int resultSize) {
		mResultSize = resultSize;
		mLoadFull = resultSize < PAGE_SIZE;
		updateFooter();
	}

	public void setNoDataText(String noDataText) {
		mNoDataText = noDataText;
		updateFooter();
	}

	/**
	 * false turns load-more off and hides the footer.
	 */
	public void setLoadEnable(boolean loadEnable) {
		mLoadEnable = loadEnable;
		updateFooter();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mOnSYTouchListener != null) {
			mOnSYTouchListener.onSYTouchEvent(ev);
		}
		if (mOnRefreshListener != null && mState != STATE_REFRESHING) {
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mTracking = isAtTop();
				mStartY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				if (!mTracking && isAtTop()) {
					mTracking = true;
					mStartY = ev.getY();
				}
				int pull = (int) ((ev.getY() - mStartY) / PULL_RATIO);
				if (mTracking && (pull > 0 || mPulling)) {
					if (!mPulling) {
						// From here the gesture belongs to the header: the list drops its
						// pressed row and does not scroll.
						mPulling = true;
						cancelListTouch(ev);
					}
					pull = Math.max(pull, 0);
					setState(pull >= mHeaderHeight ? STATE_RELEASE : STATE_PULL);
					setHeaderPadding(pull - mHeaderHeight);
					return true;
				}
				if (mTracking && !isAtTop()) {
					// The list scrolled away from the top: tracking starts again once it is back.
					mTracking = false;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mTracking = false;
				if (mPulling) {
					mPulling = false;
					if (mState == STATE_RELEASE && ev.getActionMasked() == MotionEvent.ACTION_UP) {
						setState(STATE_REFRESHING);
						mOnRefreshListener.onRefresh();
					} else {
						setState(STATE_DONE);
					}
					return true;
				}
				break;
			default:
				break;
			}
		}
		return super.onTouchEvent(ev);
	}

	private void cancelListTouch(MotionEvent ev) {
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancel);
		cancel.recycle();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Starts a load when the footer (the last item) comes into view.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mOnLoadListener == null || !mLoadEnable || mLoading || mLoadFull || mResultSize < 0
				|| mState == STATE_REFRESHING || getRowCount() == 0) {
			return;
		}
		if (visibleItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
			mLoading = true;
			// Posted, since this may run inside a layout pass.
			post(new Runnable() {
				@Override
				public void run() {
					updateFooter();
					mOnLoadListener.onLoad();
				}
			});
		}
	}

	private boolean isAtTop() {
		return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
	}

	private void setState(int state) {
		mState = state;
		switch (state) {
		case STATE_PULL:
			mHeaderProgress.setVisibility(View.GONE);
			mHeaderText.setText("下拉刷新");
			break;
		case STATE_RELEASE:
			mHeaderProgress.setVisibility(View.GONE);
			mHeaderText.setText("松开刷新");
			break;
		case STATE_REFRESHING:
			mHeaderProgress.setVisibility(View.VISIBLE);
			mHeaderText.setText("正在刷新...");
			setHeaderPadding(0);
			break;
		default:
			mHeaderProgress.setVisibility(View.GONE);
			mHeaderText.setText("下拉刷新");
			setHeaderPadding(-mHeaderHeight);
			break;
		}
	}

	private void setHeaderPadding(int top) {
		mHeader.setPadding(mHeader.getPaddingLeft(), top, mHeader.getPaddingRight(), mHeader.getPaddingBottom());
	}

	/**
	 * Rows of the caller's adapter, without the header and footer.
	 */
	private int getRowCount() {
		ListAdapter adapter = getAdapter();
		if (adapter == null) {
			return 0;
		}
		return adapter.getCount() - getHeaderViewsCount() - getFooterViewsCount();
	}

	private void updateFooter() {
		if (!mLoadEnable || mResultSize < 0) {
			mFooterProgress.setVisibility(View.GONE);
			mFooterText.setVisibility(View.GONE);
			return;
		}
		mFooterText.setVisibility(View.VISIBLE);
		if (mLoading) {
			mFooterProgress.setVisibility(View.VISIBLE);
			mFooterText.setText("正在加载...");
			return;
		}
		mFooterProgress.setVisibility(View.GONE);
		if (getRowCount() == 0) {
			mFooterText.setText(mNoDataText);
		} else if (mLoadFull) {
			mFooterText.setText(R.string.sy_listview_load_full);
		} else {
			mFooterText.setText("上拉加载更多");
		}
	}

	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnLoadListener {
		void onLoad();
	}

	public interface OnSYTouchListener {
		void onSYTouchEvent(MotionEvent ev);
	}
}
