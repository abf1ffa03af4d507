/*
 * Represents one SDK server reply, either parsed from decoded JSON text or built directly through
 * the static success and fail factories. Parsing reads the "state" object for code, message and
 * update frequency, and the top-level id and data; null text or malformed JSON yields a failure
 * whose code depends on network and service. While parsing, a relogin code schedules the login
 * view on the main handler for most services, and a registered UpdateFreqInterceptor gets the
 * frequency on a new thread. isOk and isSuccess test the code differently.
 */
package cn.uc.gamesdk.http;

import cn.uc.gamesdk.config.TipsCtrl;
import cn.uc.gamesdk.core.AppContext;
import cn.uc.gamesdk.log.Logger;
import cn.uc.gamesdk.util.net.AppInfoUtil;
import cn.uc.gamesdk.view.ViewManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * sdkServer响应类.
 * <p>
 * 通过 ConfigResponse.isOk() 判断是否响应成功（code>=1）
 */
public class ConfigResponse {
	
    /**
     * Failure codes chosen by resolveFailCode: -3 without network, -5 when the service is a config
     * service or the app is full screen, and -4 otherwise.
     */
    public static final int CODE_NOT_INITIALIZED = -4;
    /** 当前无网络. */
    public static final int CODE_NO_NETWORK = -3;
    public static final int CODE_ERROR_10 = -10;
    public static final int CODE_ERROR_9 = -9;
    public static final int CODE_ERROR_8 = -8;
    public static final int CODE_ERROR_7 = -7;
    public static final int CODE_ERROR_6 = -6;
    /** 服务器无响应时使用. */
    public static final int CODE_NO_RESPONSE = -5;
    /** 失败时, 客户端用到的一个通用的错误码. */
    public static final int CODE_FAILED = -1;
    /** 成功. */
    public static final int CODE_SUCCESS = 1;
    /** Client参数无效，请重新登录. */
    public static final int CODE_RELOGIN = 11;
    public static final int CODE_ERROR_101 = 101;
	
    
    /** tag.  */
    private static final String TAG = "SdkResponse";
    
    /** errorCode. */
    private int code;
	/** 是否成功. */
	private boolean success;
	/** 请求号. */
	private long id;
	/** 更新频率. */
	private int updateFreq;
	/** 信息描述. */
	private String msg;

	/** 响应数据. */
	private Object data;
	
	private String service;
	
	private JSONObject stateJson;
	
	/**
	 * Shared by every instance; read once per parse into a local, so a later setter call does not
	 * affect a response already being built.
	 */
	private static UpdateFreqInterceptor updateFreqInterceptor = null;
	
	/**
	 * Accepts any code of 1 or more, unlike success, which the parser sets only for exactly 1; a
	 * relogin reply (11) is ok but not successful.
	 */
	public boolean isOk() {
	    return code >= CODE_SUCCESS;
	}
	
	public static UpdateFreqInterceptor getUpdateFreqInterceptor() {
        return updateFreqInterceptor;
    }

    public static void setUpdateFreqInterceptor(UpdateFreqInterceptor interceptor) {
        updateFreqInterceptor = interceptor;
    }

    /**
     * 空响应
     * @param service
     * @return
     */
	public static ConfigResponse emptyResponse(String service) {
	    return new ConfigResponse(service, null);
	}
	
	/**
	 * 失败状态指定错误码和信息
	 *
	 * @param code 错误码
	 * @param msg 错误信息
	 * @return 失败data
	 */
	public static ConfigResponse failWithCode(int code, String msg) {
        return new ConfigResponse(false, code, msg, null);
    }
	
	/**
     * 使用默认错误码
     * @param msg 错误信息
     * @return 失败data
     */
    public static ConfigResponse failWithMsg(String msg) {
        return new ConfigResponse(false, ConfigResponse.CODE_FAILED, msg, null);
    }
    
    /**
     * 使用默认错误码
     * @param msg 错误信息
     * @return 失败data
     */
    public static ConfigResponse failWithDefaultCode(String msg) {
        return new ConfigResponse(false, ConfigResponse.CODE_FAILED, msg, null);
    }
    
