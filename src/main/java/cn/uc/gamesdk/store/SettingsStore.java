package cn.uc.gamesdk.store;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small persistent int settings of the SDK (e.g. the floater's place per activity and
 * orientation), kept in the app's shared preferences.
 */
public class SettingsStore {

	private static final String PREFS_NAME = "ucgamesdk_settings";

	/**
	 * MODE_PRIVATE limits the file to this app.
	 */
	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static int getInt(Context context, String key, int defValue) {
		return prefs(context).getInt(key, defValue);
	}

	public static void putInt(Context context, String key, int value) {
		// commit writes synchronously and blocks until the value is stored; its boolean result is
		// ignored.
		prefs(context).edit().putInt(key, value).commit();
	}
}
