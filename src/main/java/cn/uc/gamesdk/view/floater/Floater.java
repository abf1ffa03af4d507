/*
 * Puts a draggable floating bubble window over an activity and opens a popup menu beside it on
 * tap. attach must run first: it sets up the window params, loads the floater config, builds the
 * bubble, badge and menu popup, and registers a broadcast receiver whose number updates the badge.
 * show adds the window at a position saved per activity and orientation, or at a default side and
 * height. The touch listener moves the window, snaps it to a side on release and saves that spot,
 * or toggles the menu on a tap. hide removes the window, unregisters the receiver and releases the
 * menu.
 */
package cn.uc.gamesdk.view.floater;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import cn.uc.gamesdk.core.AppContext;
import cn.uc.gamesdk.config.PrefsStore;
import cn.uc.gamesdk.store.SettingsStore;
import cn.uc.gamesdk.log.Logger;
import cn.uc.gamesdk.model.floater.params.FloaterParams;
import cn.uc.gamesdk.model.floater.params.MenuItemParams;
import cn.uc.gamesdk.config.update.FloaterConfigLoader;
import cn.uc.gamesdk.view.DrawableUtils;
import cn.uc.gamesdk.view.menu.FloatMenu;
import cn.uc.gamesdk.view.menu.FloatMenuListener;

import java.util.List;

public class Floater {

	/*Log tag*/
	private static final String TAG = "UcFloater";

	/*Instance of the activity which the floater based on in*/
	private Activity activity;
	/*Use the WindowManager to manager the activity window.*/
	private WindowManager windowManager;
	/* 用于控制悬浮气泡显示的位置。*/
	private WindowManager.LayoutParams layoutParams;
	/*Layout manager for the floater view.*/
	private LinearLayout rootLayout = null;
	/*悬浮气泡*/
	private BubbleView bubble;
	/* 存储的key*/
	private String xKey;
	/*存储的key*/
	private String yKey;

	/*气泡宽度*/
	private int bubbleWidth;
	/*气泡高度*/
	private int bubbleHeight;
	/*用于记录手指按下时的坐标。*/
	private int downX;
	/*用于记录手指按下时的坐标。*/
	private int downY;
	/*判定为拖动的最小位移*/
	private int touchSlop;

	/**
	 * UCBubleView是否悬浮
	 */
	private boolean visible = false;
	/**
	 * UCBubleView是否隐藏菜单
	 */
	boolean menuClosed = true;
	/*广播接收器是否已注册*/
	private boolean receiverRegistered = false;

	private PopupWindow menuPopup = null;
	private FloatMenu menuView = null;
	private LinearLayout menuLayout = null;

	private FloaterConfigLoader config;
	private FloaterParams menuParams;

	/*当前屏幕的宽度*/
	private int screenWidth;
	/*当前屏幕的高度*/
	private int screenHeight;

	/*用于标记手指是否拖动 默认是false*/
	private boolean dragging = false;
	/*拖动结束时保存的浮标位置*/
	private Point lastPosition = new Point();


