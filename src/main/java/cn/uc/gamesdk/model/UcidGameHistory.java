/*
 * Plain record pairing an account with one game it has played, with the name and last login time;
 * setters store values without validation.
 */
package cn.uc.gamesdk.model;

/**
 * 账号玩过的游戏：账号、游戏id、游戏名称、最后登录时间。
 */
public class UcidGameHistory {
	private String account;
	private int gameId;
	private String gameName;
	private long lastLoginTime;

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public int getGameId() {
		return gameId;
	}

	public void setGameId(int gameId) {
		this.gameId = gameId;
	}

	public String getGameName() {
		return gameName;
	}

	public void setGameName(String gameName) {
		this.gameName = gameName;
	}

	public long getLastLoginTime() {
		return lastLoginTime;
	}

	/**
	 * Stored exactly as passed in; no unit conversion happens here.
	 */
	public void setLastLoginTime(long lastLoginTime) {
		this.lastLoginTime = lastLoginTime;
	}
}
