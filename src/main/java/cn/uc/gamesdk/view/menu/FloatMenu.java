package cn.uc.gamesdk.view.menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.uc.gamesdk.config.update.FloaterConfigLoader;
import cn.uc.gamesdk.model.floater.params.FloaterParams;
import cn.uc.gamesdk.model.floater.params.MenuItemParams;
import cn.uc.gamesdk.util.BitmapLoader;
import cn.uc.gamesdk.view.DrawableUtils;
import cn.uc.gamesdk.view.ViewManager;

/**
 * The floater's menu: a row of items from the floater config. Each item is an icon of
 * height x height dp beside a title of width x height dp, with 15dp on each side; a tap closes
 * the menu and opens the item's SDK screen. The left background is for a menu shown to the
 * left of the bubble, the right one for a menu to its right.
 */
public class FloatMenu {

	/* 菜单项两侧的间距(dp) */
	private static final int ITEM_MARGIN_DP = 15;

	private Context context;
	private FloaterParams menuParams;
	private LinearLayout menuView;
	private Drawable leftBackground;
	private Drawable rightBackground;
	private FloatMenuListener listener;

	public FloatMenu(Context context) {
		this.context = context;
		// Config is loaded once per FloatMenu. Later changes need a new instance.
		menuParams = new FloaterConfigLoader().load(context);
		menuView = new LinearLayout(context);
		menuView.setOrientation(LinearLayout.HORIZONTAL);
		menuView.setGravity(Gravity.CENTER_VERTICAL);
		// Both backgrounds are only loaded here. Whoever places the menu picks one by side.
		leftBackground = BitmapLoader.loadAssetDrawable(context, menuParams.getMenuLeftBackground());
		rightBackground = BitmapLoader.loadAssetDrawable(context, menuParams.getMenuRightBackground());
	}

	public void setListener(FloatMenuListener listener) {
		this.listener = listener;
	}

	public FloaterParams getMenuParams() {
		return menuParams;
	}

	public View getMenuView() {
		return menuView;
	}

	public Drawable getLeftBackground() {
		return leftBackground;
	}

	public Drawable getRightBackground() {
		return rightBackground;
	}

	/**
	 * Builds the item views (again, if they were released).
	 */
	public void prepareMenu() {
		// Cleared first, so repeated calls never duplicate items.
		menuView.removeAllViews();
		// 15 dp on each side, so neighbouring items are 30 dp apart.
		int margin = DrawableUtils.dipToPx(ITEM_MARGIN_DP);
		for (MenuItemParams item : menuParams.getItems()) {
			// Covers the square icon plus the title. Width 60 and height 30 give a cell of 90 by
			// 30 dp.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					DrawableUtils.dipToPx(item.getWidth() + item.getHeight()),
					DrawableUtils.dipToPx(item.getHeight()));
			lp.setMargins(margin, 0, margin, 0);
			menuView.addView(createItemView(item), lp);
		}
	}

	/**
	 * Drops the item views.
	 */
	public void releaseMenu() {
		menuView.removeAllViews();
	}

	private View createItemView(final MenuItemParams item) {
		LinearLayout cell = new LinearLayout(context);
		cell.setOrientation(LinearLayout.HORIZONTAL);
		cell.setGravity(Gravity.CENTER_VERTICAL);

		int height = DrawableUtils.dipToPx(item.getHeight());
		ImageView icon = new ImageView(context);
		icon.setImageDrawable(BitmapLoader.loadAssetDrawable(context, item.getIcon()));
		cell.addView(icon, new LinearLayout.LayoutParams(height, height));

		TextView title = new TextView(context);
		title.setText(item.getTitle());
		title.setTextColor(Color.WHITE);
		title.setGravity(Gravity.CENTER);
		cell.addView(title, new LinearLayout.LayoutParams(DrawableUtils.dipToPx(item.getWidth()), height));

		cell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					// The menu closes before the screen opens. With no listener, the screen still
					// opens and the menu stays.
					listener.onMenuClose();
				}
				// The item key is used as both the entry and the business.
				ViewManager.showView(item.getKey());
			}
		});
		return cell;
	}
}
