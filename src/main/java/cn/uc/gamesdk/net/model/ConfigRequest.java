/*
 * Request data whose single setter stores the debug flag under ParamKeys.DEBUG_MODE through the
 * inherited put.
 */
package cn.uc.gamesdk.net.model;

import cn.uc.gamesdk.core.RequestData;
import cn.uc.gamesdk.http.ParamKeys;

/**
 * system.config 的请求数据.
 */
public class ConfigRequest extends RequestData {

    public void setDebugMode(boolean debugMode) {
        put(ParamKeys.DEBUG_MODE, debugMode);
    }
}
