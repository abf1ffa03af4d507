package cn.uc.gamesdk.view.menu;

/**
 * Told when the floating menu is to close (an item was chosen).
 */
public interface FloatMenuListener {
	void onMenuClose();
}
