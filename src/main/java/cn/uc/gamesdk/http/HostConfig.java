/*
 * Chooses base URLs for requests by AppContext.isDebugMode: production constants outside debug
 * mode, otherwise a domain set through setDomain or the test host. Hosts stored per scope by
 * putScopeHost override those defaults in getHostUrl(String), and getServiceHost trims a dotted
 * scope to its first segment before that lookup. getHostRoot keeps only the scheme and authority
 * of the current host URL.
 */
package cn.uc.gamesdk.http;

import cn.uc.gamesdk.core.AppContext;
import cn.uc.gamesdk.util.StringUtils;

import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 处理不同环境下 请求host 切换
 */
public class HostConfig {
	/** 域名 */
	public static final String PROXY = "proxy";
	public static final String UPDATE = "update";
	/** 分隔符 */
	public static final String DOT = ".";
	private static final String PROD_SI_URL = "http://sdk.games.example/cs/data/si/";
	private static final String PROD_HOST_URL = "http://sdk.games.example/cs/data/host";
	
	private static final String HTTP_PREFIX = "http://";
	private static final String SI_PATH = "/cs/data/si/";
	private static final String HOST_PATH = "/cs/data/host/";
	private static final String TEST_HOST = "sdk.test4.games.example";
	private static final String TEST_SI_URL = HTTP_PREFIX + TEST_HOST + SI_PATH;
	private static final String TEST_HOST_URL = HTTP_PREFIX + TEST_HOST + HOST_PATH;
	/**
	 * Keyed by scope prefix; an entry wins over both debug and production defaults until
	 * clearScopeHostCache runs.
	 */
	public static ConcurrentHashMap<String, String> scopeHostCache = new ConcurrentHashMap<String, String>();
	/**
	 * Null until setDomain gets a non-empty value; read only in debug mode.
	 */
	private static String customSiUrl = null;
	private static String customHostUrl = null;

	private static String msgUrl = "http://sdk.games.example/cs/msg/";
	
	public static String getSiUrl() {
		if (AppContext.isDebugMode) {
			if (StringUtils.isEmpty(customSiUrl)) {
				return TEST_SI_URL;
			} else {
				return customSiUrl;
			}
		} else {
			return PROD_SI_URL;
		}
	}

	public static String getHostUrl(){
		if(AppContext.isDebugMode){
			if(StringUtils.isEmpty(customHostUrl)){
				return TEST_HOST_URL;			
			}else {
				return customHostUrl;
			}
		}else{
			return PROD_HOST_URL;
		}

	}
	/**
	 * 设置域名 用于处理debugger
	 * @param url 域名
	 */
	public static void setDomain(String url){
		// Null or empty input is ignored, keeping earlier custom URLs; "h:81" gives HTTP_PREFIX +
		// "h:81" + SI_PATH.
		if(!StringUtils.isEmpty(url)){
			customSiUrl = HTTP_PREFIX + url + SI_PATH; 
			customHostUrl = HTTP_PREFIX + url + HOST_PATH;
		}
	}
	
	/**
	 * 根据消息范围类型 获取网关地址
	 */
	public static String getHostUrl(String messageScope){
		String messageScopeHostUrl = scopeHostCache.get(messageScope);
		// Absent or empty entry: fall back to the same choice that getHostUrl() makes.
		if(!StringUtils.isNotEmpty(messageScopeHostUrl)){
			if(AppContext.isDebugMode){
				if(StringUtils.isNotEmpty(customHostUrl)){
					return customHostUrl;			
				}else {
					return TEST_HOST_URL;
				}
			}else{
				return PROD_HOST_URL;
			}
		}else{
			return messageScopeHostUrl;
		}
		
	}
	
	public static synchronized void putScopeHost(String scope, String host){
		scopeHostCache.put(scope, host);
	}
	
	public static String getServiceHost(String messageScope){
		if(messageScope != null && messageScope.length()>0){
			// "pay.order" is looked up as "pay"; a scope without a dot is used whole.
			int index = messageScope.indexOf(DOT);
			String scope = index >= 0 ? messageScope.substring(0, index) : messageScope;
			return getHostUrl(scope);
		}
		// A null or empty scope yields null, not a default URL.
		return null;
	}
	
	/**
	 * 获取域名根地址
	 */
	public static String getHostRoot(){
		String hostUrl = getHostUrl();
		try{
			URL url = new URL(hostUrl);
			// getAuthority keeps the port and drops the path, so a host URL on "h:81" yields
			// HTTP_PREFIX + "h:81".
			return HTTP_PREFIX + url.getAuthority();
		}catch(Exception e){
			e.printStackTrace();
		}
		return "";
	}
	
	public static String getMsgUrl() {
		return msgUrl;
	}
	/**
	 * 设置消息地址
	 * @param msgUrl
	 */
	public static void setMsgUrl(String msgUrl) {
		HostConfig.msgUrl = msgUrl;
	}

	public static void clearScopeHostCache() {
		scopeHostCache.clear();
	}
}
