/*
 * Opens the U-point recharge page for a chosen server. A progress dialog is shown, and then a
 * worker thread builds a request with the service name and a data object holding gameId, serverId
 * and the page key. The thread sends it synchronously through PageTracker.sendRequest. A non-empty
 * "url" in the response is handed to PageTracker.enterPage; otherwise the user gets a "network
 * busy" toast. The dialog is dismissed on the UI thread in both cases.
 */
package cn.uc.gamesdk.config;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

import cn.uc.gamesdk.core.AppContext;
import cn.uc.gamesdk.log.Logger;
import cn.uc.gamesdk.http.ConfigResponse;
import cn.uc.gamesdk.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ChargeCtrl {
    private static final String TAG = "UChargeCtrl";

    private static final String PAGE_H5_RECHARGE = "h5Recharge";

    private static final String SERVICE_AUTO_LOGIN = "paycenter.upoint.autoLogin";

    /**
     * 进入U点充值页
     * 
     * @param activity
     *            应用上下文
     * @param serverId
     *            选中的服务器id
     */
    public static void enterUPointChargePage(final Activity activity, final int serverId) {
        // The dialog is indeterminate and made non-cancelable, so it stays up until one of the
        // UI-thread runnables below dismisses it.
        final ProgressDialog dialog = ProgressDialog.show(activity, "", "努力连接中...", true);
        dialog.setCancelable(false);
        // The request call blocks until a response returns, so it runs off the calling thread, and
        // every later view change is posted back with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject paramObject = new JSONObject();
                try {
                    JSONObject paramDataObj = new JSONObject();
                    paramDataObj.put("gameId", AppContext.gameParamInfo.getGameId());
                    paramDataObj.put("serverId", serverId);
                    paramDataObj.put("upayPage", PAGE_H5_RECHARGE);
                    paramObject.put("data", paramDataObj);
                    paramObject.put("service", SERVICE_AUTO_LOGIN);
                } catch (JSONException e) {
                    Logger.error(TAG, "enterUPointChargePage", "json exception", "json存入数据异常");
                }

                ConfigResponse response = PageTracker.sendRequest(paramObject);
                if (response.isSuccess()) {
                    Object data = response.getData();
                    if (data instanceof JSONObject) {
                        // The empty default sends a response without a "url" field down the same
                        // toast branch as an empty url.
                        String url = ((JSONObject) response.getData()).optString("url", "");

                        if (StringUtils.isNotEmpty(url)) {
                            String positionMark = "uCharge"; // 进入U点充值页
                            // enterPage is called from the worker thread, before the dialog is
                            // dismissed.
                            PageTracker.enterPage(positionMark, url);

                            // Dismissing the dialog and showing a Toast touch views, so both are
                            // posted to the activity's UI thread.
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    dialog.dismiss();
                                }
                            });
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    dialog.dismiss();
                                    Toast toast = Toast.makeText(AppContext.context, "网络繁忙，请稍后重试", Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            });
                        }

                    }
                } else {
                    // A failed request gets the same message as a successful response with an
                    // empty url.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            dialog.dismiss();
                            Toast toast = Toast.makeText(AppContext.context, "网络繁忙，请稍后重试", Toast.LENGTH_LONG);
                            toast.show();
                        }
                    });
                }
            }
        }).start();
    }
}
