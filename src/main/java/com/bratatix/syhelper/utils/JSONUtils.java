package com.bratatix.syhelper.utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * JSON helpers that never throw: bad input gives an empty object, a missing key a default.
 */
public class JSONUtils {

	/**
	 * One JSON field per entry. Strings, numbers and booleans keep their type, null becomes JSON
	 * null; an entry that cannot be written (NaN, for example) is logged and left out.
	 */
	public static JSONObject mapToJson(HashMap<String, Object> map) {
		JSONObject jsonObject = new JSONObject();
		if (map == null) {
			return jsonObject;
		}
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			Object value = entry.getValue();
			try {
				jsonObject.put(entry.getKey(), value == null ? JSONObject.NULL : value);
			} catch (JSONException e) {
				SYLog.e("JSONUtils", "skip " + entry.getKey() + ": " + e.getMessage());
			}
		}
		return jsonObject;
	}

	/**
	 * Parses text as a JSON object; null, empty or malformed text gives an empty object.
	 */
	public static JSONObject initJSONObject(String json) {
		if (json != null && json.trim().length() > 0) {
			try {
				return new JSONObject(json);
			} catch (JSONException e) {
				SYLog.e("JSONUtils", "bad json: " + json);
			}
		}
		return new JSONObject();
	}

	/**
	 * The value as text (a number gives its digits); a missing key or JSON null gives "".
	 */
	public static String getString(JSONObject jsonObject, String key) {
		if (jsonObject == null || key == null || jsonObject.isNull(key)) {
			return "";
		}
		return jsonObject.optString(key, "");
	}

	/**
	 * The value as an int (numeric text is parsed); a missing or non-numeric value gives 0.
	 */
	public static int getInt(JSONObject jsonObject, String key) {
		if (jsonObject == null || key == null) {
			return 0;
		}
		return jsonObject.optInt(key, 0);
	}
}
