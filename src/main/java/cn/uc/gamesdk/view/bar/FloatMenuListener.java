/*
 * Callback through which BottomBarController asks the screen to clear its web history before it
 * switches entries.
 */
package cn.uc.gamesdk.view.bar;

/**
 * 底部栏的监听：切换入口前通知界面清空网页历史。
 */
public interface FloatMenuListener {
	void onClearHistory();
}
