/*
 * Decides whether a URL may open inside the SDK's WebView. The file, javascript and about schemes
 * always pass. Any other URL passes only if its host equals a listed domain or ends with a dot
 * plus that domain.
 */
package cn.uc.gamesdk.bridge;

import android.net.Uri;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 受信任的域名列表（由系统配置下发）。
 * WebBridge 只在自己的 WebView 中打开本地页面和受信任域名下的页面，其它链接交给系统浏览器。
 */
public class TrustDomain {

	/** 受信任的域名，如 "example.com"（子域名同样受信任） */
	public static List<String> trustDomainList = new CopyOnWriteArrayList<String>();

	/**
	 * url是否可以在SDK的WebView中打开：本地文件、脚本以及受信任域名（含子域名）下的地址
	 */
	public static boolean isTrusted(String url) {
		if (url == null) {
			return false;
		}
		if (url.startsWith("file:") || url.startsWith("javascript:") || url.startsWith("about:")) {
			return true;
		}
		String host = Uri.parse(url).getHost();
		if (host == null) {
			return false;
		}
		host = host.toLowerCase();
		for (String domain : trustDomainList) {
			// 配置中的端口号不参与比较
			String d = domain.trim().toLowerCase().split(":")[0];
			// A leading dot, as in ".example.com", is dropped, so the bare domain matches too.
			if (d.startsWith(".")) {
				d = d.substring(1);
			}
			// The length check keeps a blank or ":"-only entry from turning into a suffix that
			// every host would match.
			if (d.length() > 0 && (host.equals(d) || host.endsWith("." + d))) {
				return true;
			}
		}
		return false;
	}
}
