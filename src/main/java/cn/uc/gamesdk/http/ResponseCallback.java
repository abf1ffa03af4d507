/*
 * Receives the ConfigResponse of an asynchronous request to SdkServer.
 */
package cn.uc.gamesdk.http;

/**
 * 异步请求SdkServer的回调.
 */
public interface ResponseCallback {
    void onResponse(ConfigResponse response);
}
