/*
 * Single-pass wildcard matcher that, on a mismatch, backtracks only to the latest star.
 */
package cn.uc.gamesdk.util;

/**
 * 界面地址的通配符匹配：模式中的"*"匹配任意个字符，其余字符按原样比较，须匹配整个地址。
 */
public class UrlMatcher {

	public static boolean matches(String url, String pattern) {
		if (url == null || pattern == null) {
			return false;
		}
		int u = 0, p = 0;
		// For example, with "a*c" against "abcbc", the trailing "bc" forces retries from the star,
		// and the match ends true.
		int starP = -1, starU = 0;
		while (u < url.length()) {
			if (p < pattern.length() && pattern.charAt(p) == '*') {
				starP = p++;
				starU = u;
			} else if (p < pattern.length() && pattern.charAt(p) == url.charAt(u)) {
				p++;
				u++;
			} else if (starP >= 0) {
				// 回到上一个"*"，让它多匹配一个字符
				p = starP + 1;
				u = ++starU;
			} else {
				return false;
			}
		}
		// Trailing stars match nothing, so "abc*" matches "abc"; an empty url matches only "" or a
		// pattern made of stars.
		while (p < pattern.length() && pattern.charAt(p) == '*') {
			p++;
		}
		return p == pattern.length();
	}
}
