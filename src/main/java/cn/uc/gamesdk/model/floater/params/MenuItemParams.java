package cn.uc.gamesdk.model.floater.params;

/**
 * One item of the floating menu: the SDK screen it opens, its title and icon, and its size in dp
 * (an icon of height x height beside a title of width x height).
 */
public class MenuItemParams {

	/* 打开的界面 */
	private String key;
	/* 标题 */
	private String title;
	/* 图标(assets路径) */
	private String icon;
	/* 标题宽度(dp) */
	private int width;
	/* 高度(dp) */
	private int height;

	/**
	 * Sizes are dp values stored exactly as given; nothing checks for zero or negative sizes.
	 */
	public MenuItemParams(String key, String title, String icon, int width, int height) {
		this.key = key;
		this.title = title;
		this.icon = icon;
		this.width = width;
		this.height = height;
	}

	public String getKey() {
		return key;
	}

	public String getTitle() {
		return title;
	}

	public String getIcon() {
		return icon;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
