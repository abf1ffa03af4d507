package cn.uc.gamesdk.info;

/**
 * 好友列表回调的数据.
 */
public class UCFriendList {
}
