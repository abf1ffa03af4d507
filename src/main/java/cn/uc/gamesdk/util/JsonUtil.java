/*
 * Reads typed values from org.json objects without throwing, and builds a JSON string from a
 * string map. Each getOpt method returns the default when the object is null, when the key is
 * absent, or when the stored value cannot be read as the requested type; in that last case the
 * JSONException's trace is printed.
 */
package cn.uc.gamesdk.util;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
	/**
	 * 取字符串
	 * 
	 * 安全获取，不会抛出异常，在没有或值为"null"的情况下，直接返回defaultValue
	 */
	public static String getOptString(JSONObject jObject, String key,
			String defaultValue) {
		String val = defaultValue;
		if (jObject != null && jObject.has(key)) {
			try {
				val = jObject.getString(key);
				// A JSON null reads back through getString as the text "null", and a stored string
				// such as "NULL" matches too, since the test ignores case; both give the default.
				if(val.equalsIgnoreCase("null")) val = defaultValue;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return val;
	}

	public static int getOptInt(JSONObject jObject, String key, int defaultValue) {
		int val = defaultValue;
		if (jObject != null && jObject.has(key)) {
			try {
				// getInt coerces numbers and numeric strings, so "42" reads as 42; a text such as
				// "abc" throws and the default is kept.
				val = jObject.getInt(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return val;
	}

	public static long getOptLong(JSONObject jObject, String key, long defaultValue) {
		long val = defaultValue;
		if (jObject != null && jObject.has(key)) {
			try {
				val = jObject.getLong(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return val;
	}
	
	public static boolean getOptBoolean(JSONObject jObject, String key, boolean defaultValue) {
		boolean val = defaultValue;
		if (jObject != null && jObject.has(key)) {
			try {
				val = jObject.getBoolean(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return val;
	}

	public static double getOptDouble(JSONObject jObject, String key,
			double defaultValue) {
		double val = defaultValue;
		if (jObject != null && jObject.has(key)) {
			try {
				val = jObject.getDouble(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return val;
	}

	public static JSONObject getOptJSONObject(JSONObject jObject, String key,
			JSONObject defaultValue) {
		JSONObject val = defaultValue;
		if (jObject != null && jObject.has(key)) {
			try {
				val = jObject.getJSONObject(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return val;
	}

	public static JSONArray getOptJSONArray(JSONObject jObject, String key,
			JSONArray defaultValue) {
		JSONArray val = defaultValue;
		if (jObject != null && jObject.has(key)) {
			try {
				val = jObject.getJSONArray(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return val;
	}
	
	
	public static String toJsonString(HashMap<String, String> map) {
		// A null map yields null rather than "{}".
		if(map == null){
			return null;
		}
		
		JSONObject jsonObj = new JSONObject();
		try {
			Iterator<String> keys = map.keySet().iterator();
			while(keys.hasNext()){
				String key = keys.next();
				// A null map value makes put drop the key, so such entries are missing from the
				// output.
				jsonObj.put(key, map.get(key));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj.toString();
	}

}
