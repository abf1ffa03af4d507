/*
 * Hosts the SDK's web pages inside the WebBridge activity. onCreate either loads a direct URL for
 * the uCharge and tipsPage businesses, or resolves an H5 entry key to a resource path; that path
 * may first wait for a resource download, an unzip or an update callback. As each page starts and
 * finishes, the activity applies orientation rules and runs queued runnables. It also loads a
 * per-URL JSON UI config, which drives the top bar title, colour and two buttons and the
 * visibility of the bottom bar. The fields uiBusiness, h5EntryKey, uiHash and uiGetParams come
 * from intent extras and are shared by loading, config and finish; in finish, uiBusiness selects
 * which result callback the caller receives.
 */
package cn.uc.gamesdk.view;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.uc.gamesdk.bridge.WebBridge;
import cn.uc.gamesdk.config.PrefsStore;
import cn.uc.gamesdk.config.TipsCtrl;
import cn.uc.gamesdk.config.UploadLogCtrl;
import cn.uc.gamesdk.resource.update.RexUnzipper;
import cn.uc.gamesdk.resource.update.RexUpdateState;
import cn.uc.gamesdk.resource.update.UIRexConfCtrl;
import cn.uc.gamesdk.resource.update.UiConfigLoader;
import cn.uc.gamesdk.resource.update.UrlOrientationRule;
import cn.uc.gamesdk.core.AppContext;
import cn.uc.gamesdk.core.Callback;
import cn.uc.gamesdk.core.ResultDispatcher;
import cn.uc.gamesdk.core.ThreadPool;
import cn.uc.gamesdk.core.UserLoginRegistry;
import cn.uc.gamesdk.dao.DaoProvider;
import cn.uc.gamesdk.dao.rexproj.RexProjDao;
import cn.uc.gamesdk.log.Logger;
import cn.uc.gamesdk.model.rex.RexProj;
import cn.uc.gamesdk.model.web.message.H5Message;
import cn.uc.gamesdk.service.CommonService;
import cn.uc.gamesdk.util.StringUtils;
import cn.uc.gamesdk.util.UrlMatcher;
import cn.uc.gamesdk.view.bar.BottomBarController;
import cn.uc.gamesdk.view.bar.FloatMenuListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class SdkWebActivity extends WebBridge {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.debug(LOG_TAG, "onCreate", "soucepageinfo=" + CommonService.currentNativeSourcePageInfo);
		// Globals written by onSaveInstanceState are only present when the activity is being
		// recreated.
		if (savedInstanceState != null) {
			AppContext.restoreGlobals(savedInstanceState);
		}
		AppContext.context = getApplicationContext();

		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			bundle = new Bundle();
		}
		// A missing extra reads as 0, which matches no work type, so the bottom bar controller is
		// created only for ACTIVITY_WORK_TYPE_WEBVIEW.
		this.workType = bundle.getInt(ACTIVITY_WORK_TYPE); 
    	if (workType == ACTIVITY_WORK_TYPE_WEBVIEW) {
    		bottomBarController = new BottomBarController(getContext());
    		bottomBarController.setFloatMenuListener(new FloatMenuListener() {
				@Override
				public void onClearHistory() {
					// Clearing history is deferred into pendingRunnables and drained by the next
					// onPageStarted and onPageFinished, so it acts once navigation has begun.
					pendingRunnables.add(new Runnable() {
						@Override
						public void run() {
							clearBridgeHistory();
						}
					});
				}
			});
    	}
    	
    	String url = bundle.getString("url");
    	String uiBusiness = bundle.getString("uiBusiness");
    	// Both conditions are needed: a direct business with an empty URL still falls through to
    	// the entry-key path, where enterSdkUI sets uiBusiness instead.
    	if (("uCharge".equals(uiBusiness) || "tipsPage".equals(uiBusiness)) && StringUtils.isNotEmpty(url)) {
    		this.uiBusiness = uiBusiness;
    		this.loadUrl(url);
    	} else {
    		this.enterSdkUI(intent, false);
    	}
	}

    /** 进入sdk界面 */
    private void enterSdkUI(Intent intent, boolean isNewIntent){
    	Logger.debug(LOG_TAG, "enterSdkUI", "isNewIntent=" + isNewIntent);
    	Bundle bundle = intent.getExtras();
		if (bundle == null){
			// With no extras there is no entry key, so nothing is loaded.
			h5EntryKey = null;
			uiBusiness = null;
		}else{
			// Re-reading the entry config first lets getH5EntryPath below resolve against the
			// current resources.
			UIRexConfCtrl.initUIHtmlEntryConf();// 初始化配置项
			AppContext.isVibrateOn = true;

			this.workType = bundle.getInt(ACTIVITY_WORK_TYPE); 
	        h5EntryKey = bundle.getString("h5EntryKey");
	        uiBusiness = bundle.getString("uiBusiness");
	        uiHash = bundle.getString("uiHash");
	        uiGetParams = bundle.getString("uiGetParams");
	        
	        {
	        	if (bottomBarController != null) {
	        		// The controller exists here only if onCreate made it for the webview work
	        		// type, or if bottomBar() already ran.
	        		bottomBarController.getHandler().sendMessage(Message.obtain(bottomBarController.getHandler(), BottomBarController.MSG_ENTRY_OPENED, new H5Message(h5EntryKey, uiHash, uiGetParams)));
	        	}
	        }
	        
        	if (workType == ACTIVITY_WORK_TYPE_WEBVIEW) {
	    		// Orientation is requested before loading, based on the entry's resolved path.
	    		orientChange(RexUpdateState.getH5EntryPath(h5EntryKey));
	    		// A reused activity loads at once; only a first creation goes through the resource
	    		// checks.
	    		if (isNewIntent) {
	    			this.loadUrlByH5EntryKey(h5EntryKey, null);
	    		} else {
		    		this.loadUrlByH5EntryKeyAfterCheckRex(bundle);
	    		}
	    	} else {
    			Logger.debug(LOG_TAG, "onCreate", "soucepageinfo = " + CommonService.currentNativeSourcePageInfo);
            }
		}
    }
    
    private void loadUrlByH5EntryKeyAfterCheckRex(Bundle bundle) {
		Logger.debug(LOG_TAG, "loadUIHtmlByEntryKey", "是否正在下载：" + RexUpdateState.isRexDownloading() + ", 下载使用的更新频率：" + RexUpdateState.currentUpdateFreq);
		// Three cases: if freq is 0 and a download is running, wait for it; if freq is 0, nothing
		// is downloading and nothing is unzipping, run an active update; otherwise, for example
		// any non-zero freq, wait on the unzip listener.
		if (RexUpdateState.isRexDownloading() && RexUpdateState.currentUpdateFreq == 0) {
			this.loadUrlByH5EntryKeyAfterWaitForRexDownUnzip(bundle);
		} else if (RexUpdateState.currentUpdateFreq == 0 && !RexUnzipper.isUpdating()) {
			this.loadUrlByH5EntryKeyAfterCheckRexUpdate(bundle);
		} else {
			this.loadUrlByH5EntryKeyAfterUnzip(bundle);
		}
    }
    
    private void loadUrlByH5EntryKeyAfterCheckRexUpdate(final Bundle finalBundle) {
		//主动检查更新，更新完成后再加载
		final String finalH5EntryKey = h5EntryKey;
		// The web UI is built from the path before the update finishes, and a progress of 20 is
		// posted so the user sees activity while waiting.
		this.initWebUI(RexUpdateState.getH5EntryPath(finalH5EntryKey));
		
		Message.obtain(mHandler, MSG_PROGRESS, Integer.valueOf(20)).sendToTarget();
		
		final SdkWebActivity activity = this;
		RexUpdateState.updateResourcesAsync(RexUpdateState.isUsingSdCard(), new Callback() {
			public void callback(Object object) {
				String msg = (String) object;
				// The config is reloaded after the update so the entry path reflects the new
				// resources.
				UIRexConfCtrl.initUIHtmlEntryConf();
				activity.loadUrlByH5EntryKey(finalH5EntryKey, finalBundle);
			}
		});
    }
    
    private void loadUrlByH5EntryKeyAfterUnzip(final Bundle finalBundle) {
    	final String finalH5EntryKey = h5EntryKey;
		this.initWebUI(RexUpdateState.getH5EntryPath(finalH5EntryKey));
		
		Message.obtain(mHandler, MSG_PROGRESS, Integer.valueOf(20)).sendToTarget();
		
		final SdkWebActivity activity = this;
		// Unlike the update path, this waits for the unzipper's listener, and the callback's
		// Boolean does not change what is loaded.
		RexUnzipper.registerUpdateListener(RexUpdateState.isUsingSdCard(), new Callback() {
			public void callback(Object object) {
				Boolean obj = (Boolean) object;
				UIRexConfCtrl.initUIHtmlEntryConf();
				activity.loadUrlByH5EntryKey(finalH5EntryKey, finalBundle);
			}
		});
    }

    private void loadUrlByH5EntryKeyAfterWaitForRexDownUnzip(Bundle finalBundle) {
    	// This path shows a spinner instead of calling initWebUI, because it blocks until the
    	// download callback fires.
    	this.spinnerStart(STRING_UPDATING, LoadingDialog.MASK_TYPE_TRANSPARENT);
    	final String finalH5EntryKey = h5EntryKey;
    	final SdkWebActivity activity = this;
		RexUpdateState.setRexDownloadListener(new Callback() {
			public void callback(Object object) {
				Boolean isDownSuccess = (Boolean) object;
				// After a successful download the package is unzipped synchronously; if that
				// returns false the resource data is cleared. The page loads in every case,
				// including a failed download.
				if(isDownSuccess){
					if (!RexUnzipper.syncCheckUpdate(RexUpdateState.isUsingSdCard())) {
						RexUpdateState.clearRexData(RexUpdateState.isUsingSdCard());
					}
					UIRexConfCtrl.initUIHtmlEntryConf();
				}
				activity.spinnerStop();
				activity.loadUrlByH5EntryKey(finalH5EntryKey, finalBundle);
			}
		});
    }
    
    /**
     * 判断url是否横屏，并且切换横竖屏
     * @param url
     */
    private void orientChange(String url){
    	Logger.debug(LOG_TAG, "orientChange", "url=" + url);
    	// 判断url是否横屏，并且切换横竖屏
		if(this.urlOrientationRule.supportsLandscape(url)){
			if (AppContext.isLandscape()) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
    }
    
    /**
     * 按界面入口key加载界面
     */
	private void loadUrlByH5EntryKey(String h5EntryKey, Bundle bundle) {
		// Query and hash come from the fields set in enterSdkUI. For example, path P with
		// uiGetParams "a=1" and uiHash "home" gives P?a=1#!home, and empty fields add nothing.
		String url = RexUpdateState.getH5EntryPath(h5EntryKey);
		if(null != uiGetParams && uiGetParams.length()>0){
			url += "?" + uiGetParams;
		}
		if(null != uiHash && uiHash.length()>0){
			url += "#!" + uiHash;
		}
		Logger.debug(LOG_TAG,"onCreate", "进入界面，界面入口key=" + h5EntryKey + "，界面url=" + url);
		loadUrl(url);
	}

	/** 重写onNewIntent方法,当该Activity在栈顶需要重复使用的时候调用 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Logger.debug(LOG_TAG, "onNewIntent", " 当activiy已经存在的时候 enterSdkUI ");
		// Passing true skips the resource checks and loads the new entry immediately.
		enterSdkUI(intent, true);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Paired with restoreGlobals in onCreate and onRestoreInstanceState.
		AppContext.saveGlobals(outState);
	}

	@Override
	public void onDestroy() {
		spinnerStop();
		LoadingDialog.dismiss();
		// Resets the stored menu flag so the next session starts without it.
		PrefsStore.putBoolean("menu", false); //清空之前保存的菜单标识
		
		if(bottomBarController != null){
			bottomBarController.release();
		}
		// finish also resumes the poller for tipsPage.
		if("tipsPage".equals(uiBusiness)) {
			TipsCtrl.resumePoller();
		}
		super.onDestroy();
	}

	/**
	 * sdk界面返回键监听
	 * */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Logs are flushed before the base class decides whether back leaves the page or the
			// activity.
			Logger.flush();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		AppContext.restoreGlobals(savedInstanceState);
		AppContext.context = getApplicationContext();
		// A restored instance closes at once, so the caller gets its exit callback from finish
		// instead of a rebuilt page.
		finish();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * 退出界面时，通知调用方
	 * **/
	@Override
	public void finish() {
		super.finish();
		
		// Each business gets its own exit code: login -600, bindGuest -900, pay -500, userCenter 0
		// and uCharge -701. tipsPage sends no callback and only resumes the poller. Any other
		// value, null included, goes to callbackBusiness with 0.
		if ("login".equals(uiBusiness)) {
			ResultDispatcher.callbackLogin(-600, "登录退出");
		} else if ("bindGuest".equals(uiBusiness)){
			ResultDispatcher.callbackActivateGuest(-900,"激活绑定退出", UserLoginRegistry.enabled);
		} else if("pay".equals(uiBusiness)){
			ResultDispatcher.callbackPay(-500, null);
		} else if ("userCenter".equals(uiBusiness)) {
			ResultDispatcher.callbackUserCenter(0, "");
		} else if ("uCharge".equals(uiBusiness)) {
			ResultDispatcher.callbackUCharge(-701, "将要返回游戏界面");
		} else if ("tipsPage".equals(uiBusiness)) {
			TipsCtrl.resumePoller();
		} else{
			ResultDispatcher.callbackBusiness(uiBusiness,0, "界面退出");
		}
		// Queued result callbacks run only after the exit callback above has been issued.
		ResultDispatcher.runPendingCallbacks();
		
		// The log is flushed and closed before the upload starts, so the upload sees complete
		// output.
		Logger.flush();
		Logger.close();
		UploadLogCtrl.startUpload();

		CommonService.currentNativeSourcePageInfo = null;
		AppContext.isVibrateOn = false;
		h5EntryKey = null;
		// Pending unzips are started before the resource init so that init runs against the state
		// left after closing.
		this.checkUnzip();
		RexUpdateState.startResourceInit();
	}
	
	private void checkUnzip() {
		//如果有解压缩的
		RexProjDao rexProjDao = DaoProvider.getRexProjDao();
		// A worker thread is started only when a project record in the queried state exists; a
		// failed synchronous unzip is only logged.
		RexProj toUpProj = rexProjDao.findRexProjByState();
		if(toUpProj != null){
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (!RexUnzipper.syncCheckUpdate(RexUpdateState.isUsingSdCard())) {
						Logger.error(LOG_TAG, "checkInitialized", "resource manager error", "没有资源项目，请求下载失败");
					}
				}
			}).start();
		}
	}
	
	private String uiBusiness;
	private String uiHash;
	private String uiGetParams;
	private String h5EntryKey;
	private static final String BACK_GAME_ACTION = "backGame";
	private static final String BACK_PAGE_ACTION = "backPage";
	private SimpleButton backPageButton;
	private SimpleButton backGameButton = null;
	private TextView topBarTitle = null;
	private View topBarView = null;
	private View bottomBarView = null;
	private BottomBarController bottomBarController = null;
	/**
	 * When true, onUpdateWebviewHistory stops changing the back button, so the visibility set by
	 * config persists across navigation.
	 */
	private boolean visiblePersist = false;
	
	public static final String STRING_LOADING = "正在加载";
	public static final String STRING_UPDATING = "正在更新";

	public static final int SDK_REX_ACTION_INIT = 1;
	public static final int SDK_REX_ACTION_UPDATE = 2;
	public static final String SDK_REX_ACTION = "rex_action";
	
	public static final int ACTIVITY_WORK_TYPE_REX_UPDATE = 1; // 更新资源
	public static final int ACTIVITY_WORK_TYPE_WEBVIEW = 2; //打开webview
	public static final int ACTIVITY_WORK_TYPE_WEBVIEW_WAP_PAY = 3; //代用wap支付的状态
	public static final int ACTIVITY_WORK_TYPE_NATIVE_UI = 4;
	public static final String ACTIVITY_WORK_TYPE = "activity_work_type"; //活动的工作类型

	private UrlOrientationRule urlOrientationRule = new UrlOrientationRule();
	private static final String LOG_TAG = "SdkWebActivity";
	private static final int BOTTOM_BAR_VIEW_ID = 2296136;
	private int workType;
	/**
	 * Filled by the float menu listener, run on page start and again on page finish, and cleared
	 * only after the finish run.
	 */
	private ArrayList<Runnable> pendingRunnables = new ArrayList<Runnable>();

	/**
	 * <h2>设置界面配置项</h2>
	 * <br>
	 * 1 ： 配置Webview顶部的标题栏 <br>
	 * - 标题栏内的标题<br>
	 * - 标题栏的背景色<br>
	 * - 标题栏是否显示<br>
	 * <br>
	 * 2 ：配置Webview顶部的“返回”按钮 <br>
	 * - “返回”按钮的点击行为<br>
	 * - “返回”按钮是否可见<br>
	 * - “返回”按钮在H5导致页面历史变化时是否需要更新可见设置<br>
	 * <br>
	 * 3 ：配置Webview顶部的“返回游戏”按钮<br>
	 * - “返回游戏”按钮的点击行为<br>
	 * - “返回游戏”按钮是否可见<br>
	 * <br>
	 * 4 ：将webview配置交给Webview<br>
	 * <br>
	 * @param paramObj
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setUIConfig(JSONObject paramObj)  {
		// All four steps share one try, so an exception, such as a null config or a bad colour
		// string for Color.parseColor, is logged and the remaining steps are skipped.
		try {
			Logger.debug(LOG_TAG, "setUIConfig", "paramObj=" + paramObj);

			// 1 ： 配置Webview顶部的标题栏
			if(paramObj.has("topBar")){
				JSONObject topBarConfig = paramObj.optJSONObject("topBar");
				
				if(topBarConfig.has("text")){
					String topBarTitleText =  topBarConfig.optString("text", "");
					// topBarTitle is created in topBar(); before that runs, this throws and is
					// caught below.
					this.topBarTitle.setText(topBarTitleText);
				}
				
				if(topBarConfig.has("visible")){
					boolean topBarVisible =  topBarConfig.optBoolean("visible");
					if(topBarVisible){
						topBarView.setVisibility(View.VISIBLE);
					}else{
						topBarView.setVisibility(View.GONE);
					}
				}
				
				if(topBarConfig.has("backgroundColor")){
					String topBarBackgroundColor =  topBarConfig.optString("backgroundColor", "");
					this.topBarView.setBackgroundColor(Color.parseColor(topBarBackgroundColor));
				}
			}
			
			// 2 ：配置Webview顶部的“返回”按钮
			if(paramObj.has("topBarBtnBackPage")){
				JSONObject backPageConfig =  paramObj.optJSONObject("topBarBtnBackPage");
				
				backPageButton.applyConfig(backPageConfig);
				
				if(backPageConfig.has("visible")){
					boolean backPageVisible = backPageConfig.optBoolean("visible");
					// A visible button with the default back-page action but no history stays
					// disabled. For example, visible=true on the first page gives a disabled
					// button.
					if(backPageVisible && StringUtils.equals(BACK_PAGE_ACTION, backPageButton.getAction()) && !hasBackHistory()){
						backPageButton.setEnabled(false);
					} else {
						backPageButton.setEnabled(backPageVisible);
					}
				}
				
				if(backPageConfig.has("visible")){
					boolean flag = backPageButton.isEnabled();
					// The button's final enabled state also sets whether history back is allowed,
					// and with visiblePersist it also sets keyboard-back exit.
					setBackHistoryEnable(flag);
					if(backPageConfig.has("visiblePersist")) {
						this.visiblePersist = backPageConfig.optBoolean("visiblePersist");
						if(this.visiblePersist) {
							super.setKeyboardBackExitEnable(flag);
						}
					}
					
					// btnAction for this button is applied only when the config also has visible.
					if(backPageConfig.has("btnAction")){
						String action = backPageConfig.optString("btnAction");
						setupBackPageAction(action);
					}
				}
			}
			
			// 3 ：配置Webview顶部的“返回游戏”按钮
			if(paramObj.has("topBarBtnBackGame")){
				JSONObject backGameConfig =  paramObj.optJSONObject("topBarBtnBackGame");
				
				backGameButton.applyConfig(backGameConfig);
				
				// The action is installed before visibility, and a missing or empty action leaves
				// the previous listener in place.
				if(backGameConfig.has("btnAction")){
					String action = backGameConfig.optString("btnAction");
					setupBackGameAction(action);
				}
				if(backGameConfig.has("visible")){
					boolean backGameVisible = backGameConfig.optBoolean("visible");
					backGameButton.setEnabled(backGameVisible);
				}
			}
			
			// 4 ：Webview的设置
			if(paramObj.has("webview")){
				JSONObject webviewConfig =  paramObj.optJSONObject("webview");
				// webView may not exist yet when config arrives early, so the webview section is
				// skipped then.
				if(webView != null){
					webView.setConfig(webviewConfig);
				}
			}
		} catch (Exception e) {
			Logger.exception(LOG_TAG, "setUIConfig", "setUIConfig出现异常", e);
		}
	}
	
	private boolean isUrlBlank(String url) {
		// Blank URLs are treated the same whether null or any about:blank variant, so page
		// callbacks ignore them.
		if( null == url || url.startsWith("about:blank")){
			return true;
		}
		return false;
	}
	
	/**
	 * <h2>检查url对应的UI界面是否含有配置项，如果有，就应用到界面上</h2>
	 * @param url  目前正在加载的页面的url
	 * @param notUseNewThread 为true时在当前线程读取配置，否则在新线程中读取
	 */
	public void checkAndSetUIConfig(final String url, boolean notUseNewThread) {
		// The synchronous branch applies the config even when it is null, relying on setUIConfig's
		// catch. The async branch skips null configs. Both apply on the UI thread, because the
		// config touches views.
		if (notUseNewThread) {
			final JSONObject config = UiConfigLoader.loadConfig(url);
			Logger.debug(LOG_TAG, "checkAndSetUIConfig","url = " + url + ",uiConfig = " + (config != null? config.toString() : ""));
			final SdkWebActivity activity = this;
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.setUIConfig(config);
					activity.checkBottomBarVisible(url);
				}
			});
		} else {
			final SdkWebActivity activity = this;
			ThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					final JSONObject config = UiConfigLoader.loadConfig(url);
					Logger.debug(LOG_TAG, "checkAndSetUIConfig","url = " + url + ",uiConfig = " + (config != null? config.toString() : ""));
					if (config != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								activity.setUIConfig(config);
								activity.checkBottomBarVisible(url);
							}
						});
					}
				}
			});
		}
	}
	
	@Override
	public void onPageStarted(String url) {
		super.onPageStarted(url);
		// Pending runnables run here but are not cleared, so each runs again in onPageFinished.
		if (!isUrlBlank(url)) {
			orientChange(url);
			
			Iterator<Runnable> iter = this.pendingRunnables.iterator();
			while(iter.hasNext()){
				iter.next().run();
			}
			// The config is loaded off the UI thread, because the loader runs on ThreadPool.
			checkAndSetUIConfig(url, false);
		}
	}
	
	@Override
	public void onPageFinished(String url) {
		Logger.debug(LOG_TAG, "onPageFinished", "url = " + url);
		if (!isUrlBlank(url)) {
			orientChange(url);
			
			Iterator<Runnable> iter = this.pendingRunnables.iterator();
			while(iter.hasNext()){
				iter.next().run();
			}
			// Clearing after the second run means each queued action runs at most twice, for one
			// page load.
			pendingRunnables.clear();
			
			Logger.debug(LOG_TAG, "onPageFinished", "url = " + url);
			checkAndSetUIConfig(url, false);
			
			// Tells the page whether the native top bar is shown, so the page can adjust its own
			// layout.
			if (topBarView != null) {
				if (topBarView.getVisibility() == View.GONE) {
					loadUrl("javascript:try{bridge.fireDocumentEvent('topBarChanged', { visible : false, }); }catch(e){console.log(e);};");
				} else {
					loadUrl("javascript:try{bridge.fireDocumentEvent('topBarChanged', { visible : true, }); }catch(e){console.log(e);};");
				}
			}
			
			if("forget_pwd".equals(h5EntryKey)) {
				// For the forgot-password entry, reaching an http page containing findPasswd.html
				// with no '#' clears history, so back cannot return to earlier steps.
				if( url.startsWith("http:") && url.indexOf("findPasswd.html") >= 0 && url.indexOf("#") < 0){
					clearBridgeHistory();
				}
			}
			super.onPageFinished(url);
		}
	}
	
	@Override
	protected View topBar(String url) {
		// Builds the native top bar: a back button on the left, a back-to-game button on the right
		// and a centred title.
		final int color = Color.parseColor("#2C2C2C");
		final int buttonHeight = AppContext.dipToPx(37);
		
		RelativeLayout.LayoutParams layoutParams;
		RelativeLayout topBarLayout = new RelativeLayout(this);
		topBarLayout.setBackgroundColor(color);
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);  
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        // On API levels above 3 buttons are vertically centred; older levels use a fixed top
        // margin instead.
        if (Integer.valueOf(Build.VERSION.SDK) > 3) {
        	layoutParams.setMargins(13,0,0,0);
        	layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        } else {
        	layoutParams.setMargins(13,9,0,0);
        }
        backPageButton = new SimpleButton(this);
        backPageButton.setText("后退");
        backPageButton.setHeight(buttonHeight);
        // Disabled until history updates or config enable it.
        backPageButton.setEnabled(false);
        backPageButton.showBackShape(buttonHeight - 10);
        setupBackPageAction(BACK_PAGE_ACTION);
        
        // 扩大"后退"按钮的点击区域
        topBarLayout.post(new Runnable() {
            public void run() {
                Rect delegateArea = new Rect();
                delegateArea.set(0, 0, AppContext.dipToPx(100), AppContext.dipToPx(44));
                topBarLayout.setTouchDelegate(new TouchDelegate(delegateArea, backPageButton));
                
            }
        });
        
        topBarLayout.addView(backPageButton, layoutParams);
        
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE); 
        if (Integer.parseInt(Build.VERSION.SDK) > 3) {
        	layoutParams.setMargins(0, 0, 13, 0); 
        	layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        } else {
	        layoutParams.setMargins(0, 5, 13, 0);
        }
        backGameButton = new SimpleButton(this);
        backGameButton.setText("返回游戏");
        this.setupBackGameAction(BACK_GAME_ACTION);
        JSONObject sourcePageInfo = CommonService.currentNativeSourcePageInfo;
        // When a native source page is set, the label uses its pageTitle, as in "返回" followed by
        // that title.
        if(sourcePageInfo != null){
        	backGameButton.setText("返回" + sourcePageInfo.optString("pageTitle"));
        }
        backGameButton.setHeight(buttonHeight);
        topBarLayout.addView(backGameButton, layoutParams);  
        
        int padding = AppContext.dipToPx(3);
        topBarTitle = new TextView(this); 
        topBarTitle.setGravity(Gravity.CENTER_VERTICAL);
        topBarTitle.setText("九游");
        topBarTitle.setTextColor(Color.WHITE);
        topBarTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        topBarTitle.setPadding(0, padding, 0, padding);
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);  
        if (Integer.parseInt(Build.VERSION.SDK) > 3) {
        	layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);   
        } else {
	        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE); 
	        layoutParams.setMargins(0, 5,  0, 0);
        }
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);   
        topBarLayout.addView(topBarTitle, layoutParams);
        
        topBarView = topBarLayout;
        // Hidden until a config with topBar.visible shows it.
        topBarView.setVisibility(View.GONE);
        
        // Loading on the calling thread means the config is already read before this method
        // returns, although it is applied later on the UI thread.
        checkAndSetUIConfig(url, true);
		return topBarView;
	}
	
	@Override
	protected View bottomBar(){
		// Other work types return the bottomBarView field unchanged, which can be null.
		if (workType == ACTIVITY_WORK_TYPE_WEBVIEW) {
			if (bottomBarController == null) {
				bottomBarController = new BottomBarController(getContext());
			}
			bottomBarView = bottomBarController.getView();
			bottomBarView.setId(BOTTOM_BAR_VIEW_ID);
			// Hidden until checkBottomBarVisible finds a matching pattern.
			bottomBarView.setVisibility(View.GONE);
			bottomBarController.getHandler().sendEmptyMessage(BottomBarController.MSG_INIT_ITEMS);
		}
		return bottomBarView;
	}
	
	public void checkBottomBarVisible(String url) {
		Logger.debug(LOG_TAG, "checkBottomBarVisible", "url = " + url);
		if (bottomBarController != null) {
			// The bar is shown if the normalised URL matches any non-empty pattern, and empty
			// patterns are skipped. An empty pattern list hides the bar without calling
			// onVisibilityChecked.
			String matchUrl = UiConfigLoader.toMatchUrl(url);
			List<String> urlsPatternList = bottomBarController.getConfig().getUrlPatterns();
			if (urlsPatternList.size() != 0) {
				boolean invisible = true;
				Logger.debug(LOG_TAG, "checkBottomBarVisible", "urlsPatternList = " + urlsPatternList);
				Iterator<String> iter = urlsPatternList.iterator();
				String urlsPatternString;
				while(iter.hasNext()){
					urlsPatternString = iter.next();
					if (urlsPatternString.length() > 0) {
						if (UrlMatcher.matches(matchUrl, urlsPatternString)) {
							Logger.debug(LOG_TAG, "checkBottomBarVisible", "matchUrl = " + matchUrl + "  urlsPatternString = " + urlsPatternString);
							invisible = false;
							break;
						}
					}
				}
				if (bottomBarView != null) {
					if (invisible) {
						bottomBarView.setVisibility(View.GONE);
					} else {
						bottomBarView.setVisibility(View.VISIBLE);
					}
				}
				bottomBarController.onVisibilityChecked();
			} else {
				if (bottomBarView != null) {
					bottomBarView.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * 设定"返回游戏"按钮的动作
	 * @param action 按钮的动作类型
	 */
	public void setupBackGameAction(String action){
		// The built-in action closes the activity unless ExitGuard is blocking. Any other
		// non-empty action is sent to the page as a bridgeTopBtnClicked event, and null or empty
		// leaves the listener unchanged.
		if(BACK_GAME_ACTION.equals(action)){
			backGameButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Logger.flush();
					if(!ExitGuard.isBlocking()){
						SdkWebActivity.this.finish();
					}
				}
			});
		} else if(StringUtils.isNotEmpty(action)){
			final SdkWebActivity activity = this;
			backGameButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.loadUrl("javascript:try{bridge.fireDocumentEvent('bridgeTopBtnClicked', { action : '"+ action +"', }); }catch(e){console.log(e);};");
				}
			});
		}
	}
	
	/**
	 * 设定"后退"按钮的动作
	 * @param action 按钮的动作类型
	 */
	public void setupBackPageAction(String action){
		// The built-in action navigates web history back; other non-empty actions are forwarded to
		// the page as a bridgeTopBtnClicked event.
		if(BACK_PAGE_ACTION.equals(action)){
			backPageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Logger.flush();
					backHistory();
				}
			});
		} else if(StringUtils.isNotEmpty(action)){
			final SdkWebActivity activity = this;
			backPageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.loadUrl("javascript:try{bridge.fireDocumentEvent('bridgeTopBtnClicked', { action : '"+ action +"', }); }catch(e){console.log(e);};");
				}
			});
		}
	}
	
	@Override
	public synchronized void onUpdateWebviewHistory() {
		// History can change before topBar() has built the button, so the call is a no-op until
		// then.
		if (backPageButton == null) {
			return;
		}
		if(!visiblePersist) {
			final SdkWebActivity activity = this;
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					boolean hasBackHistory = hasBackHistory();
					activity.setBackHistoryEnable(hasBackHistory);
					// The button is enabled only when history exists and it is drawn with the back
					// shape; in every other case it is disabled.
					if (hasBackHistory && backPageButton.isBackShape()) {
						backPageButton.setEnabled(true);
					} else {
						backPageButton.setEnabled(false);
					}
				}
			});
		}
	}
}
