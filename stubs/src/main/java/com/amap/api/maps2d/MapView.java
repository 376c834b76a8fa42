// Stand-in for AMap 2D map SDK's com.amap.api.maps2d.MapView: the map widget.
package com.amap.api.maps2d;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * The map's view. It draws no map (no tiles, no renderer); its size and finger drags feed the
 * camera and projection of its AMap.
 */
public class MapView extends FrameLayout {

	private final AMap map;
	private float lastX;
	private float lastY;
	private boolean dragged;

	/** As inflated from a layout. */
	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		map = new AMap(this);
	}

	/** Nothing to restore: the map keeps no saved state (onSaveInstanceState is not offered). */
	public void onCreate(Bundle savedInstanceState) {
	}

	public AMap getMap() {
		return map;
	}

	/** A drag pans the map; the camera listener hears the move end when the finger lifts. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				dragged = false;
				break;
			case MotionEvent.ACTION_MOVE:
				map.dragBy(event.getX() - lastX, event.getY() - lastY);
				dragged = true;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (dragged) {
					map.changed(true);
				}
				dragged = false;
				break;
			default:
				break;
		}
		lastX = event.getX();
		lastY = event.getY();
		return true;
	}
}
