/*
 * Shows queued promotional tips one at a time as a top-centred overlay window, driven by a
 * one-second Timer. startTipsShow loads the cached queue and starts TipsTimerTask. On each tick it
 * runs checkTick, which can hide a shown tip while another app is in front, and then
 * dispatchNextTip. When nextDispatchTime passes, dispatchNextTip either removes the current tip or
 * skips expired tips and shows the next one, then moves nextDispatchTime forward. Window changes
 * are posted to the main thread, while the flags, queue and times are guarded by synchronized
 * methods; pauseTips, resumeTips and reset gate the cycle.
 */
package cn.uc.gamesdk.tips;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import cn.uc.gamesdk.core.AppContext;
import cn.uc.gamesdk.config.TipsCtrl;
import cn.uc.gamesdk.log.Logger;
import cn.uc.gamesdk.model.TipsInfo;
import cn.uc.gamesdk.view.TipsView;

import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Tips通知
 * 
 */
public class TipsNotification {

	private static final String TAG = "TipsMessageNotification";

	/**
	 * 状态栏运营活动默认类型，展示完毕后直接清除
	 */
	public static final int TYPE_DEFAULT = 0x01;
	
	/**
	 * 通知间隔时间
	 */
	private static final long INTERVAL_MS = 1000;
	
	/**
	 * 检查最大计数，比过这个计数TIPS消失
	 */
	private static final int MAX_CHECK_COUNT = 5;

	/**
	 * Cleared by pauseTips to block dispatchNextTip; checkTick keeps running while paused.
	 */
	private boolean enabled = true;
	
	/**
	 * Tips弹出框的view
	 */
	private TipsView tipsView = null;

	/**
	 * 计算规则后要展示的消息队列
	 */
	private Queue<TipsInfo> tipsQueue = null;

	/**
	 * 标识是否正在显示运营消息
	 */
	private boolean showing = false;

	/**
	 * 下次处理Tips的时间点
	 */
	private long nextDispatchTime;

	/**
	 * 是否首次运行
	 */
	private boolean firstRun = true;
	
	/**
	 * 每秒轮询一次计时，每过5次轮询检查一次是否隐藏Tips并重置
	 */
	private int tickCount = 0;
	/**
	 * The timer thread cannot touch windows directly, so add and remove are posted to the main
	 * looper.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	private Timer timer = null;
	private TimerTask timerTask = null;

	private WindowManager windowManager = (WindowManager) AppContext.context
			.getSystemService(Context.WINDOW_SERVICE);
	private LayoutParams layoutParams = new LayoutParams();

	/**
	 * constructor func
	 */
	public TipsNotification() {
		// TYPE_SYSTEM_ALERT draws above other windows; NOT_FOCUSABLE leaves input focus with the
		// window underneath; TRANSLUCENT allows transparent pixels.
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		layoutParams.width = LayoutParams.MATCH_PARENT;
		layoutParams.height = LayoutParams.WRAP_CONTENT;
		layoutParams.type = LayoutParams.TYPE_SYSTEM_ALERT;
		layoutParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE;
		layoutParams.format = PixelFormat.TRANSLUCENT;

		if (AppContext.context != null) {
			tipsView = new TipsView(AppContext.context);
		} else {
			Logger.debug(TAG,"startTipsShow", "GlobalVars.context is null");
		}
	}

	/**
	 * 启动周期调用
	 */
	public void startTipsShow() {
		// The timer starts only when cached tips exist; it first runs at delay 0, then every 1000
		// ms.
		tipsQueue = TipsCtrl.loadCachedTips();
		if (!tipsQueue.isEmpty()) {
			timer = new Timer();
			timerTask = new TipsTimerTask();

			timer.schedule(timerTask, 0, INTERVAL_MS);
		}
	}

	/**
	 * 判断轮询次数，决定是否要隐藏TIPS
	 */
	private synchronized void checkTick() {
		// Starting from 0, ticks one to five raise tickCount to 5 and the sixth tick sees 5, so
		// the hide check runs every sixth second. It hides only when a tip is showing and this app
		// is in the task list but not on top.
		if (tickCount == MAX_CHECK_COUNT) {
			if (showing 
					&& !isTopTaskCurrentApp() && isAppInRunningTasks()) {
				removeTipView();
			}
			tickCount = 0;
		} else {
			tickCount++;
		}
	}