	/**
	 * Reads the number extra, 0 if absent, passes it to the bubble, and shows the bubble icon only
	 * when the count is positive and the menu is closed.
	 */
	private BroadcastReceiver numberReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int number = intent.getIntExtra("number", 0);
			Logger.log(TAG, "receive broadcast", "get broadcast:"+number);
			bubble.setNumber(number);
			if(number>0&&menuClosed){
				bubble.showBubbleIcon();
			}
		}
	};

	/**
	 * attach the floater
	 * @param activity the activity it's base on
	 * 
	 */
	public void attach(Activity activity) {
		this.activity = activity;
		// The shared application context is set only if nothing has set it before.
		if(AppContext.context==null){
			AppContext.context = activity.getApplicationContext();
		}

		windowManager= (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		layoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT); // 悬浮框的样式
		layoutParams.gravity = Gravity.TOP | Gravity.LEFT;// 悬浮框将位于屏幕的相对某边
		config = new FloaterConfigLoader();
		menuParams = config.load(activity);
		// The configured slop is in dp and converted to pixels; the window must move farther than
		// this before a touch counts as a drag.
		touchSlop = DrawableUtils.dipToPx(menuParams.getTouchSlop());
		menuView = new FloatMenu(activity);
		menuView.setListener(new FloatMenuListener() {
			@Override
			public void onMenuClose() {
				// Closing from the menu does the same as a second tap: marks the menu closed,
				// dismisses the popup, restores the bubble and stores false under the menu key.
				if(null!=menuPopup){
					menuClosed = true;
					menuPopup.dismiss();
					bubble.showBubbleIcon();
					bubble.resetBubble();
					PrefsStore.putBoolean("menu", false);
				}
			}
		});

		// initViews reads menuParams and menuView, so the lines above must run first.
		initViews();
		registerReceiver();

	}

	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("uc.bubble.update.action");
		// From Android 13 a receiver of non-system broadcasts must say whether other apps may
		// send to it; exported keeps the open receiver of older versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			activity.registerReceiver(numberReceiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			activity.registerReceiver(numberReceiver, filter);
		}
		receiverRegistered = true;

	}

	/**
	 * detach
	 */
	public void detach() {
		// Only unregisters the receiver, and only while it is registered, so a second call (or
		// one after hide) does nothing.
		if (receiverRegistered) {
			activity.unregisterReceiver(numberReceiver);
			receiverRegistered = false;
		}
	}

	/*初始化view内容*/
	private void initViews() {
		ViewGroup.LayoutParams bubbleLayoutParams;
		LinearLayout.LayoutParams params;

		// 先初始化气泡
		bubbleWidth = DrawableUtils.dipToPx(menuParams.getBubbleWidth());
		bubbleHeight = DrawableUtils.dipToPx(menuParams.getBubbleHeight());
		bubbleLayoutParams = new LinearLayout.LayoutParams(bubbleWidth, bubbleHeight);
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		rootLayout = new LinearLayout(activity);
		// The root layout gets a copy of the match-parent width, wrap-content height params.
		rootLayout.setLayoutParams(new LinearLayout.LayoutParams((ViewGroup.MarginLayoutParams) params));

		bubble = new BubbleView(activity, menuParams);
		bubble.setLayoutParams(bubbleLayoutParams);
		bubble.setOnTouchListener(touchListener);
		rootLayout.addView(bubble);


		//其后初始化badge气泡，显示消息数目
		BadgeView badge = new BadgeView(activity, bubble, menuParams.getBubbleParams());
		bubble.setBadge(badge);
		// The count stored under the menu key decides whether the bubble icon shows at start.
		int number = PrefsStore.getInt("menu");
		bubble.setNumber(number);
		if(number>0){
			bubble.showBubbleIcon();
		}

		// 初始化气泡之后，初始化popupwindow
		menuLayout = createMenuLayout();
		menuPopup = new PopupWindow(menuLayout, LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		menuView.prepareMenu();

		menuPopup.setOutsideTouchable(true);
		menuPopup.setTouchable(true);
	}

	/*获得悬浮气泡的坐标范围，并根据给出的百分比，计算悬浮气泡的起始坐标。*/
	public void show(final double x, final double y, boolean visible) {
		// A window already shown is removed first, so a second show re-adds it at the new spot
		// instead of adding it twice.
		if(this.visible){
			windowManager.removeView(rootLayout);
		}
		this.visible = visible;
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		// Positions are stored per activity class and orientation, so landscape and portrait keep
		// separate spots; for any other orientation the keys from the previous call stay in use.
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			xKey = activity.getClass().getName() + "LANDSCAPE_X";
			yKey = activity.getClass().getName() + "LANDSCAPE_Y";
		} else if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			xKey = activity.getClass().getName() + "PORTRAIT_X";
			yKey = activity.getClass().getName() + "PORTRAIT_Y";

		}
		int defaultX = 0;
		int defaultY = 0;
		// An x from 0 to 100 only picks a side: 50 or more means the right edge, below 50 the
		// left; outside that range the configured percent decides, and only over 50 means right.
		if(x>=0&&x<=100){
			defaultX = x>=50?screenWidth:0;
		}else{
			defaultX = menuParams.getDefaultXPercent()>50?screenWidth:0;
		}

		if(y>=0&&y<=100){
			// y is a percentage of screen height, e.g. 25 on a 1920-pixel screen gives 480;
			// outside 0 to 100 the configured percent is used.
			defaultY = (int) (screenHeight*y)/100;
		}else{
			defaultY = (int)(menuParams.getDefaultYPercent()*screenHeight)/100;
		}
		// A saved position wins over both defaults.
		layoutParams.x = SettingsStore.getInt(activity,xKey, defaultX);
		layoutParams.y = SettingsStore.getInt(activity,yKey, defaultY);
		// With visible false the position is still computed but no window is added.
		if(visible){
			windowManager.addView(rootLayout, layoutParams);
		}
	}

	/*隐藏悬浮气泡*/
	public synchronized void hide() {
		// Acts only while the window is shown; the receiver is unregistered too, so count
		// broadcasts stop until attach registers it again.
		if (visible) {
			windowManager.removeView(rootLayout);
			detach();
			menuView.releaseMenu();
			visible = false;
		}
	}

	/*触屏监听器*/
	View.OnTouchListener touchListener = new View.OnTouchListener() {
		// The finger's position within the bubble at the last ACTION_DOWN; every move is measured
		// from it.
		float[] downPosition = new float[] { 0, 0 };

		// Time of the last applied move, used to throttle updates.
		long lastMoveTime = System.currentTimeMillis();


		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int eventaction = event.getAction();

			// Until a drag starts, the reference point is reset to the window's current place on
			// each event, so the slop is measured from where the window stood.
			if (!dragging) {
				downX = layoutParams.x; // 获取按下时的X坐标
				downY = layoutParams.y; // 获取按下时的Y坐标
			}
			float x = event.getX();
			float y = event.getY();
			switch (eventaction) {
			case MotionEvent.ACTION_DOWN: // 按下事件
				downPosition = new float[] { x, y };
				break;
			case MotionEvent.ACTION_MOVE: // 移动事件
				long current = System.currentTimeMillis();
				// Moves within 25 ms of the last applied one are dropped.
				if(current-lastMoveTime>25){
					lastMoveTime = current;
					// Event coordinates are relative to the bubble, which moves with the window,
					// so each step adds the finger's offset from its first touch, e.g. down at 10
					// and now at 16 moves the window 6 pixels right.
					layoutParams.x += (int) (x - downPosition[0]); // 移动
					layoutParams.y += (int) (y - downPosition[1]); // 移动

					// Before a drag, a move past touchSlop in x or y starts one, closes the menu
					// and resets the bubble; smaller moves change layoutParams without moving the
					// shown window.
					if (!dragging) {
						if (Math.abs(layoutParams.x - downX) > touchSlop
								|| Math.abs(layoutParams.y - downY) > touchSlop) {
							dragging = true;
							menuClosed = true;
							menuPopup.dismiss();
							bubble.resetBubble();
							windowManager.updateViewLayout(rootLayout,
									layoutParams); // 更新窗口
							break;
						}
						break;
					}
					// 更新气泡位置
					windowManager.updateViewLayout(rootLayout, layoutParams);
				}
				break;
			case MotionEvent.ACTION_UP: // 抬起事件
				int bubbleX = layoutParams.x;
				if (dragging) {
					// 自动吸附
					if (bubbleX >= screenWidth / 2 - bubbleWidth / 2) {
						layoutParams.x = screenWidth;
						layoutParams.y = layoutParams.y + (int) (y - downPosition[1]);
					} else {
						layoutParams.x = 0;
						layoutParams.y = layoutParams.y + (int) (y - downPosition[1]);
					}
					windowManager.updateViewLayout(rootLayout, layoutParams);
					// The snapped place is saved under the keys chosen in show, so show must have
					// run before a drag ends.
					lastPosition.set(layoutParams.x, layoutParams.y);
					savePosition();

					dragging = false;
				} else {
					// A tap on the right half opens the menu to the bubble's left, on the left
					// half to its right; a tap with the menu open closes it.
					if (bubbleX > screenWidth / 2) { // 右边菜单
						if (menuClosed) {
							menuClosed = false;
							menuLayout
							.setBackgroundDrawable(menuView.getLeftBackground());
							menuLayout
							.setPadding(8, DrawableUtils.dipToPx(2), 16, DrawableUtils.dipToPx(2));
							//now show it auto
							int addition = bubbleWidth;
							List<MenuItemParams> items = menuView.getMenuParams().getItems();
							// With no items the popup is not shown, but the bubble still switches
							// to its opened look.
							if(items.size()>0){
								int extraSpace = DrawableUtils.dipToPx(30);
								addition += (items.size()-1)*extraSpace;
								//now space to adjust
								int otherItemCount = items.size()-1;
								addition += otherItemCount*DrawableUtils.dipToPx(items.get(0).getWidth()+items.get(0).getHeight());
								addition += DrawableUtils.dipToPx(items.get(0).getWidth()+items.get(0).getHeight()+30)+24-bubbleWidth;
								menuPopup.showAsDropDown(bubble, -1*addition, -1*bubbleHeight);
							}
							bubble.hideBubbleIcon();
							bubble.showMenuOpened();

						} else {
							menuClosed = true;
							menuPopup.dismiss();
							bubble.showBubbleIcon();
							bubble.resetBubble();
							PrefsStore.putBoolean("menu", false);
						}
					} else { // 左边菜单
						if (menuClosed) {
							menuClosed = false;
							menuLayout
							.setBackgroundDrawable(menuView.getRightBackground());
							menuLayout
							.setPadding(16, DrawableUtils.dipToPx(2), 8, DrawableUtils.dipToPx(2));
							//now show it auto
							menuPopup.showAsDropDown(bubble, bubbleWidth, -1 * bubbleHeight);
							bubble.hideBubbleIcon();
							bubble.showMenuOpened();
						} else {
							menuClosed = true;
							menuPopup.dismiss();
							bubble.showBubbleIcon();
							bubble.resetBubble();
							PrefsStore.putBoolean("menu", false);
						}
					}
				}
				break;
			}
			// Returning false leaves the events to the bubble's own touch handling as well.
			return false;
		}
	};


	private void savePosition() {
		SettingsStore.putInt(activity, xKey, lastPosition.x);
		SettingsStore.putInt(activity, yKey, lastPosition.y);		
	}

	/*点击气泡时用于显示菜单*/
	private LinearLayout createMenuLayout() {

		LinearLayout layout = new LinearLayout(activity);
		LinearLayout.LayoutParams lLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(lLayoutParams);

		LinearLayout.LayoutParams lFloatMenuLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// The menu view is the popup's only child; menuLayout's background and padding are set on
		// each open to match the side it opens on.
		layout.addView(menuView.getMenuView(), lFloatMenuLayoutParams);

		return layout;
	}
}
