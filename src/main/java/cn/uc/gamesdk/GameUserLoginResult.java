/*
 * Immutable pair built by the game's own account check: a numeric result code and the game's
 * session id.
 */
package cn.uc.gamesdk;

/**
 * 游戏老账号登录结果：游戏自己的账号校验给出的结果码（0 成功，-201 账号或密码错误，-202 网络错误）和游戏的sid。
 */
public class GameUserLoginResult {
	private int loginResult;
	private String sid;

	public GameUserLoginResult(int loginResult, String sid) {
		this.loginResult = loginResult;
		this.sid = sid;
	}

	public int getLoginResult() {
		return loginResult;
	}

	public String getSid() {
		return sid;
	}
}
