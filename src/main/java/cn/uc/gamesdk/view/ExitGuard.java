/*
 * Blocks an exit request that comes within 500 ms of the last allowed one; blocked requests don't
 * move the time, so taps every 100 ms still let one through every 500 ms.
 */
package cn.uc.gamesdk.view;

/**
 * 防止连续点击退出：距上次放行的退出不足 INTERVAL_MS 时拦截。
 */
public class ExitGuard {

	private static final long INTERVAL_MS = 500;

	private static long lastExitTime = 0;

	/** 是否拦截本次退出；不拦截时记下本次时间 */
	public static synchronized boolean isBlocking() {
		long now = System.currentTimeMillis();
		if (lastExitTime != 0 && now - lastExitTime < INTERVAL_MS) {
			return true;
		}
		lastExitTime = now;
		return false;
	}
}
