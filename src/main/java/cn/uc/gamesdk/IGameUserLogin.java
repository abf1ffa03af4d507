/*
 * Hook the game implements: one call checks an account and password and returns a
 * GameUserLoginResult.
 */
package cn.uc.gamesdk;

/**
 * 游戏老账号登录接口：由游戏实现，用游戏自己的账号体系校验账号密码，返回结果码和游戏的sid。
 */
public interface IGameUserLogin {
	GameUserLoginResult process(String account, String password);
}
