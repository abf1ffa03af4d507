/*
 * A horizontal tip bar with a game icon, a message in which the part marked by # characters is
 * highlighted, and a close button; its images are read from conf files through DrawableUtils. The
 * constructor builds the views, setMessage sizes the text to the screen width and formats it, and
 * bindTipsInfo attaches the handlers that log stats and drive TipsCtrl's poller. Touching the text
 * swaps the nine-patch background to a selected image and restores it on release or cancel.
 */
package cn.uc.gamesdk.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.uc.gamesdk.config.PageTracker;
import cn.uc.gamesdk.config.TipsCtrl;
import cn.uc.gamesdk.core.AppContext;
import cn.uc.gamesdk.log.Logger;
import cn.uc.gamesdk.model.TipsInfo;
import cn.uc.gamesdk.util.StringUtils;

/**
 * 
 * @Description 提示消息UI
 */
public class TipsView extends LinearLayout {
	private static final String TAG = "TipsView";

	/**
	 * Used inside the touch listener, where 'this' would refer to the listener instead of the
	 * view.
	 */
	private TipsView self;

	private final String normalBackgroundPath = "conf/tipsBackground.9.png";
	private final String selectedBackgroundPath = "conf/tipsBackgroundSelected.9.png";
	private final String iconPath = "conf/tipsGameIcon.png";
	private final String closePath = "conf/tipsClose.png";
	private final String closeActivePath = "conf/tipsCloseActive.png";

	private final int highlightColor = 0xfffd7b35; // 高亮文本的颜色.
	private final int textSizeSp = 15;

	private ImageView iconView;
	private TextView contentText;
	private ImageButton closeButton;

	public TipsView(Context context) {
		super(context);

		LayoutParams layoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		setLayoutParams(layoutParams);
		// getNinePatchDrawable returns null if reading fails, in which case the bar has no
		// background.
		setBackgroundDrawable(DrawableUtils
				.getNinePatchDrawable(normalBackgroundPath));
		setGravity(Gravity.CENTER_VERTICAL);

		self = this;

		initViews(context);
	}

	private void initViews(Context context) {
		iconView = new ImageView(context);

		int width = DrawableUtils.dipToPx(26);
		int height = DrawableUtils.dipToPx(26);
		LayoutParams iconLayoutParams = new LayoutParams(width, height);
		iconLayoutParams.setMargins(DrawableUtils.dipToPx(2),
				DrawableUtils.dipToPx(8), DrawableUtils.dipToPx(2),
				DrawableUtils.dipToPx(8));

		iconView.setLayoutParams(iconLayoutParams);
		Drawable iconDrawable = DrawableUtils.getAssetDrawable(iconPath);
		iconView.setImageDrawable(iconDrawable);
		addView(iconView);

		contentText = new TextView(context);
		// The single-argument setTextSize interprets the value as sp.
		contentText.setTextSize(textSizeSp);
		contentText.setTextColor(Color.WHITE);
		addView(contentText);

		closeButton = new ImageButton(context);
		width = DrawableUtils.dipToPx(26);
		height = DrawableUtils.dipToPx(26);
		LayoutParams closeButtonLayoutParams = new LayoutParams(width, height);
		closeButtonLayoutParams.setMargins(DrawableUtils.dipToPx(2),
				DrawableUtils.dipToPx(8), DrawableUtils.dipToPx(2),
				DrawableUtils.dipToPx(8));

		closeButton.setLayoutParams(closeButtonLayoutParams);
		Drawable normalDrawable = DrawableUtils.getAssetDrawable(closePath);
		Drawable pressedDrawable = DrawableUtils
				.getAssetDrawable(closeActivePath);
		Drawable drawable = DrawableUtils.createSelector(normalDrawable,
				pressedDrawable);

		closeButton.setBackgroundDrawable(drawable);
		addView(closeButton);

	}

	// when orientation change, get the new layout param
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		DisplayMetrics dm = AppContext.context.getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;

		// Leaves 80dp of the screen width for the icon and close button. For example, a 1080px
		// screen at density 3 gives 1080 - 240 = 840px.
		int width = screenWidth - DrawableUtils.dipToPx(80);

