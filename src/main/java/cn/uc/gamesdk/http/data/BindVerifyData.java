/*
 * Request data that carries only the old account's sid, under ParamKeys.SID.
 */
package cn.uc.gamesdk.http.data;

import cn.uc.gamesdk.core.RequestData;
import cn.uc.gamesdk.http.ParamKeys;

/**
 * 校验游戏老账号sid的请求数据（ucid.bind.verify）。
 */
public class BindVerifyData extends RequestData {
	public void setSid(String sid) {
		put(ParamKeys.SID, sid);
	}
}
