/*
 * Builds the bottom bar of the SDK web screen as a horizontal row of SimpleButtons, one for each
 * object in the "items" array of the "bottomBar" UI config, which getConfig loads lazily. The
 * buttons are created once, either by MSG_INIT_ITEMS or by onVisibilityChecked while the bar is
 * visible. The button whose action equals currentEntry is coloured as selected. The screen reports
 * each opened entry with MSG_ENTRY_OPENED on the main-looper handler. A tap asks the
 * FloatMenuListener to clear web history, then restarts SdkWebActivity single-top with the new
 * entry and the current business.
 */
package cn.uc.gamesdk.view.bar;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;

import cn.uc.gamesdk.config.BusinessHolder;
import cn.uc.gamesdk.log.Logger;
import cn.uc.gamesdk.model.web.message.H5Message;
import cn.uc.gamesdk.resource.update.UiConfigLoader;
import cn.uc.gamesdk.util.StringUtils;
import cn.uc.gamesdk.view.SdkWebActivity;
import cn.uc.gamesdk.view.SimpleButton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SDK界面的底部栏：一排入口按钮（界面配置"bottomBar"的"items"，每项按SimpleButton的配置，
 * "btnAction"为要打开的H5入口），点击后在同一界面中切换到该入口，当前入口的按钮高亮。
 * 只在地址匹配"urlPatterns"的页面显示（由界面判断）。
 */
public class BottomBarController {

	private static final String TAG = "BottomBarController";

	/** 消息：界面打开了某个入口，obj为H5Message */
	public static final int MSG_ENTRY_OPENED = 2310691;

	/** 消息：按配置创建入口按钮 */
	public static final int MSG_INIT_ITEMS = 2310708;

	private static final int COLOR_BAR = Color.parseColor("#2C2C2C");
	private static final int COLOR_TEXT = Color.WHITE;
	private static final int COLOR_TEXT_SELECTED = Color.parseColor("#FF9900");

	private final Context context;
	private final LinearLayout barView;
	/**
	 * Buttons in config order; empty until initItems runs, and that emptiness is the guard against
	 * building them twice.
	 */
	private final List<SimpleButton> buttons = new ArrayList<SimpleButton>();
	private Config config = null;
	private FloatMenuListener floatMenuListener = null;
	/**
	 * Entry key last reported by the screen; null until the first MSG_ENTRY_OPENED arrives.
	 */
	private String currentEntry = null;

	/**
	 * The handler is bound to the main looper, so messages can be sent from any thread while the
	 * buttons are built and recoloured on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// For this what value, an obj that isn't an H5Message is ignored.
			if (msg.what == MSG_ENTRY_OPENED && msg.obj instanceof H5Message) {
				currentEntry = ((H5Message) msg.obj).getH5EntryKey();
				updateSelection();
			} else if (msg.what == MSG_INIT_ITEMS) {
				initItems();
			}
		}
	};

	/** 底部栏的配置 */
	public static class Config {
		private final List<String> urlPatterns = new ArrayList<String>();
		private final JSONArray items;

		Config(JSONObject bottomBarConf) {
			// A null config or missing arrays leave empty lists, so the bar then gets no buttons;
			// optString turns non-string patterns into text.
			JSONObject conf = bottomBarConf != null ? bottomBarConf : new JSONObject();
			JSONArray patterns = conf.optJSONArray("urlPatterns");
			if (patterns != null) {
				for (int i = 0; i < patterns.length(); i++) {
					urlPatterns.add(patterns.optString(i));
				}
			}
			JSONArray itemArr = conf.optJSONArray("items");
			items = itemArr != null ? itemArr : new JSONArray();
		}

		/** 显示底部栏的页面地址模式 */
		public List<String> getUrlPatterns() {
			return urlPatterns;
		}
	}

	public BottomBarController(Context context) {
		this.context = context;
		barView = new LinearLayout(context);
		barView.setOrientation(LinearLayout.HORIZONTAL);
		barView.setBackgroundColor(COLOR_BAR);
	}

	/** 配置在首次使用时从当前资源项目读取 */
	public synchronized Config getConfig() {
		// synchronized so that concurrent first calls read the config only once.
		if (config == null) {
			config = new Config(UiConfigLoader.readConf().optJSONObject("bottomBar"));
		}
		return config;
	}

	public Handler getHandler() {
		return handler;
	}

	public View getView() {
		return barView;
	}

	public void setFloatMenuListener(FloatMenuListener listener) {
		this.floatMenuListener = listener;
	}

	/** 界面判断过底部栏是否显示之后调用：显示时确保按钮已创建并标出当前入口 */
	public void onVisibilityChecked() {
		// Buttons are built only once the bar is visible; while it is hidden the list stays empty
		// and updateSelection has nothing to colour.
		if (barView.getVisibility() == View.VISIBLE && buttons.isEmpty()) {
			initItems();
		}
		updateSelection();
	}

	public void release() {
		// Removes queued init or entry messages so they don't touch the bar after the screen is
		// gone, and drops the listener reference.
		handler.removeCallbacksAndMessages(null);
		floatMenuListener = null;
	}

	private void initItems() {
		if (!buttons.isEmpty()) {
			return;
		}
		JSONArray items = getConfig().items;
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.optJSONObject(i);
			// Non-object items are skipped, so there can be fewer buttons than items; for example,
			// 3 objects and 1 string give 3 buttons.
			if (item == null) {
				continue;
			}
			final SimpleButton button = new SimpleButton(context);
			button.applyConfig(item);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The action is read at click time from the captured button.
					openEntry(button.getAction());
				}
			});
			buttons.add(button);
			// Zero width with weight 1 splits the bar equally; four buttons get a quarter each.
			barView.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		}
		// Colours the new buttons at once, in case an entry was reported before they existed.
		updateSelection();
	}

	private void updateSelection() {
		for (SimpleButton button : buttons) {
			button.setTextColor(StringUtils.equals(currentEntry, button.getAction()) ? COLOR_TEXT_SELECTED : COLOR_TEXT);
		}
	}

	/** 在当前界面中切换到另一个入口（业务不变），切换后的页面清空网页历史 */
	private void openEntry(String entry) {
		// Tapping the current entry or a button without an action does nothing, so the page isn't
		// reloaded.
		if (StringUtils.isEmpty(entry) || entry.equals(currentEntry)) {
			return;
		}
		Logger.debug(TAG, "openEntry", "entry = " + entry);
		if (floatMenuListener != null) {
			// History is cleared before the start so the page for the new entry has no back stack
			// from the old one.
			floatMenuListener.onClearHistory();
		}
		Intent intent = new Intent(context, SdkWebActivity.class);
		intent.putExtra("h5EntryKey", entry);
		// The business stays the one recorded by ViewManager; when none is recorded, the entry
		// doubles as the business.
		intent.putExtra("uiBusiness", BusinessHolder.current != null ? BusinessHolder.current.getBusiness() : entry);
		intent.putExtra(SdkWebActivity.ACTIVITY_WORK_TYPE, SdkWebActivity.ACTIVITY_WORK_TYPE_WEBVIEW);
		// SINGLE_TOP hands the intent to the SdkWebActivity already on top through onNewIntent
		// instead of stacking a second one.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
	}
}
