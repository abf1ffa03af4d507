/*
 * Base activity for the SDK's web screens. The layout stacks the subclass's top bar, a WebView
 * that fills the remaining height, and the subclass's bottom bar. Page loads on any thread go
 * through loadUrl, which hops to the UI thread and builds the layout on first use. WebView
 * progress, page start and page finish all become MSG_PROGRESS messages on a main-looper Handler;
 * values below 100 show a cancelable loading dialog and 100 hides it. History changes refresh the
 * back-key flag, and the back key either steps back in history or finishes the activity.
 */
package cn.uc.gamesdk.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import cn.uc.gamesdk.core.AppContext;
import cn.uc.gamesdk.log.Logger;
import cn.uc.gamesdk.view.LoadingDialog;

import org.json.JSONObject;

/**
 * SDK网页界面的基类：顶部栏（子类的topBar）、WebView、底部栏（子类的bottomBar）自上而下排列。
 * WebView的页面开始/结束、历史变化回调到onPageStarted/onPageFinished/onUpdateWebviewHistory；
 * 返回键在有历史时后退，否则退出界面（可关闭）。
 */
public abstract class WebBridge extends Activity {

	private static final String TAG = "WebBridge";

	/** mHandler消息：页面加载进度，obj为0-100的Integer，小于100时显示加载框，100时关闭 */
	public static final int MSG_PROGRESS = 0;

	private static final String STRING_LOADING = "正在加载";

	/** 资源项目更新后，下次加载页面前清一次WebView的内存缓存 */
	private static volatile boolean clearRamCacheOnce = false;

	protected BridgeWebView webView = null;

	/** 返回键是否先后退网页历史 */
	private boolean backHistoryEnable = true;

	/** 没有可后退的历史时，返回键是否退出界面 */
	private boolean keyboardBackExitEnable = true;

