/*
 * Contract that supplies a title string for a given position.
 */
package com.bratatix.syhelper.ui.widget.viewflow;

public interface TitleProvider {
	
	public String  getTitle(int position);

}
