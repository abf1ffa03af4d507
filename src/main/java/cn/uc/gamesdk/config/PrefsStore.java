/*
 * Stores integer flags in one private SharedPreferences file named "ucgamesdk_prefs". A key that
 * was never written reads as 0.
 */
package cn.uc.gamesdk.config;

import android.content.Context;
import android.content.SharedPreferences;

import cn.uc.gamesdk.core.AppContext;

/**
 * SDK界面状态的键值存储（SharedPreferences）。值都按整数保存：布尔值true为1、false为0，
 * 所以同一个键可以用putBoolean清零、用getInt读取（如悬浮菜单"menu"的消息数）。
 */
public class PrefsStore {

	private static final String PREFS_NAME = "ucgamesdk_prefs";

	private static SharedPreferences prefs() {
		// The preferences are fetched on every call through AppContext.context, so that context
		// must be set before any use.
		return AppContext.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static void putBoolean(String key, boolean value) {
		// commit writes to disk synchronously on the calling thread.
		prefs().edit().putInt(key, value ? 1 : 0).commit();
	}

	public static int getInt(String key) {
		return prefs().getInt(key, 0);
	}
}
