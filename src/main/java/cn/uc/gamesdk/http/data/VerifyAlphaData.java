/*
 * Request data for checking an alpha test code: the sid goes under ParamKeys.SID and the code
 * under alphaCode.
 */
package cn.uc.gamesdk.http.data;

import cn.uc.gamesdk.core.RequestData;
import cn.uc.gamesdk.http.ParamKeys;

/**
 * 校验内测码的请求数据（ucid.user.verifyAlpha）。
 */
public class VerifyAlphaData extends RequestData {
	public void setSid(String sid) {
		put(ParamKeys.SID, sid);
	}

	public void setAlphaCode(String alphaCode) {
		put("alphaCode", alphaCode);
	}
}
