/*
 * Pages a ViewPager through a list of prebuilt views. instantiateItem adds the view at a position
 * to the pager and returns that same view as the page key, isViewFromObject compares the two by
 * identity, and destroyItem removes the view again. No paging state is saved or restored.
 */
package com.bratatix.syhelper.ui.fragment.message;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.List;

public class SYPagerAdapter extends PagerAdapter{

	/**
	 * Public and held as passed, so getCount follows its current size.
	 */
	public List<View> _listViews;
	
	public SYPagerAdapter(List<View> listViews) {
		super();
		this._listViews = listViews;
	}

	@Override
	public void destroyItem(View container, int position,Object object) {
		((ViewPager) container).removeView(this._listViews.get(position));
	}

	@Override
	public void finishUpdate(View container) {
		
	}

	@Override
	public int getCount() {
		return this._listViews.size();
	}

	@Override
	public Object instantiateItem(View container, int position) {
		((ViewPager) container).addView(this._listViews.get(position), 0);
		return this._listViews.get(position);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return (view == object);
	}

	@Override
	public void restoreState(Parcelable arg0, ClassLoader arg1) {
		
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void startUpdate(View container) {
		
	}
}
