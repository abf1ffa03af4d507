/*
 * Shows a small rounded label, such as an unread count, on the top-right corner of another view.
 * When built with a target, it puts a FrameLayout in the target's place in its parent, holding the
 * target and then the badge, which starts hidden. show gives it a lazily built stroke-and-fill
 * background and top-right layout params, then makes it visible. setNumber sets the text. Colours
 * and text size come from a BubbleParams.
 */
package cn.uc.gamesdk.view.floater;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.uc.gamesdk.model.floater.params.BubbleParams;

import cn.uc.gamesdk.view.DrawableUtils;

public class BadgeView extends TextView {
	public static final String TAG = "UCBubble";

	/* 描边宽度 */
	private static final int STROKE_DP = 1;
	/* 圆角半径 */
	private static final int RADIUS_DP = 3;
	/* 内边距 */
	private static final int PADDING_DP = 3;
	/* 文字位置*/
	private static final int GRAVITY_CENTER = Gravity.CENTER;
	/*气泡位移*/
	private static final int MARGIN_DP = 0;

	private Context context;
	private View target;

	/**
	 * 背景
	 */
	private Drawable background;

	/**
	 * Badge参数
	 */
	private BubbleParams params = null;

	/**
	 * This constructor applies no style and wraps nothing, leaving params null.
	 */
	public BadgeView(Context context) {
		super(context);
	}

	/**
	 * 构造函数
	 */
	public BadgeView(Context context, AttributeSet attrs, int defStyle,
			View target, BubbleParams bubbleParams) {
		super(context, attrs, defStyle);
		this.context = context;
		this.target = target;
		// With null bubbleParams, a default BubbleParams is built from red, yellow and black, 10
		// and an empty string.
		if (bubbleParams == null) {
			params = new BubbleParams(Color.RED, Color.YELLOW, Color.BLACK,
					10, "");
		} else {
			params = bubbleParams;
		}

		applyStyle();
	}

	public BadgeView(Context context, View target, BubbleParams bubbleParams) {
		// Uses the platform text view style as the default style attribute.
		this(context, null, android.R.attr.textViewStyle, target, bubbleParams);
	}

	/**
	 * 应用属性
	 */
	private void applyStyle() {
		setTypeface(Typeface.DEFAULT_BOLD);
		setTextSize(params.getTextSize());
		setTextColor(params.getTextColor());
		setGravity(GRAVITY_CENTER);
		int paddingPixels = DrawableUtils.dipToPx(PADDING_DP);
		setPadding(paddingPixels, 0, paddingPixels, 0);
		// Wrapping happens last, after the text style is set.
		if (this.target != null) {
			wrapTarget(this.target);
		}
	}

	/**
	 * 附着在View对象上,当前为最外层的view
	 */
	private void wrapTarget(View target) {
		// The target's layout params are read before removal so the container takes the same size
		// and place in the parent.
		ViewGroup.LayoutParams layoutParams = target.getLayoutParams();
		ViewParent parent = target.getParent();

		FrameLayout container = new FrameLayout(context);
		// 把target添加到FrameLayout中
		ViewGroup group = (ViewGroup) parent;
		// The target must already sit in a ViewGroup; the container goes in at the target's old
		// index, so sibling order is kept.
		int index = group.indexOfChild(target);

		group.removeView(target);
		group.addView(container, index, layoutParams);
		container.addView(target);
		this.setVisibility(View.GONE);
		// Added after the target, the badge is drawn on top of it.
		container.addView(this);

		group.invalidate();
	}

	/**
	 * 显示气泡
	 */
	public void show() {
		// A background set elsewhere is kept; otherwise the cached one is reused, or built on the
		// first call.
		if (getBackground() == null) {
			if (background == null) {
				background = createBackground();
			}
			setBackgroundDrawable(background);
		}
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		//新加位移量
		int badgeMargin = DrawableUtils.dipToPx(MARGIN_DP);
		// Pins the badge to the container's top-right; with MARGIN_DP at 0 the margins are zero.
		lp.gravity = Gravity.TOP | Gravity.RIGHT;
		lp.setMargins(0, badgeMargin, badgeMargin, 0);
		// These new params replace the ones the badge got from container.addView.
		setLayoutParams(lp);
		setVisibility(View.VISIBLE);
	}

	/**
	 * 隐藏气泡
	 */
	public void hide() {
		setVisibility(View.GONE);
	}

	/**
	 * 创建气泡背景
	 */
	private Drawable createBackground() {

		int strokeWidth = DrawableUtils.dipToPx(STROKE_DP);
		int radius = DrawableUtils.dipToPx(RADIUS_DP);
		GradientDrawable drawable = new GradientDrawable();
		drawable.setStroke(strokeWidth, params.getStrokeColor());
		drawable.setColor(params.getFillColor());
		drawable.setCornerRadius(radius);
		return drawable;
	}

	/**
	 * 设置气泡上面的数字
	 */
	public void setNumber(int number) {
		// Over 99 shows N, 1 to 99 shows the digits, and zero or below only logs and keeps the old
		// text, e.g. 5 then 0 still shows 5.
		if (number > 99) {
			setText("N");
		} else if(number > 0){
			setText("" + number);
		}else{
			Log.d(TAG, "setNumber,number <= 0");
		}
	}

	/**
	 * 获取气泡文本
	 */
	public String getLabel() {
		return getText().toString();
	}
}
