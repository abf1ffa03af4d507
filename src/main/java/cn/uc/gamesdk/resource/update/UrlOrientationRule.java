/*
 * Decides per url whether landscape is allowed by matching the url's normalized form against
 * patterns cached in the instance.
 */
package cn.uc.gamesdk.resource.update;

import cn.uc.gamesdk.util.UrlMatcher;

import org.json.JSONArray;

/**
 * 页面是否支持横屏：界面配置"landscapeUrls"中的地址模式（首次使用时读取）。
 */
public class UrlOrientationRule {

	private JSONArray landscapeUrls = null;

	public boolean supportsLandscape(String url) {
		if (url == null) {
			return false;
		}
		// Patterns are loaded once per instance. When the config has no "landscapeUrls" or could
		// not be read, an empty array is cached, so this instance answers false for every url from
		// then on.
		if (landscapeUrls == null) {
			JSONArray patterns = UiConfigLoader.readConf().optJSONArray("landscapeUrls");
			landscapeUrls = patterns != null ? patterns : new JSONArray();
		}
		String matchUrl = UiConfigLoader.toMatchUrl(url);
		for (int i = 0; i < landscapeUrls.length(); i++) {
			if (UrlMatcher.matches(matchUrl, landscapeUrls.optString(i))) {
				return true;
			}
		}
		return false;
	}
}
