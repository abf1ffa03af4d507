/*
 * Mutable holder for one registration request: account, mobile, email, verification code and
 * password. It has only plain getters and setters, and every field stays null until set.
 */
package cn.uc.gamesdk.config.vo;

/**
 * 注册数据：账号（可空，空时以ucid为账号）、手机、邮箱、验证码、密码。
 */
public class RegisterVo {
	/**
	 * Nothing here enforces that the account may be empty; that rule is for the code that reads
	 * it.
	 */
	private String account;
	private String mobile;
	private String email;
	private String verifyCode;
	private String password;

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getVerifyCode() {
		return verifyCode;
	}

	public void setVerifyCode(String verifyCode) {
		this.verifyCode = verifyCode;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
