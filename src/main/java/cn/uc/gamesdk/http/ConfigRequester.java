/*
 * Sends requests to the SDK server synchronously and wraps the reply in a ConfigResponse. Each
 * public post method builds a RequestParams for the service, attaches the payload, and hands its
 * JSON text to syncPostInternal, which picks the URL, logs a password-masked copy, encodes and
 * posts the bytes, decodes a valid reply and builds the response. Any failure, from an empty URL
 * to a network exception, still yields a ConfigResponse through emptyResponse, so callers never
 * receive null. postAsync runs postData on an SdkHttpTask and delivers the result to a callback.
 */
package cn.uc.gamesdk.http;

import cn.uc.gamesdk.core.RequestData;
import cn.uc.gamesdk.log.Logger;
import cn.uc.gamesdk.util.StringUtils;
import cn.uc.gamesdk.util.codec.BytesChecker;
import cn.uc.gamesdk.util.codec.Md5Util;
import cn.uc.gamesdk.util.net.BaseHttpConnection;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * SdkHttpWorker(用来访问sdkserver的一些tool方法类)
 */
public class ConfigRequester {

	private final static String TAG = "SdkHttpWorker";

	/**
	 * 同步方式请求接口数据，isAddExInfo为true时附加扩展参数
	 * @param url
	 * @param service SdkServer 名字
	 * @param requestData 请求参数
	 * @return ConfigResponse
	 */
	public static ConfigResponse postJsonString(final String url, final String service, final RequestData requestData, boolean isAddExInfo) {
		// isAddExInfo controls whether ClientParams adds the pack-file "ex_" entries to the
		// extension string when the request is serialized.
		RequestParams requestParams = new RequestParams(service, isAddExInfo);
        requestParams.setData(requestData);
		return syncPostInternal(url, requestParams.toString(), service);
	}

    public static ConfigResponse postData(final String url, final String service, final RequestData requestData) {
        // This constructor turns the pack-file extension entries off.
        RequestParams requestParams = new RequestParams(service);
        requestParams.setData(requestData);
        return syncPostInternal(url, requestParams.toString(), service);
    }

	public static ConfigResponse postDataWithExInfo(final String service, final RequestData requestData) {
		RequestParams requestParams = new RequestParams(service);
		requestParams.setData(requestData);
		// A null URL makes syncPostInternal take the host from HostConfig for this service; no
		// extension entries are added, as the one-argument RequestParams constructor turns them
		// off.
		return syncPostInternal(null, requestParams.toString(), service);
	}

	public static ConfigResponse postDataNoUrl(final String url, final String service, final String dataJsonStr) {
		// The payload is parsed from dataJsonStr; if it is not valid JSON the request is still
		// sent, with "data" set to "".
		RequestParams requestParams = new RequestParams(service);
        requestParams.setDataJsonStr(dataJsonStr);
		return syncPostInternal(url, requestParams.toString(), service);
	}