    /**
     * 成功状态指定错误码和错误信息
     * @param msg 
     * @param code
     * @return 成功data
     */
	public static ConfigResponse successWithCode(int code, String msg) {
        return new ConfigResponse(true, code, msg, null);
    }

    /**
     * 成功状态指定返回数据，使用默认错误码
     * @param data 返回数据
     * @return 成功data
     */
    public static ConfigResponse successWithData(JSONObject data, String msg) {
        return new ConfigResponse(true, ConfigResponse.CODE_SUCCESS, msg, data);
    }
    
    /**
     * @param success
     * @param code
     * @param msg
     * @param data
     */
    public ConfigResponse(boolean success, int code, String msg, JSONObject data) {
        // Responses built this way have no service, id, updateFreq or stateJson, so toJsonObject
        // omits "state" for them.
        this.success = success;
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

	/**
	 * 构造函数.
	 *
	 * @param service 服务名称。
	 * @param resJsonStr 需要做成Json对象的响应数据。
	 */
	public ConfigResponse(String service, String resJsonStr) {
		this.service = service;
        // 数据为空
		if (resJsonStr == null) {
			msg = "网络没有响应，请稍后再试";
			code = resolveFailCode();
			success = false;
			data = null;
		} else {
		    // 解析返回值的Json
    		try {
    			// getJSONObject, getInt, getString and getLong throw JSONException when their key
    			// is missing or of the wrong type, which lands in the catch below; optInt lets a
    			// missing updateFreq read as 0.
    			JSONObject jsonObject = new JSONObject(resJsonStr);
    			stateJson = jsonObject.getJSONObject(ParamKeys.STATE);
    			code = stateJson.getInt(ParamKeys.CODE);
    			updateFreq = stateJson.optInt(ParamKeys.UPDATE_FREQ);

                // 需要重新登录时跳转登录界面, 排除部分接口
    			if (ConfigResponse.CODE_RELOGIN == code 
    		            && !"ucid.bind.verify".equals(service)
    		            && !"ucid.user.refreshLogin".equals(service)
    		            && !"ucid.vip.info".equals(service)
    		            && !"ucid.sns.getFriends".equals(service)
    		            && !"ucid.vip.isVip".equals(service)
    		            && !"system.sdklog".equals(service)
    		            && !"system.config".equals(service)
    		            && !"si.apply".equals(service)
    		            && !"ucid.game.gameData".equals(service)
    		            && !"msg.tips.list".equals(service)) {
    			    
                    // Posting to the main handler moves the tips stop and login view onto the UI
                    // thread, since this constructor also runs inside SdkHttpTask's background
                    // work.
                    AppContext.mainHandler.post(new Runnable() {
                        public void run() {
                            TipsCtrl.stopTips();
                            ViewManager.showView("login");
                        }
                    });
    			}
    			
    			// 通知拦截器更新频率
                final UpdateFreqInterceptor interceptor = updateFreqInterceptor;
                if (interceptor != null) {
                    // The interceptor runs on its own thread, so it may see the frequency after
                    // this constructor returns; it is started before msg, id and data are read,
                    // even if that reading later fails.
                    new Thread(new Runnable() {
                        public void run() {
                            interceptor.onUpdateFreq(ConfigResponse.this.updateFreq);
                        }
                    }).start();
                }
    			
    			// Only exactly 1 counts as success; code 11 and other positive codes are failures
    			// here.
    			if ((code == ConfigResponse.CODE_SUCCESS)) {
                    success = true;
                } else {
                    success = false;
                }
    			
				msg = stateJson.getString(ParamKeys.MSG);
				id = jsonObject.getLong(ParamKeys.ID);
				data = jsonObject.get(ParamKeys.DATA);
    			
    		} catch (JSONException e) {
    			// A parse failure replaces any code already read, so a reply whose code was read
    			// before a missing msg or id still ends with a resolveFailCode value.
    			data = null;
    			msg = "Json数据解析失败";
    			code = resolveFailCode();
    			success = false;
    		}
		}
		
		// 打印返回失败相关日志
		if (!success) {
		    logFailCode(code);
		}
	}
	
	/**
     * @return the updateFreq
     */
    public int getUpdateFreq() {
        return updateFreq;
    }

    /**
     * @param updateFreq the updateFreq to set
     */
    public void setUpdateFreq(int updateFreq) {
        this.updateFreq = updateFreq;
    }

    /**
	 * 设置响应data.
	 *
	 * @param data 响应data。
	 */
	public void setData(final JSONObject data) {
		this.data = data;
	}
	
	/**
	 * 解析失败当前时的错误状态.
	 * @return 类型.
	 */
	private int resolveFailCode() {
	    // Example: with network on and not full screen, service "system.config" gives -5 and
	    // service "login" gives -4.
	    return !AppInfoUtil.isNetworkAvailable(AppContext.context) ? CODE_NO_NETWORK : 
            isConfigService(service) || AppContext.isFullScreen ? CODE_NO_RESPONSE : CODE_NOT_INITIALIZED;
	}
	
	public static int genericFailCode() {
	    // Unlike resolveFailCode, ignores the service and gives -1 whenever a network is
	    // available.
	    return !AppInfoUtil.isNetworkAvailable(AppContext.context) ? CODE_NO_NETWORK : CODE_FAILED;
	}
	
	private static boolean isConfigService(String service) {
	    // True when service is a prefix of either name, so "system.config" and "si.apply" match
	    // exactly, and shorter prefixes such as "si" match too.
	    return "system.config".startsWith(service) || "si.apply".startsWith(service);
	}
	
	/**
     * 不同的错误情况打印不同的日志
     */
	public void logFailCode(int code) {
	    switch (code) {
            case CODE_NO_RESPONSE:
                Logger.log(TAG, "logFailCode", "没有响应");
                break;
            case CODE_NOT_INITIALIZED:
                Logger.debug(TAG, "logFailCode", "客户端没有初始化, 可能是服务器没有响应导致");
                break;
            case CODE_NO_NETWORK:
                Logger.debug(TAG, "logFailCode", "没有网络");
                break;
            case CODE_RELOGIN:
                Logger.debug(TAG, "logFailCode", msg);
                break;
            default:
                Logger.debug(TAG, "logFailCode", "失败的SdkServer响应, 错误码=" + code);
                break;
            }
	}
	
	/**
	 * @return 返回错误码
	 */
	public int getCode() {
        return code;
    }

    /**
	 * @return 返回请求号
	 */
	public long getId() {
		return id;
	}

	/**
	 * @return 返回信息提示
	 */
	public String getMsg() {
		return msg;
	}

	/**
	 * @return 返回是否成功
	 */
	public boolean isSuccess() {
		return success;
	}

	/**
	 * @return 返回Data数据
	 */
	public Object getData() {
		return data;
	}

	/**
	 * @return 打包成JSONObject
	 */
	public JSONObject getDataJson() {
		// The cast throws ClassCastException when data holds a non-object value such as a
		// JSONArray or string; it returns null when data is null.
		return (JSONObject) data;
	}
	
	public String getService() {
	    return service;
	}

	/**
	 * 把数据打包成 JSONObject 对象
	 *
	 * @return JSONObject
	 */
	public JSONObject toJsonObject() {
		JSONObject jsonObj = new JSONObject();

		try {
			jsonObj.put("success", success);
			// org.json drops a key put with null, so "data" is absent when data is null; "state"
			// is added only for parsed replies.
			jsonObj.put("data", data);
			jsonObj.put(ParamKeys.MSG, msg);

			jsonObj.put(ParamKeys.CODE, code);
			if (this.stateJson != null) {
				jsonObj.put(ParamKeys.STATE, this.stateJson);
			}
		} catch (JSONException e) {
		    Logger.log(TAG, "toJSONObject", "json exception",e.toString());
		}
		return jsonObj;
	}

	public String toJsonString() {
		return toJsonObject().toString();
	}


}
