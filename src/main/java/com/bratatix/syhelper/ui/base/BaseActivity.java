/*
 * Holds the fragment manager and the side menu drawer that each BaseFragment reaches through its
 * _baseActivity reference.
 */
package com.bratatix.syhelper.ui.base;

import android.support.v4.app.FragmentActivity;

import net.simonvt.menudrawer.MenuDrawer;

public class BaseActivity extends FragmentActivity {

	public SYFragmentManager _syFragmentManager = null;
	public MenuDrawer mDrawer = null;

	protected String tag = getClass().getSimpleName();

}
