/*
 * Runs one SDK server request off the UI thread: doInBackground calls ConfigRequester.postData
 * with the stored URL, service and payload, and onPostExecute passes the ConfigResponse to the
 * listener on the UI thread. A null URL lets the host come from HostConfig.
 */
package cn.uc.gamesdk.http;

import android.os.AsyncTask;

import cn.uc.gamesdk.core.RequestData;

/**
 * HTTP POST 请求任务，在子线程中进行
 */
public class SdkHttpTask extends AsyncTask {

    private ResponseCallback listener;
    private String url;
    private String service;
    private RequestData data;

    /**
     * 构造函数.
     */
    public SdkHttpTask(ResponseCallback listener, final String url, final String service, final RequestData data) {
        this.listener = listener;
        this.url = url;
        this.service = service;
        this.data = data;
    }

    /** 发请求到服务器 */
    protected ConfigResponse sendRequest(Object... params) {
        return ConfigRequester.postData(this.url, service, data);
    }

    /** 分发回调函数 */
    protected void deliverResponse(ConfigResponse response) {
        super.onPostExecute(response);
        listener.onResponse(response);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return sendRequest(params);
    }

    @Override
    protected void onPostExecute(Object result) {
        // The cast holds because doInBackground returns only what sendRequest returns, a
        // ConfigResponse.
        deliverResponse((ConfigResponse) result);
    }

}
