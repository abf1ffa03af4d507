/*
 * Request data with two setters, each storing one value under its ParamKeys key through the
 * inherited put.
 */
package cn.uc.gamesdk.net.request;

import cn.uc.gamesdk.core.RequestData;
import cn.uc.gamesdk.http.ParamKeys;

/**
 * system.sdklog 的请求数据: 压缩编码后的日志内容和日志上传标志(1错误日志, 2统计日志).
 */
public class UploadLogRequest extends RequestData {

    public void setContent(String content) {
        put(ParamKeys.CONTENT, content);
    }

    /**
     * Stored as an int; other values than the two named codes are not rejected here.
     */
    public void setLogType(int logType) {
        put(ParamKeys.LOG_TYPE, logType);
    }
}
