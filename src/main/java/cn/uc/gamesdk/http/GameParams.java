/*
 * Builds the game JSON object of a request by reading AppContext on each call, so later changes to
 * the game parameters show up in the next request.
 */
package cn.uc.gamesdk.http;

import cn.uc.gamesdk.core.AppContext;
import cn.uc.gamesdk.info.GameParamInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求中的游戏参数 ("game"): 合作商id, 游戏id, 渠道id, 服务器id, 每次从 AppContext 读取.
 */
public class GameParams {

    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        GameParamInfo info = AppContext.gameParamInfo;
        try {
            // Without gameParamInfo, all three ids are sent as 0; a missing channel id is sent as
            // an empty string.
            json.put("cpId", info != null ? info.getCpId() : 0);
            json.put("gameId", info != null ? info.getGameId() : 0);
            json.put("channelId", AppContext.channelId != null ? AppContext.channelId : "");
            json.put("serverId", info != null ? info.getServerId() : 0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
