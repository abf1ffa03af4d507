/*
 * A process-wide loading overlay. One LoadingDialog at a time is kept in a static field and shown
 * as a translucent dialog with a rotating icon, a message and an optional cancel button. show()
 * builds the instance on first use, or again after its Activity is finishing, and showInternal
 * then cancels any pending hide and displays the dialog. dismissDelayed and the cancel button hide
 * it 700 ms later through a Timer whose task runs on the Activity's UI thread. dismiss() tears
 * down the dialog and clears the instance, so the next show builds a new one.
 */
package cn.uc.gamesdk.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class LoadingDialog {
	/**
	 * Delay before a requested hide takes effect; a show call within this window cancels the timer
	 * and keeps the dialog up.
	 */
	private static final int CANCEL_DELAY_MS = 700;
	/**
	 * Alpha on a 0–255 scale for the black full-screen mask, so 60 is about 24% opaque.
	 */
	private static final int BACKGROUND_ALPHA = 60;
	private static final int LOADING_TEXT_SIZE_SP = 15;
	/**
	 * Set by show() and cleared by dismiss().
	 */
	private static LoadingDialog instance = null;

	// 不显示取消按钮
	public static final int MASK_TYPE_TRANSPARENT = 1;

	// SDK自带loading可以点击取消
	public static final int MASK_TYPE_CANCELABLE = 2;

	public static final String WINDOW_TYPE_NAME = "window";

	private Activity activity;

	private Dialog dialog = null;
	private RelativeLayout rootLayout = null;
	private TextView loadingText;
	private ImageView loadingIcon;
	private LinearLayout cancelLayout;
	private Timer timer;
	private OnClickListener cancelListener;
	private BitmapDrawable cancelDrawable;
	private BitmapDrawable loadingBgDrawable;

	/**
	 * Counts shows since the last timed hide. Only the first show after a reset re-applies the
	 * mask alpha, and scheduleDismiss resets the count to 0.
	 */
	private int showCount = 0;

	private RotateAnimation rotateAnimation;

	// 对外允许调用的方法，只能单例。

	private LoadingDialog(final Context context) {
		// The context must be an Activity, or this cast throws ClassCastException. This Activity
		// is used for every later UI-thread and isFinishing check.
		activity = (Activity) context;
		rootLayout = new RelativeLayout(context);
		rootLayout.setBackgroundColor(Color.BLACK);
		rootLayout.getBackground().setAlpha(BACKGROUND_ALPHA);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		LinearLayout centerLayout = new LinearLayout(context);
		centerLayout.setBackgroundColor(Color.BLACK);
		centerLayout.setOrientation(LinearLayout.HORIZONTAL);
		rootLayout.addView(centerLayout, layoutParams);
		centerLayout.setBackgroundDrawable(DrawableUtils
				.createRoundRectDrawable(Color.BLACK, Color.BLACK));

		LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		textLayoutParams.gravity = Gravity.CENTER;
		loadingText = new TextView(context);
		loadingText.setGravity(Gravity.CENTER);
		loadingText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				LOADING_TEXT_SIZE_SP);
		loadingText.setText("正在加载...");
		// All spacing comes from the text size in pixels. At 15sp with a scaled density of 2,
		// margin is 30px, which gives margins of 30 and 15 around the text, a 51px icon (30 * 1.7)
		// and a 60px cancel image.
		int margin = (int) loadingText.getTextSize();
		textLayoutParams.setMargins(margin, margin / 2, margin, margin / 2);
		loadingText.setTextColor(Color.WHITE);
		centerLayout.addView(loadingText, textLayoutParams);

		LinearLayout.LayoutParams loadingIconLP = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		loadingIconLP.gravity = Gravity.CENTER;
		loadingIconLP.setMargins(margin / 2, margin / 2, margin / 2, margin / 2);

		loadingIcon = new ImageView(context);

		int loadingIconSize = (int) (margin * 1.7f);
		// createScaledAssetDrawable takes the height before the width; both are equal here.
		loadingBgDrawable = createScaledAssetDrawable(context,
				"ucgamesdk/images/loadrefresh.png", loadingIconSize,
				loadingIconSize);
		loadingIcon.setBackgroundDrawable(loadingBgDrawable);
		centerLayout.addView(loadingIcon, loadingIconLP);

		LinearLayout.LayoutParams cancelLayoutLP = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		cancelLayoutLP.gravity = Gravity.CENTER;
		cancelLayout = new LinearLayout(context);
		centerLayout.addView(cancelLayout, cancelLayoutLP);

		LinearLayout.LayoutParams imgCancelLP = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		imgCancelLP.gravity = Gravity.CENTER;
		imgCancelLP.setMargins(margin, margin / 2, margin, margin / 2);
		ImageView cancelView = new ImageView(context);
		cancelDrawable = createScaledAssetDrawable(context,
				"ucgamesdk/images/loadcancel.png", margin * 2, margin * 2);
		cancelView.setBackgroundDrawable(cancelDrawable);
		cancelLayout.addView(cancelView, imgCancelLP);
		// The whole cancel layout is the tap target. A tap schedules the hide first and then
		// passes the layout to the caller's listener, if one is set.
		cancelLayout.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				scheduleDismiss(context, CANCEL_DELAY_MS);
				if (cancelListener != null) {
					cancelListener.onClick(cancelLayout);
				}
			}
		});

		dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
		// The back key does not close the overlay; it goes away only through a timed hide, the
		// cancel button or dismiss().
		dialog.setCancelable(false);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); // 加上这行，就能完全透明
		dialog.setContentView(rootLayout);
		// A timer must exist before showInternal or scheduleDismiss calls cancel on it.
		timer = new Timer();
		// Creates the animation object that showInternal restarts each time the dialog is shown
		// again.
		startRotation();
	}

	/**
	 * A later call with another context still reuses the first instance and its Activity until
	 * dismiss is called, or until that Activity is finishing: then it is released and a new one is
	 * built for the context passed in.
	 */
	public synchronized static void show(Context context, String msg,
			OnClickListener cancelBtnListener, int loadMaskType) {
		// An instance whose Activity is finishing cannot show its window, so it is released and
		// rebuilt with the new context.
		if (instance != null && instance.activity.isFinishing()) {
			dismiss();
		}
		if (instance == null) {
			instance = new LoadingDialog(context);
		}
		instance.showInternal(context, msg, cancelBtnListener, loadMaskType);
	}

	public static void dismissDelayed(Context context) {
		if (instance != null) {
			instance.scheduleDismiss(context, CANCEL_DELAY_MS);
		}
	}

	public static void dismiss() {
		if (instance != null) {
			instance.releaseDialog();
			instance = null;
		}
	}

	private void setCancelVisible(int loadMaskType) {
		if (loadMaskType == MASK_TYPE_CANCELABLE) {
			cancelLayout.setVisibility(View.VISIBLE);
		} else {
			cancelLayout.setVisibility(View.GONE);
		}
	}

	private synchronized void showInternal(final Context context, String msg,
			OnClickListener cancelBtnListener, int loadMaskType) {
		// Drops any pending timed hide, so a show call within 700 ms of dismissDelayed keeps the
		// dialog open.
		timer.cancel();

		
		try {
			// The cancel visibility and the message are updated even when the dialog is already
			// showing, so repeat calls only change these.
			if (dialog != null && !activity.isFinishing()) {
				if (!dialog.isShowing()) {
					dialog.show();
					loadingIcon.startAnimation(rotateAnimation);
					if (++showCount == 1) {
						rootLayout.getBackground().setAlpha(BACKGROUND_ALPHA);
					}
				}
				setCancelVisible(loadMaskType);
				loadingText.setText(msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Each show call replaces the listener the cancel tap will use, including replacing it
		// with null.
		cancelListener = cancelBtnListener;
	}

	private void startRotation() {
		rotateAnimation = new RotateAnimation(0f, 360f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotateAnimation.setDuration(800);
		rotateAnimation.setInterpolator(new LinearInterpolator());
		rotateAnimation.setRepeatCount(Animation.INFINITE);
		loadingIcon.startAnimation(rotateAnimation);
	}

	private synchronized void scheduleDismiss(final Context context, int delay) {
		// A cancelled Timer accepts no new tasks, so a fresh one is created. Cancelling the old
		// one also drops any earlier pending hide, so only the latest delay counts.
		timer.cancel();
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The TimerTask runs on the timer's background thread, so the dismiss is posted to
				// the Activity's UI thread, where dialog calls must run.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							if (dialog != null && !activity.isFinishing()) {
								// Reset so that the next show re-applies the mask alpha.
								showCount = 0;
								dialog.dismiss();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		}, delay);
	}

	private void releaseDialog() {
		if (dialog != null) {
			// Dismisses only while the Activity is alive; the dialog is then cancelled and nulled
			// so this instance cannot show it again.
			if (activity != null && !activity.isFinishing()) {
				dialog.dismiss();
			}
			dialog.cancel();
			dialog = null;
		}
		if (timer != null) {
			// Stops any pending hide. releaseDialog is called only from dismiss(), which also
			// clears the static instance.
			timer.purge();
			timer.cancel();
		}
	}

	/**
	 * Prints the stack trace and returns null when the asset cannot be opened or decoded.
	 */
	private static BitmapDrawable loadAssetBitmap(Context context, String name) {
		BitmapDrawable drawable = null;
		try {
			InputStream is = context.getAssets().open(name);
			drawable = new BitmapDrawable(is);
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return drawable;
	}

	/*
	 * 读取assets下的bitmap，并缩放到给定的像素大小
	 */
	private static BitmapDrawable createScaledAssetDrawable(Context context,
			String assetBitmapPath, int heightPixel, int widthPixel) {

		// A null result is passed on, so the ImageView then gets a null background.
		BitmapDrawable d = loadAssetBitmap(context, assetBitmapPath);
		if (d == null)
			return null;
		Bitmap bitmap = d.getBitmap();

		Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, widthPixel,
				heightPixel, true);
		return new BitmapDrawable(scaledBitmap);

	}
}
