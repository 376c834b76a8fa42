package com.bratatix.syhelper.utils;

import android.app.Activity;

import com.bratatix.syhelper.model.Area;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class SYAraeUtil {

	/**
	 * One parsed tree shared by all lookups. setArea replaces it completely.
	 */
	static Area area;

	/**
	 * Must run before any lookup. Until then the lists return null and getAreaIdByName returns -1.
	 */
	public static void setArea(String json) {
		Gson gson = new Gson();
		area = gson.fromJson(json, Area.class);
	}

	/**
	 * 获得国家列表
	 * 
	 * @param activity
	 * @return List<Area>
	 */
	public static List<Area> getCountryList(Activity activity) {
		// Returns null, not an empty list, when no data is loaded. Callers must check for it.
		List<Area> countryList = null;
		if (null != area && null != area.result) {
			countryList = new ArrayList<Area>();
			for (Area a : area.result) {
				SYLog.i("", "area idParent ==>" + a.areaIdParent);
				// The area data is a flat list. Countries have parent id 0, and provinces and
				// cities are found by matching their parent's id.
				if (0 == a.areaIdParent) {
					countryList.add(a);
				}
			}
		}
		return countryList;
	}

	/**
	 * 获得省州地区列表
	 * 
	 * @param activity
	 * @param countryId
	 *            国家id
	 * @return List<Area>
	 */
	public static List<Area> getProvinceList(Activity activity, int countryId) {
		List<Area> provinceList = null;
		if (null != area && null != area.result) {
			provinceList = new ArrayList<Area>();
			for (Area a : area.result) {
				SYLog.i("", "area idParent ==>" + a.areaIdParent);
				if (countryId == a.areaIdParent) {
					provinceList.add(a);
				}
			}
		}
		return provinceList;
	}

	/**
	 * 获得城市地区列表
	 * 
	 * @param activity
	 * @param provinceId
	 *            省州地区id
	 * @return List<Area>
	 */
	public static List<Area> getCityList(Activity activity, int provinceId) {
		List<Area> cityList = null;
		if (null != area && null != area.result) {
			cityList = new ArrayList<Area>();
			for (Area a : area.result) {
				if (provinceId == a.areaIdParent) {
					cityList.add(a);
				}
			}
		}
		return cityList;
	}

	/**
	 * 通过区域名字获得区域Id
	 * 
	 * @param name
	 *            区
	 * @return int
	 */
	public static int getAreaIdByName(Activity activity, String name) {
		// The first exact name match wins, and -1 means no match. name must not be null once data
		// is loaded.
		int areaid = -1;
		if (null != area && null != area.result && area.result.size() >= 1) {
			for (Area a : area.result) {
				if (name.equals(a.name)) {
					areaid = a.idArea;
					break;
				}
			}
		}
		return areaid;
	}
}
