package cn.uc.gamesdk.model.floater.params;

import java.util.List;

/**
 * Settings of the floating bubble and its menu, read from the floater config file. Sizes are in
 * dp; the default place is in percent of the screen (x: 50 or more is the right edge).
 */
public class FloaterParams {

	/* 判定为拖动的最小位移(dp) */
	private int touchSlop;
	/* 气泡宽度(dp) */
	private int bubbleWidth;
	/* 气泡高度(dp) */
	private int bubbleHeight;
	/* 默认位置 */
	private double defaultXPercent;
	private double defaultYPercent;
	/* 气泡图片 */
	private String bubbleImage;
	/* 菜单打开时的气泡图片 */
	private String bubbleOpenedImage;
	/* 数字气泡 */
	private BubbleParams bubbleParams;
	/* 菜单背景: 菜单在气泡左边 / 右边 */
	private String menuLeftBackground;
	private String menuRightBackground;
	/* 菜单项 */
	private List<MenuItemParams> items;

	/**
	 * There are no setters. The items list is stored by reference, so changes by the caller show
	 * through getItems.
	 */
	public FloaterParams(int touchSlop, int bubbleWidth, int bubbleHeight,
			double defaultXPercent, double defaultYPercent, String bubbleImage,
			String bubbleOpenedImage, BubbleParams bubbleParams, String menuLeftBackground,
			String menuRightBackground, List<MenuItemParams> items) {
		// In dp. Convert with the display density before comparing with touch positions in pixels.
		this.touchSlop = touchSlop;
		this.bubbleWidth = bubbleWidth;
		this.bubbleHeight = bubbleHeight;
		// Percent of the screen. For example, 75 puts the bubble on the right edge and 25 on the
		// left; exactly 50 already counts as right.
		this.defaultXPercent = defaultXPercent;
		// The vertical place, also in percent of the screen.
		this.defaultYPercent = defaultYPercent;
		this.bubbleImage = bubbleImage;
		this.bubbleOpenedImage = bubbleOpenedImage;
		this.bubbleParams = bubbleParams;
		// The left background is used when the menu opens on the bubble's left; the right
		// background at the next line is used when it opens on the right.
		this.menuLeftBackground = menuLeftBackground;
		this.menuRightBackground = menuRightBackground;
		this.items = items;
	}

	public int getTouchSlop() {
		return touchSlop;
	}

	public int getBubbleWidth() {
		return bubbleWidth;
	}

	public int getBubbleHeight() {
		return bubbleHeight;
	}

	public double getDefaultXPercent() {
		return defaultXPercent;
	}

	public double getDefaultYPercent() {
		return defaultYPercent;
	}

	public String getBubbleImage() {
		return bubbleImage;
	}

	public String getBubbleOpenedImage() {
		return bubbleOpenedImage;
	}

	public BubbleParams getBubbleParams() {
		return bubbleParams;
	}

	public String getMenuLeftBackground() {
		return menuLeftBackground;
	}

	public String getMenuRightBackground() {
		return menuRightBackground;
	}

	public List<MenuItemParams> getItems() {
		return items;
	}
}
