/*
 * Request data with one setter that puts the session id under ParamKeys.SID via the inherited put.
 */
package cn.uc.gamesdk.net.request;

import cn.uc.gamesdk.core.RequestData;
import cn.uc.gamesdk.http.ParamKeys;

/**
 * ucid.vip.isVip 的请求数据.
 */
public class VipStatusRequest extends RequestData {

    public void setSessionId(String sid) {
        put(ParamKeys.SID, sid);
    }
}
