/*
 * Starts SdkWebActivity on the H5 entry given by the key and uses that key as the business too.
 * The business is recorded in BusinessHolder.current first, which BottomBarController reads when
 * it switches entries.
 */
package cn.uc.gamesdk.view;

import android.content.Context;
import android.content.Intent;

import cn.uc.gamesdk.config.BusinessHolder;
import cn.uc.gamesdk.core.AppContext;
import cn.uc.gamesdk.log.Logger;

/**
 * 打开SDK界面。
 */
public class ViewManager {

	private static final String TAG = "ViewManager";

	/**
	 * 打开某个H5入口的SDK界面，业务名与入口相同（如"login"）；界面已在栈顶时由onNewIntent切换入口。
	 */
	public static void showView(String key) {
		Logger.debug(TAG, "showView", "key = " + key);
		Context context = AppContext.context;
		Intent intent = new Intent(context, SdkWebActivity.class);
		intent.putExtra("h5EntryKey", key);
		intent.putExtra("uiBusiness", key);
		intent.putExtra(SdkWebActivity.ACTIVITY_WORK_TYPE, SdkWebActivity.ACTIVITY_WORK_TYPE_WEBVIEW);
		// NEW_TASK is needed because AppContext.context can be the application context, as
		// LauncherActivity sets it, rather than an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		BusinessHolder.current = new BusinessHolder(key);
		context.startActivity(intent);
	}
}
