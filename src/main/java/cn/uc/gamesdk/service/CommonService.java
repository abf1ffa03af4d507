package cn.uc.gamesdk.service;

import org.json.JSONObject;

/**
 * 界面间共享的状态。
 */
public class CommonService {

	/**
	 * 打开SDK界面的原生页面信息（如 {"pageTitle":"商城"}），"返回游戏"按钮据此显示为"返回"+pageTitle；
	 * 界面退出时清空。
	 */
	public static JSONObject currentNativeSourcePageInfo = null;
}
