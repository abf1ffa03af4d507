package cn.uc.gamesdk.view.drawable;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;

/**
 * Background of a "back" button: a box of width x height pixels whose left side is a point
 * (an arrow towards the left) and whose right corners are rounded, filled with bgColor and
 * outlined with borderColor.
 */
public class RoundedButtonDrawable {

	/* 描边宽度(px) */
	private static final int STROKE_WIDTH = 1;

	private int width;
	private int height;
	private int bgColor;
	private int borderColor;

	public RoundedButtonDrawable(int width, int height, int bgColor, int borderColor) {
		this.width = width;
		this.height = height;
		this.bgColor = bgColor;
		this.borderColor = borderColor;
	}

	/**
	 * Fill layer first, then the outline over it.
	 */
	public Drawable createDrawable() {
		ShapeDrawable fill = createLayer(bgColor, Paint.Style.FILL);
		ShapeDrawable border = createLayer(borderColor, Paint.Style.STROKE);
		border.getPaint().setStrokeWidth(STROKE_WIDTH);
		return new LayerDrawable(new Drawable[] { fill, border });
	}

	private ShapeDrawable createLayer(int color, Paint.Style style) {
		// The path is laid out in width x height units, and PathShape scales it to the drawable's
		// bounds.
		ShapeDrawable layer = new ShapeDrawable(new PathShape(createPath(), width, height));
		layer.getPaint().setColor(color);
		layer.getPaint().setStyle(style);
		layer.getPaint().setAntiAlias(true);
		layer.setIntrinsicWidth(width);
		layer.setIntrinsicHeight(height);
		return layer;
	}

	private Path createPath() {
		// The stroke is drawn on the outline, so the outline is inset by half its width.
		float inset = STROKE_WIDTH / 2f;
		float left = inset;
		float top = inset;
		float right = width - inset;
		float bottom = height - inset;
		// For height 40, the point is 20 px deep and the corner radius is about 6.7. A width below
		// about 2/3 of the height plus 1 makes the top edge run backwards.
		float arrow = height / 2f;
		float radius = height / 6f;

		Path path = new Path();
		// Starts at the left point, goes along the top, round both right corners and back along
		// the bottom.
		path.moveTo(left, height / 2f);
		path.lineTo(left + arrow, top);
		path.lineTo(right - radius, top);
		// -90 to 0 degrees is the top-right quarter, and 0 to 90 is the bottom-right.
		path.arcTo(new RectF(right - 2 * radius, top, right, top + 2 * radius), -90, 90);
		path.lineTo(right, bottom - radius);
		path.arcTo(new RectF(right - 2 * radius, bottom - 2 * radius, right, bottom), 0, 90);
		path.lineTo(left + arrow, bottom);
		path.close();
		return path;
	}
}
