// Stand-in for AMap search SDK's com.amap.api.services.core.PoiItem: a place found by a search.
package com.amap.api.services.core;

/**
 * A place: its id (for PoiSearch.searchPOIDetailAsyn), position, name, address, district, phone
 * and type. Fields the geocoder did not give are empty strings.
 */
public class PoiItem {

	private final String poiId;
	private final LatLonPoint latLonPoint;
	private final String title;
	private final String snippet;
	private final String adName;
	private final String tel;
	private final String typeDes;

	public PoiItem(String poiId, LatLonPoint latLonPoint, String title, String snippet, String adName, String tel,
			String typeDes) {
		this.poiId = poiId;
		this.latLonPoint = latLonPoint;
		this.title = title;
		this.snippet = snippet;
		this.adName = adName;
		this.tel = tel;
		this.typeDes = typeDes;
	}

	/** A copy of the item. */
	protected PoiItem(PoiItem item) {
		this(item.poiId, item.latLonPoint, item.title, item.snippet, item.adName, item.tel, item.typeDes);
	}

	public String getPoiId() {
		return poiId;
	}

	public LatLonPoint getLatLonPoint() {
		return latLonPoint;
	}

	public String getTitle() {
		return title;
	}

	/** The address. */
	public String getSnippet() {
		return snippet;
	}

	/** The district. */
	public String getAdName() {
		return adName;
	}

	public String getTel() {
		return tel;
	}

	public String getTypeDes() {
		return typeDes;
	}
}
