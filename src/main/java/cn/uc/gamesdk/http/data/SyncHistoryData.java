package cn.uc.gamesdk.http.data;

import cn.uc.gamesdk.core.RequestData;

/**
 * 获取本机登录历史的请求数据（ucid.user.ucidHistory）：没有字段，服务器按客户端的si识别手机。
 */
public class SyncHistoryData extends RequestData {
}
