/*
 * Splits chat text into plain pieces and emoticon pieces, using a key/value table loaded from the
 * face.json asset into a static list. A bracketed token whose text matches an entry's value, and
 * whose key names a drawable, becomes an "image" piece holding an img tag with that resource id.
 * Everything else becomes a "text" piece, in order.
 */
package com.bratatix.syhelper.utils;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 表情加载工具
 */
public class FaceUtils {
    public static class FaceModel {
        public String _key;
        public String _value;

        public FaceModel(String key, String value) {
            _key = key;
            _value = value;
        }
    }

    /**
     * Filled lazily by splitFace; while it stays empty, each later call tries the load again.
     */
    private static ArrayList<FaceModel> _faceModels = new ArrayList<FaceModel>();

    /**
     * 将聊天文字内容跟表情分割
     */
    public static ArrayList<FaceModel> splitFace(Context context, String content) {

        if (_faceModels.size() == 0)
            getFaceModel(context);

        String[] leftStrs = null;
        ArrayList<FaceModel> result = new ArrayList<FaceUtils.FaceModel>();

        // Example: "a[x]b" splits into "a" and "x]b". The second piece regains its bracket as
        // "[x]b", which yields the token "[x]" and then the trailing text "b".
        leftStrs = content.split("\\[");
        for (int i = 0; i < leftStrs.length; i++) {
            String lStr = leftStrs[i];

            if (i == 0) {
                if (lStr.startsWith("["))
                    lStr = "[" + lStr;
            } else {
                // split drops the "[" it cuts on, so each piece after the first gets it back.
                lStr = "[" + lStr;
            }

            int begin = lStr.indexOf("[");
            int end = lStr.indexOf("]");
            // With no closing bracket the whole piece, such as "[abc", stays text.
            if (begin == -1 || end == -1) {
                result.add(new FaceModel("text", lStr));
                continue;
            }

            // An empty pair "[]" keeps the whole piece as text, including anything after it.
            if (begin + 1 == end) {
                result.add(new FaceModel("text", lStr));
            } else {
                String faceValue = lStr.substring(begin, end + 1);
                String key = getFaceKey(faceValue);
                if ("".equals(key)) {
                    result.add(new FaceModel("text", faceValue));
                } else {

                    int resource = context.getResources().getIdentifier(key, "drawable", context.getPackageName());

                    // getIdentifier returns 0 when no drawable has that name, so the token stays
                    // text.
                    if (resource == 0) {
                        result.add(new FaceModel("text", faceValue));
                    } else {
                        result.add(new FaceModel("image", "<img src='" + resource + "'/>"));
                    }
                }

                if (end + 1 < lStr.length()) {
                    result.add(new FaceModel("text", lStr.substring(end + 1)));
                }
            }
        }

        return result;
    }

    // 获取json的表情字符串
    public static void getFaceModel(Context context) {

        // available() is taken as the whole asset length; the bytes are decoded as UTF-8 and must
        // hold an object whose "face" array lists items with "key" and "value".
        try {
            String fileName = "face.json";
            InputStream in = context.getResources().getAssets().open(fileName);
            int lenght = in.available();
            byte[] buffer = new byte[lenght];

            in.read(buffer);
            in.close();
            String jsonStr = EncodingUtils.getString(buffer, "utf-8");

            JSONTokener jsonParser = new JSONTokener(jsonStr);
            JSONObject obj = (JSONObject) jsonParser.nextValue();
            JSONArray jsonArray = obj.getJSONArray("face");

            int jsonArrayLength = jsonArray.length();
            for (int i = 0; i < jsonArrayLength; i++) {
                JSONObject item = jsonArray.getJSONObject(i);

                _faceModels.add(new FaceModel(item.getString("key"), item.getString("value")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 获取表情的value
    public static String getFaceValue(String key) {
        // Returns the value of the last matching entry, or an empty string, because unlike
        // getFaceKey this loop does not stop at the first match.
        String result = "";

        for (FaceModel model : _faceModels) {
            if (key.equals(model._key)) {
                result = model._value;
            }
        }

        return result;
    }

    // 获取表情key
    public static String getFaceKey(String value) {
        // Returns the key of the first entry whose value matches; splitFace reads the empty result
        // as "not an emoticon".
        String result = "";

        for (FaceModel model : _faceModels) {
            if (value.equals(model._value)) {
                result = model._key;
                break;
            }
        }

        return result;
    }
}
