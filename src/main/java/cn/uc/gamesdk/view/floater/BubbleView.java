package cn.uc.gamesdk.view.floater;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import cn.uc.gamesdk.model.floater.params.FloaterParams;
import cn.uc.gamesdk.util.BitmapLoader;

/**
 * The floating bubble: shows the bubble image, or the opened image while the menu is open, and
 * carries the count badge, which is shown only for a count above 0.
 */
public class BubbleView extends ImageView {

	private FloaterParams params;
	/* 普通状态图片 */
	private Drawable normalImage;
	/* 菜单打开时的图片 */
	private Drawable openedImage;
	/* 数字气泡 */
	private BadgeView badge;
	/* 当前消息数 */
	private int number = 0;

	public BubbleView(Context context, FloaterParams params) {
		super(context);
		this.params = params;
		normalImage = BitmapLoader.loadAssetDrawable(context, params.getBubbleImage());
		openedImage = BitmapLoader.loadAssetDrawable(context, params.getBubbleOpenedImage());
		// FIT_XY stretches both images to the view size and ignores their aspect ratio.
		setScaleType(ScaleType.FIT_XY);
		resetBubble();
	}

	public void setBadge(BadgeView badge) {
		this.badge = badge;
		badge.setContentDescription(params.getBubbleParams().getLabel());
	}

	/**
	 * Sets the count. A count of 0 or less hides the badge; a higher count is shown by
	 * showBubbleIcon.
	 */
	public void setNumber(int number) {
		// The count is kept even while no badge is attached.
		this.number = number;
		if (badge != null) {
			badge.setNumber(number);
			// Only hidden here: a positive count stays hidden until showBubbleIcon.
			if (number <= 0) {
				badge.hide();
			}
		}
	}

	public int getNumber() {
		return number;
	}

	/* 有消息时显示数字气泡 */
	public void showBubbleIcon() {
		// A count of 0 or less keeps the badge hidden.
		if (badge != null && number > 0) {
			badge.show();
		}
	}

	public void hideBubbleIcon() {
		if (badge != null) {
			badge.hide();
		}
	}

	/* 恢复普通状态 */
	public void resetBubble() {
		setImageDrawable(normalImage);
	}

	/* 菜单打开状态 */
	public void showMenuOpened() {
		setImageDrawable(openedImage);
	}
}
