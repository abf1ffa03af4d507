package cn.uc.gamesdk;

/**
 * 游客绑定监听：由游戏实现，在 UserLoginRegistry 中登记。
 */
public interface IUCBindGuest {
}
