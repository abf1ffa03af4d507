package cn.uc.gamesdk;

/**
 * SDK 结果回调: statusCode 为 0 表示成功, 其他为错误码.
 */
public interface UCCallbackListener<T> {
    /**
     * Any nonzero statusCode is an error code; check it before relying on data.
     */
    void callback(int statusCode, T data);
}