		LayoutParams textViewLayoutParams = new LayoutParams(width,
				LayoutParams.MATCH_PARENT);

		contentText.setLayoutParams(textViewLayoutParams);
	}

	// 设置提示文本，两个#之间的文字高亮显示
	public void setMessage(String msg) {

		DisplayMetrics dm = AppContext.context.getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		int width = screenWidth - DrawableUtils.dipToPx(80);
		LayoutParams textViewLayoutParams = new LayoutParams(width,
				LayoutParams.MATCH_PARENT);
		contentText.setLayoutParams(textViewLayoutParams);
		contentText.setGravity(Gravity.CENTER);

		// Truncation happens before the markers are searched for, so a # removed by truncate is
		// never found.
		msg = StringUtils.truncate(msg, 16, "...");
		// Only the first and last # count; any # between them stays in the text.
		int begin = msg.indexOf('#');
		int end = msg.lastIndexOf('#');

		StringBuilder sb = new StringBuilder();
		// Rebuilds the text without the two markers. For example, "ab#cd#ef" gives begin 2 and end
		// 5, and the result is "abcdef".
		if (begin != -1 && end != -1 && begin != end) {
			sb.append(msg.substring(0, begin));
			sb.append(msg.substring(begin + 1, end));
			if (msg.length() > end + 1) {
				sb.append(msg.substring(end + 1));
			}
		}

		if (begin != -1 && end != -1 && begin != end) {
			SpannableString sp = new SpannableString(sb.toString());
			// Removing the first marker shifts the highlighted characters left by one, so they run
			// from begin to end - 2 and the exclusive span end is end - 1. In the example this is
			// [2, 4), which covers "cd".
			sp.setSpan(new ForegroundColorSpan(highlightColor), begin,
					end - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			sp.setSpan(new UnderlineSpan(), begin, end - 1,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			contentText.setText(sp);
		} else {
			// With no pair of markers, including the case of a single # where begin equals end,
			// the truncated message is shown unchanged.
			contentText.setText(msg);
		}

	}

	public void bindTipsInfo(final TipsInfo tipsInfo) {

		OnClickListener textViewClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only tips that have a content URL react to a tap; the others just write a debug
				// log.
				if (StringUtils.isNotEmpty(tipsInfo.getContentUrl())) {
					Logger.stat("tips_link_l{" + tipsInfo.getMsgId()+ "}", "","");

					PageTracker.openPage("tipsPage", tipsInfo.getContentUrl());
					
					// After a link is opened, the tip is taken down and the poller paused until the
					// tips page closes.
					TipsCtrl.stopPoller();
					TipsCtrl.pausePoller();
					
				} else {
					Logger.debug(TAG, "textViewClick",
							"tips contentUrl is empty .........");
				}

			}
		};

		OnClickListener closeButtonClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.stat("tips_close_b{" + tipsInfo.getMsgId()+ "}", "", "");
				
				TipsCtrl.stopPoller();
				
				// Tips whose rate is 1 stay in TipsCtrl after being closed; all others are removed
				// by id.
				if (tipsInfo.getMsgRate() != 1) {
					TipsCtrl.removeTips(tipsInfo.getId());
				}
			}
		};

		OnTouchListener touchListener = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// A fresh drawable is read from file on every touch-down and every release.
					self.setBackgroundDrawable(DrawableUtils
							.getNinePatchDrawable(selectedBackgroundPath));

					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					self.setBackgroundDrawable(DrawableUtils
							.getNinePatchDrawable(normalBackgroundPath));
					break;

				default:
					break;
				}

				// Returning false lets the click listener still receive the events after the
				// background swap. ACTION_CANCEL restores the normal background as ACTION_UP does.
				return false;
			}
		};

		// Only the text gets the touch listener, so the background swaps when the text is touched
		// but not when the icon or close button is touched.
		contentText.setOnTouchListener(touchListener);
		contentText.setOnClickListener(textViewClickListener);
		closeButton.setOnClickListener(closeButtonClickListener);
	}

}
