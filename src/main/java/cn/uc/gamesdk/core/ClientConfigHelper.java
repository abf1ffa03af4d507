/*
 * Holds one process-wide JSON client config. setConfig rejects null with NullPointerException and
 * replaces any earlier config. The getters return defaultValue when no config has been set, when
 * the key is absent, or when getInt's value is not numeric.
 */
package cn.uc.gamesdk.core;

import org.json.JSONObject;

public class ClientConfigHelper {

	public static final String SAMPLE_KEY = "keySample";

	private static JSONObject config = null;

	public static void setConfig(JSONObject clientConfigJSONObject) {
		if (clientConfigJSONObject == null) {
			throw new NullPointerException("sdk client config can't be NULL");
		}

		config = clientConfigJSONObject;
	}

	/**
	 * 请谨慎做出get操作，不保证config有初始化
	 */
	public static JSONObject getConfig() {

		return config;
	}

	public static String getString(String key, String defaultValue) {
		if (config != null) {

			return config.optString(key, defaultValue);
		}

		return defaultValue;
	}

	public static int getInt(String key, int defaultValue) {
		if (config != null) {

			return config.optInt(key, defaultValue);
		}

		return defaultValue;
	}

}