	/**
	 * 分发待展示的下一条Tips
	 */
	private synchronized void dispatchNextTip() {
		if (!enabled) {
			Logger.debug(TAG,"dispossTipsShow", "enter cant't disposs page ");
			return;
		}

		long current = System.currentTimeMillis();

		// firstRun forces a dispatch on the first tick regardless of nextDispatchTime.
		if (firstRun
				|| current - nextDispatchTime >= 0) {
			// 到达下次处理时间点后执行一次（各分支都会后移nextDispatchTime或停止计时）
			firstRun = false;
			if (showing) {
				// 当前已展示，移除
				removeTipView();
			} else {
				if (isTopTaskCurrentApp()) {
					// 依次取出下一条未过期的Tips做展示
					TipsInfo tipsInfo = null;
					// Skips tips whose end time has passed; for example, at current=1000, a tip
					// ending at 900 is dropped and one ending at 2000 is shown. If the queue runs
					// dry, the timer is cancelled and tipsInfo stays null.
					do {
							tipsInfo = tipsQueue.poll();
						if (tipsInfo == null) {
							// 没有更多的tips待显示，停止跑任务
							timer.cancel();
							break;
						}
					} while (current >= tipsInfo.getEndTime());
					
					if (tipsInfo != null) {
						tipsView.setMessage(tipsInfo.getContent());
						tipsView.bindTipsInfo(tipsInfo);
						
						Logger.stat("tips_promo_t{"
								+ tipsInfo.getMsgId() + "}","","");
						addTipView();
						// With displayTime 5, the first tick at least 5000 ms later takes the
						// showing branch and removes the tip.
						nextDispatchTime = System.currentTimeMillis()
								+ tipsInfo.getDisplayTime() * 1000;
						
						// Default-type tips are deleted from the cache after one showing; other
						// types stay cached.
						if( tipsInfo.getMsgType() == TYPE_DEFAULT ){
							TipsCtrl.removeTips(tipsInfo.getId());
						}
					} else {
						Logger.debug(TAG,"dispossTipsShow", "queue is empty, timer already cancle ");
					}
				} else {
					//当前游戏未在前台运行，nextDispatchTime延时再做检测
					nextDispatchTime = System.currentTimeMillis()
							+ AppContext.tipsShowBlankPeriod * 1000;
				}
			}
		}
	}

	/**
	 * 添加Tips到windowManager
	 */
	private void addTipView() {
		mainHandler.post(new Runnable(){

			@Override
			public void run() {
				windowManager.addView(tipsView, layoutParams);
			}
			
		});
		
		// Set at once, before the posted add actually runs on the main thread.
		showing = true;
	}

	/**
	 * 从windowManager中移除
	 */
	public synchronized void removeTipView() {
		mainHandler.post(new Runnable(){

			@Override
			public void run() {
				windowManager.removeView(tipsView);
			}
			
		});

		showing = false;

		// After removal, an empty queue stops the timer; otherwise the blank period separates this
		// tip from the next.
		if (tipsQueue.isEmpty()) {
			// do cancle timertasks if all tips have been showed.
			timer.cancel();
		} else {
			nextDispatchTime = System.currentTimeMillis() + AppContext.tipsShowBlankPeriod
					* 1000;
		}

	}

	/**
	 * 判断本app是否在运行
	 * 
	 * @return
	 */
	private boolean isAppInRunningTasks() {
		boolean isRunning = false;
		final String currentPackagename = AppContext.context
				.getPackageName();

		ActivityManager am = (ActivityManager) AppContext.context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Checks up to 100 tasks, matching each task's base activity package against this app.
		List<RunningTaskInfo> tasks = am.getRunningTasks(100);
		for (RunningTaskInfo task : tasks) {
			if (task.baseActivity.getPackageName().equals(currentPackagename)) {
				isRunning = true;
				break;
			}
		}

		return isRunning;
	}

	/**
	 * 判断当前Task是否为本app相关Activity
	 * 
	 * @return
	 */
	private boolean isTopTaskCurrentApp() {
		boolean isRunning = false;
		final String currentPackagename = AppContext.context
				.getPackageName();

		ActivityManager am = (ActivityManager) AppContext.context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the single top task is examined.
		List<RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks.size() > 0) {
			if (tasks.get(0).baseActivity.getPackageName().equals(
					currentPackagename)) {
				isRunning = true;
			}
		}

		return isRunning;
	}

	/**
	 * 重置
	 */
	public synchronized void reset() {
		if (showing) {
			removeTipView();
		}

		// Zero nextDispatchTime and firstRun true make a restarted cycle dispatch at once; a
		// cancelled Timer cannot be rescheduled, so startTipsShow must run again to build a new
		// one.
		nextDispatchTime = 0;

		if (tipsQueue != null) {
			tipsQueue.clear();
		}

		if (timer != null) {
			timer.cancel();
		}

		enabled = true;
		firstRun = true;
		tickCount = 0;
	}
	
	/**
	 * 恢复tips分发
	 */
	public synchronized void resumeTips(){
		enabled = true;
		// Resuming waits one blank period rather than dispatching immediately.
		nextDispatchTime = System.currentTimeMillis() + AppContext.tipsShowBlankPeriod * 1000;
	}
	
	/**
	 * 暂停tips分发
	 */
	public synchronized void pauseTips(){
		enabled = false;
	}

	private class TipsTimerTask extends TimerTask {
		
		@Override
		public void run() {
			// Hiding is checked before dispatch, so a tip hidden here frees the next dispatch step
			// to show another.
			checkTick();
			
			dispatchNextTip();
		}
	}

}
