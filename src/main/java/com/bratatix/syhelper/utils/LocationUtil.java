package com.bratatix.syhelper.utils;

import android.location.Location;
import android.os.Bundle;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.bratatix.syhelper.controller.Command;
import com.bratatix.syhelper.controller.RspAbstract;
import com.bratatix.syhelper.controller.SYApplication;
import com.bratatix.syhelper.ui.base.BaseActivity;

import java.util.HashMap;

import org.json.JSONObject;

public class LocationUtil {

	private LocationManagerProxy mLocationManagerProxy;
	public AMapLocation mAMapLocation;

	private static BaseActivity baseActivity;
	private static LocationUtil locationUtil;
	private UpdateLocationListener updateLocationListener;

	/**
	 * The latest non-null activity is stored, so a finished one is let go and requests go through
	 * the current activity's fragment manager; all calls share the one instance.
	 */
	public static LocationUtil getInstance(BaseActivity activity) {
		if (activity != null) {
			baseActivity = activity;
		}
		if (locationUtil == null) {
			locationUtil = new LocationUtil();
		}
		return locationUtil;
	}

	public void initLocation(int time) {
		mLocationManagerProxy = LocationManagerProxy.getInstance(baseActivity);
		// -1 is passed to the SDK unchanged. Any other value is minutes converted to milliseconds,
		// e.g. 5 becomes 5 * 60 * 1000 = 300000.
		if (time == -1) {
			mLocationManagerProxy.requestLocationData(
					"lbs", -1, 15,
					aMapLocationListener);
		} else {
			mLocationManagerProxy.requestLocationData(
					"lbs", time * 60 * 1000, 15,
					aMapLocationListener);
		}
		// Called after the request is registered, so fixes come only from the "lbs" provider and
		// GPS is not used.
		mLocationManagerProxy.setGpsEnable(false);
	}

	// 定位
	AMapLocationListener aMapLocationListener = new AMapLocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onLocationChanged(Location location) {
		}

		@Override
		public void onLocationChanged(AMapLocation amapLocation) {
			// Only fixes with error code 0 are kept. A failed fix leaves mAMapLocation and the
			// SYApplication coordinates at their previous values.
			if (amapLocation != null
					&& amapLocation.getAMapException().getErrorCode() == 0) {
				mAMapLocation = amapLocation;
				SYApplication.lat = amapLocation.getLatitude();
				SYApplication.lng = amapLocation.getLongitude();
				// Every accepted fix is uploaded, so a repeating request posts once per interval.
				sendLocation(SYApplication.lat, SYApplication.lng);
			}
		}
	};

	private void sendLocation(double lat, double lng) {
		// Without a logged-in profile nothing is sent, but the fix is still stored above.
		if (SYApplication.userProfile != null) {
			HashMap<String, Object> queryMap = new HashMap<String, Object>();
			queryMap.put("idUser", SYApplication.userProfile.idUser);
			queryMap.put("lat", lat);// 纬度
			queryMap.put("lng", lng);// 经度
			baseActivity._syFragmentManager.doRequest(false,
					"/users/updateLngLat", SYApplication.POST, queryMap, null,
					new RspAbstract() {
						@Override
						public void doSuccess(Command cmd, JSONObject rspObject) {
							super.doSuccess(cmd, rspObject);
							// The listener is told only after the server reports success. A failed
							// upload never calls it.
							if (null != updateLocationListener) {
								updateLocationListener.updateCompleted();
							}
						}
					});
		}
	}

	public void destroy() {
		// Does nothing if initLocation was never called.
		if (mLocationManagerProxy != null) {
			mLocationManagerProxy.destroy();
		}
	}

	public void setUpdateLocationListener(
			UpdateLocationListener updateLocationListener) {
		this.updateLocationListener = updateLocationListener;
	}

	public interface UpdateLocationListener {
		public void updateCompleted();
	}
}
