/*
 * Serializable bean holding the game's cp, game and server ids. Unset ids stay 0, the same value
 * GameParams sends when no instance is set.
 */
package cn.uc.gamesdk.info;

import java.io.Serializable;

/**
 * 游戏接入参数: 合作商id, 游戏id, 服务器id.
 */
public class GameParamInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private int cpId;
    private int gameId;
    private int serverId;

    public int getCpId() {
        return cpId;
    }

    public void setCpId(int cpId) {
        this.cpId = cpId;
    }

    public int getGameId() {
        return gameId;
    }

    public void setGameId(int gameId) {
        this.gameId = gameId;
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }
}
