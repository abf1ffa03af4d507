/*
 * Immutable set of badge drawing values, given once through the constructor; there are no setters,
 * so changing any value needs a new instance.
 */
package cn.uc.gamesdk.model.floater.params;

/**
 * Look of the count badge on the floating bubble.
 */
public class BubbleParams {

	/* 填充色 */
	private int fillColor;
	/* 描边色 */
	private int strokeColor;
	/* 文字颜色 */
	private int textColor;
	/* 文字大小(sp) */
	private int textSize;
	/* 气泡的描述文字 */
	private String label;

	/**
	 * Colors are kept as the packed ints passed in, and textSize is in sp; label is stored without
	 * a null check.
	 */
	public BubbleParams(int fillColor, int strokeColor, int textColor, int textSize, String label) {
		this.fillColor = fillColor;
		this.strokeColor = strokeColor;
		this.textColor = textColor;
		this.textSize = textSize;
		this.label = label;
	}

	public int getFillColor() {
		return fillColor;
	}

	public int getStrokeColor() {
		return strokeColor;
	}

	public int getTextColor() {
		return textColor;
	}

	public int getTextSize() {
		return textSize;
	}

	public String getLabel() {
		return label;
	}
}
