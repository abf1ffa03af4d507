/*
 * Plain record of one old game-account login entry. Every field is set through setters without
 * checks, and password keeps its null default unless a caller stores one.
 */
package cn.uc.gamesdk.model;

/**
 * 游戏老账号登录历史：游戏账号、密码（记住密码时）、绑定的ucid、最后登录时间。
 */
public class GameUserHistory {
	private String account;
	/**
	 * Holds whatever string the caller passes; this class neither hashes nor encodes it.
	 */
	private String password;
	private String ucid;
	private long lastLoginTime;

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

	public String getUcid() {
		return ucid;
	}

	public void setUcid(String ucid) {
		this.ucid = ucid;
	}

	public long getLastLoginTime() {
		return lastLoginTime;
	}

	public void setLastLoginTime(long lastLoginTime) {
		this.lastLoginTime = lastLoginTime;
	}
}
