/*
 * Entry points for server pages and server requests. sendRequest turns a JSON description into a
 * blocking ConfigRequester call. enterPage records the page's business in BusinessHolder.current
 * and then starts SdkWebActivity in its webview mode; openPage only delegates to it.
 */
package cn.uc.gamesdk.config;

import android.content.Context;
import android.content.Intent;

import cn.uc.gamesdk.core.AppContext;
import cn.uc.gamesdk.http.ConfigRequester;
import cn.uc.gamesdk.http.ConfigResponse;
import cn.uc.gamesdk.log.Logger;
import cn.uc.gamesdk.view.SdkWebActivity;

import org.json.JSONObject;

/**
 * 打开网址页面（充值页、tips页）以及这些页面所需的服务端请求。
 */
public class PageTracker {

	private static final String TAG = "PageTracker";

	/**
	 * 同步请求SdkServer（阻塞，须在后台线程调用）。
	 *
	 * @param paramObject {"service": 服务名, "url": 请求地址（可无，无时按服务取host）, "data": 请求数据（可无）}
	 */
	public static ConfigResponse sendRequest(JSONObject paramObject) {
		String service = paramObject.optString("service");
		// The null fallback keeps a missing "url" as null rather than an empty string.
		String url = paramObject.optString("url", null);
		JSONObject data = paramObject.optJSONObject("data");
		// A missing or non-object "data" is sent as "{}".
		if (data == null) {
			data = new JSONObject();
		}
		return ConfigRequester.postDataNoUrl(url, service, data.toString());
	}

	/**
	 * 在SDK界面中打开url，退出界面时按uiBusiness回调（如"uCharge"）。
	 */
	public static void enterPage(String uiBusiness, String url) {
		Logger.debug(TAG, "enterPage", "uiBusiness = " + uiBusiness + ", url = " + url);
		Context context = AppContext.context;
		Intent intent = new Intent(context, SdkWebActivity.class);
		intent.putExtra("uiBusiness", uiBusiness);
		intent.putExtra("url", url);
		intent.putExtra(SdkWebActivity.ACTIVITY_WORK_TYPE, SdkWebActivity.ACTIVITY_WORK_TYPE_WEBVIEW);
		// NEW_TASK lets startActivity work when AppContext.context is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// This is set before startActivity, so the holder is already in place when the activity
		// starts.
		BusinessHolder.current = new BusinessHolder(uiBusiness);
		context.startActivity(intent);
	}

	/**
	 * 从游戏界面上的浮层（如tips）打开页面，与enterPage相同。
	 */
	public static void openPage(String uiBusiness, String url) {
		enterPage(uiBusiness, url);
	}
}
