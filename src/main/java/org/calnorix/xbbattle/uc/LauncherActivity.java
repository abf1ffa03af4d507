/*
 * Starts the SDK without a layout of its own. onCreate fills AppContext with the fixed game
 * parameters and the channel id. A background thread then loads and waits for the system config,
 * reports the init result, starts the resource and login-history work, and opens the login screen
 * on the main handler only after a successful init. The floater is attached at once, shown from a
 * runnable posted to the decor view, and hidden in onDestroy.
 */
package org.calnorix.xbbattle.uc;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import cn.uc.gamesdk.config.SystemConfigCtrl;
import cn.uc.gamesdk.core.AppContext;
import cn.uc.gamesdk.core.ResultDispatcher;
import cn.uc.gamesdk.datasync.UcidHistorySync;
import cn.uc.gamesdk.http.ConfigResponse;
import cn.uc.gamesdk.info.GameParamInfo;
import cn.uc.gamesdk.pack.PackFileHelper;
import cn.uc.gamesdk.resource.update.RexUpdateState;
import cn.uc.gamesdk.view.ViewManager;
import cn.uc.gamesdk.view.floater.Floater;

/**
 * 游戏启动界面：启动SDK（游戏参数、系统配置、H5资源、登录历史同步、悬浮菜单），初始化成功后打开SDK登录界面。
 * 本身没有界面。
 */
public class LauncherActivity extends Activity {

	/** 游戏接入参数 */
	public static final int CP_ID = 100;
	public static final int GAME_ID = 1000;
	public static final int SERVER_ID = 2;

	private final Floater floater = new Floater();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application context outlives this activity, so SDK code keeping AppContext.context
		// doesn't keep the activity alive.
		Context context = getApplicationContext();
		AppContext.context = context;
		GameParamInfo gameParamInfo = new GameParamInfo();
		gameParamInfo.setCpId(CP_ID);
		gameParamInfo.setGameId(GAME_ID);
		gameParamInfo.setServerId(SERVER_ID);
		AppContext.gameParamInfo = gameParamInfo;
		AppContext.cpId = String.valueOf(CP_ID);
		AppContext.gameId = String.valueOf(GAME_ID);
		AppContext.channelId = PackFileHelper.getChannelId(context);
		// isInitialized is set before any config is loaded; isReady records whether the config was
		// ready.
		AppContext.isInitialized = true;

		new Thread("sdkStart") {
			public void run() {
				SystemConfigCtrl.loadLocalConfig();
				boolean ready = SystemConfigCtrl.waitForSystemConfig();
				AppContext.isReady = ready;
				// The result goes to the init callback first: 0 when ready, otherwise
				// ConfigResponse.CODE_FAILED.
				ResultDispatcher.callbackInit(ready ? 0 : ConfigResponse.CODE_FAILED,
						ready ? "初始化成功" : "初始化失败");

				// These steps run whether or not init succeeded.
				RexUpdateState.checkRexState(RexUpdateState.isUsingSdCard(), null);
				RexUpdateState.startResourceInit();
				new UcidHistorySync().sync();
				if (ready) {
					// The login screen is posted to the main thread because this runnable runs on
					// the sdkStart thread.
					AppContext.mainHandler.post(new Runnable() {
						public void run() {
							ViewManager.showView("login");
						}
					});
				}
			}
		}.start();

		floater.attach(this);
		// View.post queues the runnable until the window is attached, so the floater is shown
		// after the activity's window exists.
		getWindow().getDecorView().post(new Runnable() {
			public void run() {
				floater.show(-1, -1, true);
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Hidden before super.onDestroy, while the activity it was attached to is still valid.
		floater.hide();
		super.onDestroy();
	}
}
