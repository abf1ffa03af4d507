/*
 * Login request data. The account and loginMode go under literal keys and the password under
 * ParamKeys.PASSWORD; loginMode is stored as an int.
 */
package cn.uc.gamesdk.http.data;

import cn.uc.gamesdk.core.RequestData;
import cn.uc.gamesdk.http.ParamKeys;

/**
 * 账号登录的请求数据（ucid.user.login）。
 */
public class UcidLoginData extends RequestData {
	public void setAccount(String account) {
		put("account", account);
	}

	public void setPassword(String password) {
		put(ParamKeys.PASSWORD, password);
	}

	public void setLoginMode(int loginMode) {
		put("loginMode", loginMode);
	}
}
