/*
 * Assembles the JSON text of one SDK server request: timestamp id, service name, payload, game
 * parameters and client parameters. The game and client parameter objects are static and shared by
 * every instance, so each construction may replace the client one and each toString rewrites its
 * extension string.
 */
package cn.uc.gamesdk.http;

import cn.uc.gamesdk.core.RequestData;
import cn.uc.gamesdk.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求参数.
 */
public class RequestParams {
    
    private static final String TAG = "RequestParams";
    
	/** 生成的Json数据.*/
	private JSONObject data;
	
	/** 客户端配置参数类.*/
	private static ClientParams clientParams;
	
	/** 游戏配置参数类.*/
	private static GameParams gameParams;
	
	/** 调用的service名称.*/
	private String service;
	
	/** 时间戳.*/
	private long timestamp;
	
	/** 附加设备信息，true：附加*/
	private boolean addExInfo;
	
	/**
	 * 构造函数.
	 * 
	 * @param service service.呼叫的SdkServer服务名称。
	 */
	public RequestParams(final String service, boolean addExInfo) {
	    this.addExInfo = addExInfo;
		
		// A shared client object without a session id is rebuilt so it reads the si now in
		// LoginCache; once it has one it is reused.
		if (clientParams == null) {
			clientParams = new ClientParams();
		} else if (!clientParams.hasSessionId()) {
			clientParams = new ClientParams();
		}

		if (gameParams == null) {
			gameParams = new GameParams();
		}

		this.service = service;
	}
	
	/**
	 * 构造函数.
	 * 
	 * @param service service.呼叫的SdkServer服务名称。
	 */
	public RequestParams(final String service) {
        this.addExInfo = false;
        
        if (clientParams == null) {
            clientParams = new ClientParams();
        } else if (!clientParams.hasSessionId()) {
            clientParams = new ClientParams();
        }

        if (gameParams == null) {
            gameParams = new GameParams();
        }

        this.service = service;
    }
	
	/**
	 * 设置RequestData.
	 * 
	 * @param data RequestData。
	 */
	public void setData(final RequestData data) {
		if (data != null) {
			this.data = data.toJsonObject();
		}
	}
	
	/**
	 * On invalid JSON the failure is logged and data keeps its previous value, null for a fresh
	 * instance.
	 */
	public void setDataJsonStr(String dataJsonStr) {
        try {
            this.data = new JSONObject(dataJsonStr);
        } catch (JSONException e) {
            Logger.log(TAG, "setDataJsonStr", "json exception","解析json数据失败");
        }
    }
	
	/**
	 * RequestParam转换成Json.
	 * 
	 * @return RequestParam的Json对象。
	 */
	@Override
	public String toString() {
		JSONObject jObject = new JSONObject();
		try {
			// The id is regenerated on every call, so serializing the same request twice gives two
			// ids.
			this.timestamp = System.currentTimeMillis();
			jObject.put(ParamKeys.ID, this.timestamp);
			jObject.put("service", this.service);
			if (data != null) {
				jObject.put(ParamKeys.DATA, this.data);
			} else {
				jObject.put(ParamKeys.DATA, "");
			}

			if (gameParams != null) {
				jObject.put("game", gameParams.toJsonObject());
			} else {
				jObject.put("game", "");
			}

			if (clientParams != null) {
			    // 生成扩展字段
			    clientParams.initExParams(addExInfo);
				jObject.put("client", clientParams.toJsonObject());
			} else {
				jObject.put("client", "");
			}

		} catch (Exception e) {
		    Logger.log(TAG, "toString", "SDK INNER API call error", "生成请求字符串操作出错", e);
		}
		return jObject.toString();
	}

	/**
	 * @return service
	 */
	public String getService() {
		return this.service;
	}
}
