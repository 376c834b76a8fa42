// Stand-in for AMap search SDK's com.amap.api.services.poisearch.PoiSearch: place search.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.text.TextUtils;

import com.amap.api.services.core.HostGeocoder;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Place search through the host's Geocoder, on a worker thread: a keyword is looked up by name
 * (prefixed with the query's city when there is no bound), no keyword with a bound gives the
 * addresses at and near its centre. With a bound, only places within its radius count. The
 * geocoder knows no place types, so the query's category does not filter. The listener hears the
 * answer on the main thread with code 0, or an AMap error code (HostGeocoder) and no result.
 */
public class PoiSearch {

	private static final AtomicLong NEXT_ID = new AtomicLong(1);

	private final Context context;
	private final Query query;
	private SearchBound bound;
	private OnPoiSearchListener listener;
	/** The places this search has found, by id, for searchPOIDetailAsyn. Main thread only. */
	private final Map<String, PoiItem> found = new HashMap<>();

	public PoiSearch(Context context, Query query) {
		this.context = context;
		this.query = query;
	}

	public void setBound(SearchBound bound) {
		this.bound = bound;
	}

	public void setOnPoiSearchListener(OnPoiSearchListener listener) {
		this.listener = listener;
	}

	/** Searches the query's page; the result's getQuery() is this search's query. */
	public void searchPOIAsyn() {
		final Query q = query;
		final SearchBound b = bound;
		HostGeocoder.run(new HostGeocoder.Task() {
			private List<PoiItem> items;

			@Override
			public void work() throws Exception {
				items = search(q, b);
			}

			@Override
			public void done(int code) {
				if (code == HostGeocoder.CODE_OK) {
					for (PoiItem item : items) {
						found.put(item.getPoiId(), item);
					}
				}
				if (listener != null) {
					listener.onPoiSearched(code == HostGeocoder.CODE_OK ? new PoiResult(q, items) : null, code);
				}
			}
		});
	}

	/**
	 * The details of a place this search found; an unknown id fails with no detail, and so does
	 * any lookup while the host has no geocoder (AMap's servers out of reach).
	 */
	public void searchPOIDetailAsyn(final String poiId) {
		HostGeocoder.run(new HostGeocoder.Task() {
			@Override
			public void work() throws IOException {
				if (!Geocoder.isPresent()) {
					throw new IOException("no geocoder on this host");
				}
			}

			@Override
			public void done(int code) {
				PoiItem item = found.get(poiId);
				if (listener != null) {
					listener.onPoiItemDetailSearched(item != null && code == HostGeocoder.CODE_OK ? new PoiItemDetail(item) : null,
							item != null ? code : HostGeocoder.CODE_INVALID_PARAMETER);
				}
			}
		});
	}

	/** On the worker thread: the query's page of places. */
	private List<PoiItem> search(Query q, SearchBound b) throws Exception {
		int wanted = (q.pageNum + 1) * q.pageSize;
		List<Address> addresses;
		if (!TextUtils.isEmpty(q.keyword)) {
			String name = q.keyword;
			if (b == null && !TextUtils.isEmpty(q.city) && !name.contains(q.city)) {
				name = q.city + " " + name;
			}
			addresses = HostGeocoder.fromName(context, name, wanted);
		} else if (b != null) {
			addresses = HostGeocoder.fromLocation(context, b.center.getLatitude(), b.center.getLongitude(), wanted);
		} else {
			throw new IllegalArgumentException("neither keyword nor bound");
		}
		List<PoiItem> items = new ArrayList<>();
		for (Address a : addresses) {
			LatLonPoint point;
			if (a.hasLatitude() && a.hasLongitude()) {
				point = new LatLonPoint(a.getLatitude(), a.getLongitude());
			} else if (TextUtils.isEmpty(q.keyword)) {
				// An address at the bound's centre, as reverse geocoding gives it.
				point = b.center;
			} else {
				continue;
			}
			if (b != null && distance(point, b.center) > b.radius) {
				continue;
			}
			String address = HostGeocoder.formatAddress(a);
			String title = !TextUtils.isEmpty(a.getFeatureName()) ? a.getFeatureName() : address;
			String district = a.getSubLocality() != null ? a.getSubLocality() : a.getSubAdminArea();
			// The geocoder gives no place type.
			items.add(new PoiItem("P" + NEXT_ID.getAndIncrement(), point, title, address,
					district != null ? district : "", a.getPhone() != null ? a.getPhone() : "", ""));
		}
		int from = Math.min(items.size(), q.pageNum * q.pageSize);
		return new ArrayList<>(items.subList(from, Math.min(items.size(), wanted)));
	}

	private static float distance(LatLonPoint a, LatLonPoint b) {
		float[] result = new float[1];
		Location.distanceBetween(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude(), result);
		return result[0];
	}

	/**
	 * What to search: a keyword, a category ("汽车维修|餐饮服务"), a city (empty: the whole
	 * country), and the page (from 0) of the given size (20 unless set). Two queries are equal only
	 * if they are the same object.
	 */
	public static class Query {
		final String keyword;
		final String category;
		final String city;
		int pageSize = 20;
		int pageNum;

		public Query(String keyword, String category, String city) {
			this.keyword = keyword;
			this.category = category;
			this.city = city;
		}

		public void setPageSize(int pageSize) {
			this.pageSize = Math.max(1, pageSize);
		}

		public void setPageNum(int pageNum) {
			this.pageNum = Math.max(0, pageNum);
		}
	}

	/** A circle to search in: its centre and radius in metres. */
	public static class SearchBound {
		final LatLonPoint center;
		final int radius;

		public SearchBound(LatLonPoint center, int radiusInMeters) {
			this.center = center;
			this.radius = radiusInMeters;
		}
	}

	/** Hears the answers of searchPOIAsyn and searchPOIDetailAsyn. */
	public interface OnPoiSearchListener {
		void onPoiSearched(PoiResult result, int rCode);

		void onPoiItemDetailSearched(PoiItemDetail detail, int rCode);
	}
}
