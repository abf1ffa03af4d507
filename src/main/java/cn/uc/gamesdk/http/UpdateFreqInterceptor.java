/*
 * Callback given the update frequency, in hours, taken from an SdkServer response.
 */
package cn.uc.gamesdk.http;

/**
 * 收到SdkServer响应中的更新频率(小时)时被通知.
 */
public interface UpdateFreqInterceptor {
    void onUpdateFreq(int updateFreq);
}
