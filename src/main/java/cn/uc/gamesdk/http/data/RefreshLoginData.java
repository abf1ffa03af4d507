/*
 * Request data whose only field is the sid to refresh, under ParamKeys.SID.
 */
package cn.uc.gamesdk.http.data;

import cn.uc.gamesdk.core.RequestData;
import cn.uc.gamesdk.http.ParamKeys;

/**
 * 刷新sid的请求数据（ucid.user.refreshLogin）。
 */
public class RefreshLoginData extends RequestData {
	public void setSid(String sid) {
		put(ParamKeys.SID, sid);
	}
}
