/*
 * Registration request data. Each setter puts its value into the request: account and verifyCode
 * under literal keys, and the others under ParamKeys.
 */
package cn.uc.gamesdk.http.data;

import cn.uc.gamesdk.core.RequestData;
import cn.uc.gamesdk.http.ParamKeys;

/**
 * 注册的请求数据（ucid.user.register）。
 */
public class UcidRegisterData extends RequestData {
	private String password;

	public void setAccount(String account) {
		put("account", account);
	}

	public void setMobile(String mobile) {
		put(ParamKeys.MOBI, mobile);
	}

	public void setEmail(String email) {
		put(ParamKeys.EMAIL, email);
	}

	public void setVerifyCode(String verifyCode) {
		put("verifyCode", verifyCode);
	}

	public String getPassword() {
		return password;
	}

	/**
	 * The password is also kept in a field, which is what getPassword returns.
	 */
	public void setPassword(String password) {
		this.password = password;
		put(ParamKeys.PASSWORD, password);
	}
}