	/**
	 * The handler is bound to the main looper, so callbacks that arrive on other threads still
	 * touch the dialog only on the UI thread.
	 */
	protected Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_PROGRESS && msg.obj instanceof Integer) {
				int progress = ((Integer) msg.obj).intValue();
				if (progress < 100) {
					// A cancelable mask means dismissing the dialog stops the page load through
					// spinnerStart's listener.
					spinnerStart(STRING_LOADING + " " + progress + "%", LoadingDialog.MASK_TYPE_CANCELABLE);
				} else {
					spinnerStop();
				}
			}
		}
	};

	/** 顶部栏，url为首个页面的地址；返回null时没有顶部栏 */
	protected abstract View topBar(String url);

	/** 底部栏；返回null时没有底部栏 */
	protected abstract View bottomBar();

	public Context getContext() {
		return this;
	}

	/**
	 * 创建界面：topBar(url)、WebView、bottomBar()。已创建时不再重复创建。
	 */
	public void initWebUI(String url) {
		// The layout is built only once per activity; later calls reuse the existing WebView and
		// ignore the new url for the top bar.
		if (webView != null) {
			return;
		}
		Logger.debug(TAG, "initWebUI", "url = " + url);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		View top = topBar(url);
		if (top != null) {
			layout.addView(top, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		webView = new BridgeWebView(this);
		webView.setWebViewClient(new BridgeWebViewClient());
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				mHandler.obtainMessage(MSG_PROGRESS, Integer.valueOf(newProgress)).sendToTarget();
			}
		});
		// Height 0 with weight 1 makes the WebView take all the height the two bars leave.
		layout.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		View bottom = bottomBar();
		if (bottom != null) {
			layout.addView(bottom, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		setContentView(layout);
	}

	/**
	 * 在UI线程中加载url（可在任意线程调用）。界面尚未创建时先创建；
	 * "javascript:"地址在当前页面中执行，没有页面时忽略。
	 */
	public void loadUrl(final String url) {
		if (url == null) {
			Logger.warn(TAG, "loadUrl", "url is null");
			return;
		}
		// WebView calls must run on the UI thread, so the whole body is posted there.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A script runs in the current page and never creates the layout; before the first
				// real page it is silently dropped.
				if (url.startsWith("javascript:")) {
					if (webView != null) {
						webView.loadUrl(url);
					}
					return;
				}
				initWebUI(url);
				// The flag is consumed before clearing, so only the first page load after
				// toClearWebviewRAMCacheOnce pays for it. Passing false to clearCache leaves the
				// disk cache alone.
				if (clearRamCacheOnce) {
					clearRamCacheOnce = false;
					webView.clearCache(false);
				}
				Logger.debug(TAG, "loadUrl", "url = " + url);
				webView.loadUrl(url);
			}
		});
	}

	/** 页面开始加载：显示加载框 */
	public void onPageStarted(String url) {
		// Sending progress 0 shows the loading dialog as soon as a page starts.
		mHandler.obtainMessage(MSG_PROGRESS, Integer.valueOf(0)).sendToTarget();
	}

	/** 页面加载完成：按当前历史更新返回状态 */
	public void onPageFinished(String url) {
		onUpdateWebviewHistory();
	}

	/** 网页历史变化时调用；默认让返回键跟随是否有可后退的历史 */
	public void onUpdateWebviewHistory() {
		// This keeps history back-navigation enabled exactly while there is a page to go back to.
		// A subclass that overrides this takes over that rule.
		setBackHistoryEnable(hasBackHistory());
	}

	public boolean hasBackHistory() {
		return webView != null && webView.canGoBack();
	}

	/** 后退到上一个页面 */
	public void backHistory() {
		if (hasBackHistory()) {
			webView.goBack();
		}
	}

	/** 清空网页历史 */
	public void clearBridgeHistory() {
		if (webView != null) {
			webView.clearHistory();
		}
	}

	public void setBackHistoryEnable(boolean enable) {
		this.backHistoryEnable = enable;
	}

	public void setKeyboardBackExitEnable(boolean enable) {
		this.keyboardBackExitEnable = enable;
	}

	/**
	 * @param msg 提示文字
	 * @param maskType LoadingDialog.MASK_TYPE_TRANSPARENT 或 MASK_TYPE_CANCELABLE（取消时停止页面加载）
	 */
	public void spinnerStart(String msg, int maskType) {
		// The click listener stops the WebView's current load, so cancelling the dialog also
		// cancels the page.
		LoadingDialog.show(this, msg, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (webView != null) {
					webView.stopLoading();
				}
			}
		}, maskType);
	}

	public void spinnerStop() {
		LoadingDialog.dismissDelayed(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// If history back is off or there is no history, the activity finishes only when exit
			// is enabled. With both off, the key does nothing.
			if (backHistoryEnable && hasBackHistory()) {
				backHistory();
			} else if (keyboardBackExitEnable) {
				finish();
			}
			// The key is consumed in every branch, so the default Activity back handling never
			// runs.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Pending progress messages are dropped so no dialog is shown for a destroyed activity.
		mHandler.removeCallbacksAndMessages(null);
		if (webView != null) {
			webView.stopLoading();
			webView.destroy();
		}
		super.onDestroy();
	}

	/** 清除WebView的缓存（内存与磁盘） */
	public static void clearWebviewCache(final Context context) {
		// A WebView has to be created on the UI thread, so the work is posted to the main handler.
		// A throwaway WebView with clearCache(true) clears both memory and disk caches.
		AppContext.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					WebView wv = new WebView(context);
					wv.clearCache(true);
					wv.destroy();
				} catch (Exception e) {
					Logger.error(TAG, "clearWebviewCache", "清除WebView缓存出错", e);
				}
			}
		});
	}

	/** 下次加载页面前清一次WebView的内存缓存 */
	public static void toClearWebviewRAMCacheOnce() {
		clearRamCacheOnce = true;
	}

	private class BridgeWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			WebBridge.this.onPageStarted(url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Progress 100 hides the dialog before the subclass hook runs, even if
			// onProgressChanged never reported 100.
			mHandler.obtainMessage(MSG_PROGRESS, Integer.valueOf(100)).sendToTarget();
			WebBridge.this.onPageFinished(url);
		}

		@Override
		public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
			onUpdateWebviewHistory();
		}

		/** 本地页面与受信任域名在本WebView中打开，其它地址交给系统浏览器 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets this WebView load the trusted URL itself.
			if (TrustDomain.isTrusted(url)) {
				return false;
			}
			try {
				// An untrusted URL goes to whatever activity handles ACTION_VIEW, normally the
				// system browser.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (Exception e) {
				Logger.warn(TAG, "shouldOverrideUrlLoading", "no activity for url " + url);
			}
			// The result is true even when no activity could take the URL, so the WebView never
			// loads an untrusted page.
			return true;
		}
	}

	/** 界面的WebView，可由界面配置（setConfig）调整 */
	public static class BridgeWebView extends WebView {

		public BridgeWebView(Context context) {
			// JavaScript, DOM storage and file access are on for every page this WebView shows.
			super(context);
			WebSettings settings = getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setDomStorageEnabled(true);
			settings.setAllowFileAccess(true);
		}

		/**
		 * 界面配置的"webview"项：
		 * "backgroundColor"（如"#FFFFFF"）背景色；"zoom"（true/false）是否可缩放
		 */
		public void setConfig(JSONObject config) {
			if (config == null) {
				return;
			}
			if (config.has("backgroundColor")) {
				// Color.parseColor throws IllegalArgumentException on a malformed value such as
				// "white1", so the value must be a colour it accepts.
				setBackgroundColor(Color.parseColor(config.optString("backgroundColor")));
			}
			if (config.has("zoom")) {
				// optBoolean reads a value that is not a boolean as false, which turns zoom off.
				boolean zoom = config.optBoolean("zoom");
				getSettings().setSupportZoom(zoom);
				getSettings().setBuiltInZoomControls(zoom);
			}
		}
	}
}
