/*
 * Holds one saved login and turns it into JSON with toJson. equals and hashCode depend only on
 * account, so two records for the same account match in list lookups and collapse to one in sets.
 */
package cn.uc.gamesdk.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录记录
 */

public class LoginRecord {

	private String account;
	private String password;
	private long lastLoginTime;
	private boolean randomPassword;
	private int gameId = 0;
	private String gameName = "";
	/**
	 * status starts as "A", gameId as 0 and gameName as empty. toJson does not write status.
	 */
	private String status = "A";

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

	public long getLastLoginTime() {
		return lastLoginTime;
	}

	public void setLastLoginTime(long lastLoginTime) {
		this.lastLoginTime = lastLoginTime;
	}

	public boolean isRandomPassword() {
		return randomPassword;
	}

	public void setRandomPassword(boolean isRandomPwd) {
		this.randomPassword = isRandomPwd;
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

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("account", account);

			// A null or empty password gives rememberPassword false and password "". A password of
			// "abc" gives rememberPassword true and password "abc".
			if (password != null && password.length() > 0) {
				json.put("rememberPassword", true);
				json.put("password", password);
			} else {
				json.put("rememberPassword", false);
				json.put("password", "");
			}

			json.put("lastLoginTime", lastLoginTime);
			json.put("isRandomPassword", randomPassword);
			json.put("gameId", gameId);
			json.put("gameName", gameName);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}

	@Override
	public boolean equals(Object o) {
		boolean isEqual = false;
		if (o instanceof LoginRecord) {
			LoginRecord other = (LoginRecord) o;
			// Two records are equal when their accounts are equal, regardless of the other fields.
			isEqual = account == null ? other.getAccount() == null : account.equals(other.getAccount());
		}
		return isEqual;
	}

	@Override
	public int hashCode() {
		// The hash uses the same account field as equals, with null hashing to 0, so equal records
		// always share a hash.
		return account == null ? 0 : account.hashCode();
	}
}
