// Stand-in for AMap search SDK's com.amap.api.services.geocoder.GeocodeSearch: (reverse) geocoding.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;

import com.amap.api.services.core.HostGeocoder;

import java.util.List;

/**
 * Reverse geocoding through the host's Geocoder, on a worker thread; the listener hears the
 * answer on the main thread with code 0, or an AMap error code (HostGeocoder) and no result.
 */
public class GeocodeSearch {

	/** Coordinates in AMap's (GCJ-02) system. */
	public static final String AMAP = "autonavi";

	private final Context context;
	private OnGeocodeSearchListener listener;

	public GeocodeSearch(Context context) {
		this.context = context;
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		this.listener = listener;
	}

	/**
	 * Looks up the address at the query's point. A point the geocoder knows no address for still
	 * succeeds, with no RegeocodeAddress in the result.
	 */
	public void getFromLocationAsyn(final RegeocodeQuery query) {
		HostGeocoder.run(new HostGeocoder.Task() {
			private RegeocodeAddress address;

			@Override
			public void work() throws Exception {
				List<Address> found = HostGeocoder.fromLocation(context, query.point.getLatitude(),
						query.point.getLongitude(), 1);
				if (!found.isEmpty()) {
					address = new RegeocodeAddress(HostGeocoder.formatAddress(found.get(0)));
				}
			}

			@Override
			public void done(int code) {
				if (listener != null) {
					listener.onRegeocodeSearched(code == HostGeocoder.CODE_OK ? new RegeocodeResult(address) : null, code);
				}
			}
		});
	}

	/** Hears the answers of geocoding (name to point) and reverse geocoding. */
	public interface OnGeocodeSearchListener {
		void onRegeocodeSearched(RegeocodeResult result, int rCode);

		void onGeocodeSearched(GeocodeResult result, int rCode);
	}
}