	/**
	 * 同步请求SdkServer.（发送requestData，获取服务器数据返回）
	 *
	 * @param urlStr 请求服务地址
	 * @param service 请求SdkServer 服务名称
	 * @param strParams 包含请求sdkServer 接收所有的数据
	 * @return ConfigResponse 请求SdkServer后返回结果
	 */
	private static ConfigResponse syncPostInternal(final String urlStr, final String strParams, final String service) {

		Logger.debug(TAG, "syncPostInternal", "enter", "");
		
        ConfigResponse rsp = null;

        BaseHttpConnection connection = new BaseHttpConnection();

        String url = urlStr;
        // An explicit URL wins; only a null or empty one falls back to the service's configured
        // host.
        if (StringUtils.isEmpty(url)) {
        	url = HostConfig.getServiceHost(service);
        }
        String logCommStr = " url=" + url + ",service=" + service;
        String logCommErrorStr = logCommStr + ",errorMsg=";

        // Single-pass block: the body runs exactly once and never repeats.
        do {
            // 请求地址为空
            if (StringUtils.isEmpty(url)) {
                Logger.log(TAG, "syncPostInternal", "specific interface network problem", "error:" + logCommErrorStr + ",请求sdkserver的url为空!!! ");
                Logger.debug(TAG, "syncPostInternal", "cost", "Service:" + service + ",请求sdkserver的url为空!");
                return ConfigResponse.emptyResponse(service);
            }
            
            //把password密码星号处理
            String msgContent = strParams;
            // Only the logged copy is masked; the lazy pattern stops at the next quote, so
            // {"password":"abc"} logs as {"password":"*"} while strParams is sent unchanged.
            if (msgContent.contains("\"password\":\"")) {
            	String regex="\"password\":\".*?\"";
                String replace="\"password\":\"*\"";
                msgContent = msgContent.replaceAll(regex, replace);
            }
            Logger.log(TAG, "syncPostInternal", "request:" + logCommStr + ",content=" + msgContent);

            byte[] encodedSendBytes = Md5Util.encode(strParams);

            try {
                // 接收响应数据
                byte[] rspBytes = connection.post(url, encodedSendBytes);

                // Only bytes that pass BytesChecker are decoded; otherwise the connection's result
                // code chooses the log message and rsp stays null.
                if (BytesChecker.isValid(rspBytes)) {
                	String resmsg = Md5Util.decode(rspBytes);

                    //把password密码星号处理
                	String msgResultContent = resmsg;
					if (msgResultContent.contains("\"password\":\"")) {
						String regex = "\"password\":\".*?\"";
						String replace = "\"password\":\"*\"";
						msgResultContent = msgResultContent.replaceAll(regex, replace);
					}

					Logger.log(TAG, "syncPostInternal", "response:" + logCommStr + ",content=" + msgResultContent);
                    rsp = new ConfigResponse(service, resmsg);
                } else {
                    String errorMsg;
                    switch (connection.getResultCode()) {
                    case BaseHttpConnection.RESULT_NO_NETWORK:
                        errorMsg = "client not network";
                        Logger.log(TAG, "syncPostInternal", logCommErrorStr + errorMsg + ",content=" + (rspBytes != null ? new String(rspBytes) : null));
                        break;
                    default:
                        errorMsg = "response m9decode failed";
                        Logger.log(TAG, "syncPostInternal", "parse json or int problem", logCommErrorStr + errorMsg + ",content=" + (rspBytes != null ? new String(rspBytes) : null));
                    	break;
                    }
                }
            } catch ( ConnectTimeoutException e) {
                Logger.debug(TAG, "syncPostInternal", logCommErrorStr + e.getMessage());
            } catch (ClientProtocolException e) {
                Logger.debug(TAG, "syncPostInternal", logCommErrorStr + e.getMessage());
            } catch (IOException e) {// IOException包括SocketException
                Logger.debug(TAG, "syncPostInternal", logCommErrorStr + e.getMessage());
            } catch (IllegalStateException e) {
                Logger.log(TAG, "syncPostInternal", "specific interface network problem", logCommErrorStr + e.getMessage(), e);
            } catch (Exception e) {
                Logger.log(TAG, "syncPostInternal", "specific interface network problem", logCommErrorStr + e.getMessage(), e);
            }


        } while (false);

        // Turns every failure path into a failed ConfigResponse whose code reflects network state
        // and service.
        if (rsp == null) {
            rsp = ConfigResponse.emptyResponse(service);
        }

        Logger.debug(TAG, "syncPostInternal", "cost", "Service:" + service );

		return rsp;
	}

	/**
	 * 异步请求SdkServer.（发送requestData，获取服务器数据返回）
	 *
	 * @param service 请求SdkServer 服务名称
	 * @param requestData 包含请求sdkServer 接收所有的数据
	 * @param callback 回调接口
	 */
	public static void postAsync(final String service, final RequestData requestData, ResponseCallback callback) {
	    // Executes on an AsyncTask with no URL, so the host again comes from HostConfig; the
	    // callback runs when the task finishes.
	    SdkHttpTask httpPostTask = new SdkHttpTask(callback, null, service, requestData);
	    httpPostTask.execute(null, null);
	}

}
