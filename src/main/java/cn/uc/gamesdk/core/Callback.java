package cn.uc.gamesdk.core;

/**
 * 单方法回调 (与 callback.Callback 同一接口).
 */
public interface Callback<T> extends cn.uc.gamesdk.callback.Callback<T> {
    /**
     * Any implementation can also be used where the callback package's Callback is expected.
     */
    void callback(T result);
}
