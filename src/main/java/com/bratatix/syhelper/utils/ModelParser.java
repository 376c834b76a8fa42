package com.bratatix.syhelper.utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * json解析Model类
 */
public class ModelParser {

	/**
	 * Only fields declared on clss itself are filled, not inherited ones. clss needs an accessible
	 * no-arg constructor. A key that is missing or JSON null leaves the field at its default. Any
	 * failure returns null, never a partly filled object.
	 */
	public static <T> T getModelFromJson(Class<T> clss, String jsonStr) {
		T object = null;

		try {
			object = clss.newInstance();
			JSONObject json = new JSONObject(jsonStr);
			Field[] fields = clss.getDeclaredFields();
			for (Field field : fields) {
				field.setAccessible(true);
				String key = field.getName();
				if (json.isNull(key)) {
					continue;
				}
				Object obj = json.get(key);
				// Only String and the primitives long, int, float, boolean and double are set.
				// Boxed types, lists and nested objects are skipped silently.
				if (field.getType() == String.class) {
					field.set(object, json.getString(key));
					SYLog.i("", "key ==> " + key + ", String ==> "
							+ obj.toString());
				} else if (field.getType() == long.class) {
					field.set(object, json.getLong(key));
					SYLog.i("", "key ==> " + key + ", Long ==> "
							+ obj.toString());

				} else if (field.getType() == int.class) {
					field.set(object, json.getInt(key));
					SYLog.i("", "key ==> " + key + ", Integer ==> "
							+ obj.toString());
				} else if (field.getType() == float.class) {
					// JSON numbers are read as double and narrowed, so a float field can lose
					// precision.
					field.set(object, (float) json.getDouble(key));
					SYLog.i("", "key ==> " + key + ", Float ==> "
							+ obj.toString());
				} else if (field.getType() == boolean.class) {
					field.set(object, json.getBoolean(key));
					SYLog.i("", "key ==> " + key + ", Boolean ==> "
							+ obj.toString());
				} else if (field.getType() == double.class) {
					field.set(object, json.getDouble(key));
					SYLog.i("", "key ==> " + key + ", Double ==> "
							+ obj.toString());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			object = null;
		}

		return object;
	}

	public static <T> List<T> getModelListFromJson(Class<T> cls, JSONArray array) {
		List<T> list = new ArrayList<T>();
		for (int i = 0; i < array.length(); i++) {
			try {
				// An element that fails inside getModelFromJson still adds a null entry. Only a
				// non-object element is skipped.
				T t = getModelFromJson(cls, array.getJSONObject(i).toString());
				list.add(t);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

}
