/*
 * Request data for a password change. Each setter puts one field: the sid under ParamKeys.SID, and
 * both passwords under literal keys.
 */
package cn.uc.gamesdk.http.data;

import cn.uc.gamesdk.core.RequestData;
import cn.uc.gamesdk.http.ParamKeys;

/**
 * 修改密码的请求数据（ucid.user.changePassword）。
 */
public class ChangePasswordData extends RequestData {
	public void setSid(String sid) {
		put(ParamKeys.SID, sid);
	}

	public void setOldPassword(String oldPassword) {
		put("oldPassword", oldPassword);
	}

	public void setNewPassword(String newPassword) {
		put("newPassword", newPassword);
	}
}
