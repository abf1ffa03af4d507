/*
 * Reads the current project's UI config JSON and answers questions about it. readConf loads the
 * whole object, loadConfig picks the first page whose pattern matches a normalized url, and
 * toMatchUrl builds that normalized form, which UrlOrientationRule also uses. Every readConf call
 * reads the file again, and nothing is cached here.
 */
package cn.uc.gamesdk.resource.update;

import cn.uc.gamesdk.log.Logger;
import cn.uc.gamesdk.util.StringUtils;
import cn.uc.gamesdk.util.UrlMatcher;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SDK界面的配置，来自当前资源项目的 conf/ui_config.json：
 * <pre>
 * {
 *   "pages": [ {"url": "地址模式", "config": {"topBar": {...}, "topBarBtnBackPage": {...},
 *                                             "topBarBtnBackGame": {...}, "webview": {...}}}, ... ],
 *   "landscapeUrls": [ "可横屏页面的地址模式", ... ],
 *   "bottomBar": {"urlPatterns": [ "显示底部栏的地址模式", ... ], "items": [ {"text": "..", "btnAction": "H5入口"}, ... ]}
 * }
 * </pre>
 * 地址模式用"*"通配，与toMatchUrl(页面地址)整体比较。
 */
public class UiConfigLoader {

	private static final String TAG = "UiConfigLoader";

	public static final String UI_CONFIG_PATH = "conf/ui_config.json";

	/**
	 * 读取当前资源项目的整个界面配置；项目未初始化时先初始化入口配置。读不到时返回空对象。
	 */
	public static JSONObject readConf() {
		// With no current project url, the entry config is set up first so that the file read
		// below has a project to read from.
		if (StringUtils.isEmpty(UIRexConfCtrl.getCurrentRexProjUrl())) {
			UIRexConfCtrl.initUIHtmlEntryConf();
		}
		try {
			// Any failure, including a missing file or invalid JSON, falls back to an empty
			// object, so callers' optJSONArray calls give null instead of throwing.
			return new JSONObject(UIRexConfCtrl.readFileInCurrentRexProj(UI_CONFIG_PATH));
		} catch (Exception e) {
			Logger.warn(TAG, "readConf", "界面配置读取失败：" + e);
			return new JSONObject();
		}
	}

	/**
	 * 页面url对应的界面配置（"pages"中第一条地址模式匹配的config），没有时返回null
	 */
	public static JSONObject loadConfig(String url) {
		if (url == null) {
			return null;
		}
		String matchUrl = toMatchUrl(url);
		// Pages are checked in array order and the first match wins, so a broad pattern such as
		// "*" placed early hides every later entry.
		JSONArray pages = readConf().optJSONArray("pages");
		if (pages != null) {
			for (int i = 0; i < pages.length(); i++) {
				JSONObject page = pages.optJSONObject(i);
				if (page != null && UrlMatcher.matches(matchUrl, page.optString("url"))) {
					// A matching page without a "config" object also gives null, the same as no
					// match.
					return page.optJSONObject("config");
				}
			}
		}
		return null;
	}

	/**
	 * 用于匹配的地址：去掉查询参数（保留#后的部分）；当前资源项目内的页面再去掉项目地址前缀，
	 * 如 file:///android_asset/ucgamesdk/ui/100/1001/login.html?a=1#!reg → 1001/login.html#!reg；
	 * 没有地址（入口未配置）时为""
	 */
	public static String toMatchUrl(String url) {
		if (url == null) {
			return "";
		}
		String matchUrl = url;
		int hash = matchUrl.indexOf('#');
		int query = matchUrl.indexOf('?');
		// The query is cut only when '?' comes before any '#'. For example "a.html?x=1#h" becomes
		// "a.html#h", while in "a.html#!p?x=1" the '?' lies in the fragment and the url stays
		// whole.
		if (query >= 0 && (hash < 0 || query < hash)) {
			matchUrl = matchUrl.substring(0, query) + (hash >= 0 ? matchUrl.substring(hash) : "");
		}
		String base = UIRexConfCtrl.getCurrentRexProjUrl();
		// The "/" is part of the test, so a url equal to the base itself, with no trailing slash,
		// is left unchanged.
		if (StringUtils.isNotEmpty(base) && matchUrl.startsWith(base + "/")) {
			matchUrl = matchUrl.substring(base.length() + 1);
		}
		return matchUrl;
	}
}
