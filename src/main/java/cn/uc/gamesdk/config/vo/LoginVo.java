/*
 * Mutable holder for one login request: login type, login mode, account, password and the
 * remember-password flag. It has only plain getters and setters, and each field keeps its Java
 * default (0, null or false) until set.
 */
package cn.uc.gamesdk.config.vo;

/**
 * 登录数据：登录类型（0 账号登录，1 游戏老账号登录）、账号、密码、是否记住密码、登录方式（2 后台登录）。
 */
public class LoginVo {
	/**
	 * Nothing here checks the code values; any int can be stored in the type or mode.
	 */
	private int loginType;
	private int loginMode;
	private String account;
	private String password;
	private boolean rememberPassword;

	public int getLoginType() {
		return loginType;
	}

	public void setLoginType(int loginType) {
		this.loginType = loginType;
	}

	public int getLoginMode() {
		return loginMode;
	}

	public void setLoginMode(int loginMode) {
		this.loginMode = loginMode;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isRememberPassword() {
		return rememberPassword;
	}

	public void setRememberPassword(boolean rememberPassword) {
		this.rememberPassword = rememberPassword;
	}
}
