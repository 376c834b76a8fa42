// Stand-in for AMap search SDK's com.amap.api.services.poisearch.PoiItemDetail.
package com.amap.api.services.poisearch;

import com.amap.api.services.core.PoiItem;

/**
 * The details of a place, as PoiSearch.searchPOIDetailAsyn answers them. The host's geocoder
 * knows no more of a place than the search gave, so they are the found item's fields.
 */
public class PoiItemDetail extends PoiItem {

	PoiItemDetail(PoiItem item) {
		super(item);
	}
}
