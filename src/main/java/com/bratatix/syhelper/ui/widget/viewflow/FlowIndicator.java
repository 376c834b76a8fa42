/*
 * Contract for an indicator that is bound to a ViewFlow, told of scroll offsets, and also inherits
 * ViewFlow.ViewSwitchListener.
 */
package com.bratatix.syhelper.ui.widget.viewflow;

public interface FlowIndicator extends ViewFlow.ViewSwitchListener {
	public void setViewFlow(ViewFlow viewFlow);
	
	public void onScrolled(int h, int v, int oldh, int oldv);

}
