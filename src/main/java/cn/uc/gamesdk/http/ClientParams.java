/*
 * Holds the client section sent with each SDK server request: session id, channel, OS and SDK
 * version taken at construction, plus an extension string built on demand. RequestParams keeps one
 * shared instance, calls initExParams before each serialization, then embeds toJsonObject under
 * the "client" key. The extension string joins device details cached once in a static field with
 * network and orientation values re-read on every build, plus pack-file entries when asked. Null
 * fields are serialized as empty strings, so all five keys are always present.
 */
package cn.uc.gamesdk.http;

import android.content.Context;

import cn.uc.gamesdk.core.AppConstants;
import cn.uc.gamesdk.core.AppContext;
import cn.uc.gamesdk.log.Logger;
import cn.uc.gamesdk.pack.LoginCache;
import cn.uc.gamesdk.pack.PackFileHelper;
import cn.uc.gamesdk.util.DeviceUtil;
import cn.uc.gamesdk.util.net.AppInfoUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * 客户端配置
 */
public class ClientParams {
    
    private static final String TAG = "ClientParams";
    
	/**
	 * sessionId 请求标志
	 */
	private String sessionId;
	/**
	 * 客户端渠道
	 */
	private String channel;
	/**
	 * 操作系统标志,本版本固定值android
	 */
	private String os;
	
	/**
	 * client版本,sdk版本号
	 */
	private String version;
	
	/**
	 * Pipe-separated key:value extension string; stays null until initExParams succeeds, and is
	 * serialized as the "ex" key.
	 */
	private String exParams;
	
	
	// 设备参数缓存，格式：
	// imei:xxx|imsi:xxx|model:xxx|net:{net}|mobi:xxx|resX:xxx|resY:xxx|mac:xxx|orient:{orient}
	private static String cachedDeviceParams = null;
	
	/**
	 * 构造函数.
	 */
	public ClientParams() {
		this.init();
	}
	
	/**
	 * 初始化.
	 */
	private void  init(){
		// Session id is read from LoginCache at construction, so a new instance picks up any si
		// saved since; the other three fields come from AppConstants.
		this.sessionId = LoginCache.getSi();
		this.channel = AppConstants.DEVICE_INFO;
		this.os = AppConstants.PLATFORM;
		this.version = AppConstants.SDK_VERSION;
	}


	/**
	 * @return sessionId
	 */
	public String getSessionId() {
		return sessionId;
	}

	/*
	 * 更新si参数并保存
	 */
	public void setSessionId(String si) {
	    // Writing LoginCache first keeps the cached si and this field in step, so ClientParams
	    // built later get the same value.
	    LoginCache.setSi(si);
		this.sessionId = si;
	}
	
	public String getExParams() {
        return exParams;
    }

    public void setExParams(String exParams) {
        this.exParams = exParams;
    }

	/**
	 * @return Version
	 */
	public String getVersion() {
		return this.version;
	}

	/**
	 * @return OS
	 */
	public String getOs() {
		return os;
	}

	/**
	 * @return Channel
	 */
	public String getChannel() {
		return channel;
	}
	
	@Override
	public String toString() {
	    // Produces the same five keys as toJsonObject, each null field becoming "", but returns
	    // text and logs failures with Logger.log instead of Logger.debug.
	    JSONObject jObject = new JSONObject();

        try {
            if (exParams != null) {
                jObject.put("ex", exParams);
            } else {
                jObject.put("ex", "");
            }
            if (channel != null) {
                jObject.put("fr", channel);
            } else {
                jObject.put("fr", "");
            }
            if (os != null) {
                jObject.put("os", os);
            } else {
                jObject.put("os", "");
            }
            if (sessionId != null) {
                jObject.put("si", sessionId);
            } else {
                jObject.put("si", "");
            }
            if (version != null) {
                jObject.put("ve", version);
            } else {
                jObject.put("ve", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log(TAG, "toString","json exception",e.getMessage(), e);
        }

        return jObject.toString();
	}
	
	/**
	 * SessionId是否有效.
	 * 
	 * @return 如果返回true，SessionId有效。
	 */
	public boolean hasSessionId() {
		
		// An empty string counts as no session; RequestParams replaces its shared instance while
		// this is false.
		if (this.sessionId != null && this.sessionId.length() > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * ClientParams转成Json.
	 * 
	 * @return ClientParams的Json对象。
	 */
	public JSONObject toJsonObject() {
		JSONObject jObject = new JSONObject();

		try {
			if (exParams != null) {
				jObject.put("ex", exParams);
            } else {
				jObject.put("ex","");
			}
			if (channel != null) {
				jObject.put("fr", channel);
			} else {
				jObject.put("fr", "");
			}
			if (os != null) {
				jObject.put("os", os);
			} else {
				jObject.put("os", "");
			}
			if (sessionId != null) {
				jObject.put("si", sessionId);
			} else {
				jObject.put("si", "");
			}
			if (version != null) {
				jObject.put("ve", version);
			} else {
				jObject.put("ve", "");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.debug(TAG, "toJsonObject","",e);
		}

		return jObject;
	}
	
	/**
	 * On failure the exception is logged and exParams keeps whatever value it held before.
	 */
	public void initExParams(boolean isAddPackParams) {
	    try {
	        exParams = buildExParams(isAddPackParams);
        } catch (Exception e) {
            Logger.log(TAG, "genExParas", "SDK INNER API call error",
                    "生成扩展参数异常", e);
        }
	}
	
	public static String buildExParams(boolean isAddPackParams) {

		Context ctx = AppContext.getContext();

		// Device values are gathered only on the first call per process, since the static cache is
		// never cleared; {net} and {orient} stay as placeholders for per-call substitution.
		if (cachedDeviceParams == null) {
			String imei = DeviceUtil.getImei(ctx);
			String imsi = DeviceUtil.getImsi(ctx);
			String mobi = DeviceUtil.getMobileInfo(ctx);
			String model = AppConstants.DEVICE_MODEL;
			String resX = String.valueOf(DeviceUtil.getScreenWidth(ctx));
			String resY = String.valueOf(DeviceUtil.getScreenHeight(ctx));
			String mac = DeviceUtil.getMacAddress(ctx);
			cachedDeviceParams = "imei:" + imei + "|imsi:" + imsi + "|model:"
					+ model + "|net:{net}|mobi:" + mobi + "|resX:" + resX
					+ "|resY:" + resY + "|mac:" + mac + "|orient:{orient}";
		}

		// 网络和屏幕方向每次重新替换
		String apnName = AppInfoUtil.getApnName(ctx);
		if (apnName == null) {
			apnName = "";
		}
		String orient = LoginCache.getOrient();
		if (orient == null) {
			orient = "";
		}
		// Example: with APN "wifi" and orient "1" the cached text yields "net:wifi" and
		// "orient:1"; a null APN or orientation leaves "net:" or "orient:" empty.
		String exParam = cachedDeviceParams.replace("{net}", apnName).replace(
				"{orient}", orient);
		
		StringBuffer exParamSB = new StringBuffer();
		exParamSB.append(exParam);
		// Each pack-file entry matched by the "ex_" prefix is appended as "|key:value" with the
		// key exactly as the map returns it; HashMap has no fixed order, so the pairs may come in
		// any order.
		if (isAddPackParams) {
            HashMap<String, String> packParamsMap = PackFileHelper.getParamsWithPrefix("ex_");
            Iterator<Map.Entry<String, String>> iter = packParamsMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();
                exParamSB.append("|" + entry.getKey() + ":").append(entry.getValue());
            }
		}
		
		return exParamSB.toString();
	}
	
	
	
}
