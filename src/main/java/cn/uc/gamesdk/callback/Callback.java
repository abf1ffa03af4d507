/*
 * Generic callback with a single method that takes one result value.
 */
package cn.uc.gamesdk.callback;

/**
 * 单方法回调.
 */
public interface Callback<T> {
    void callback(T result);
}
