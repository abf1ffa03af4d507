/*
 * Draws a button whose background is one of three asset bitmaps, for normal, pressed and disabled,
 * placed inside the view by a chosen alignment, with the button text drawn over it. The
 * constructor loads all three bitmaps and starts on the normal one. updateTouchState and
 * setEnabled swap the current bitmap and invalidate. onDraw reads the current bitmap and the
 * alignment to pick its top-left corner, then lets Button draw the text.
 */
package cn.uc.gamesdk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.Button;

import cn.uc.gamesdk.util.BitmapLoader;

public class BitmapButton extends Button{
	/** 位于底部*/ 
	public final static int ALIGN_BOTTOM = 0;
	/** 位于顶部*/
	public final static int ALIGN_TOP = 1;
	/** 水平居中*/
	public final static int ALIGN_CENTER_HORIZONTAL = 2;
	/** 垂直居中*/
	public final static int ALIGN_CENTER_VERTICAL = 3;
	/** 上下左右都居中*/
	public final static int ALIGN_CENTER = 4;
	/** 水平居中，且位于底部*/
	public final static int ALIGN_BOTTOM_CENTER = 5;

	/** 对齐方式*/
	private int align = ALIGN_CENTER;
	/** 正常背景*/
	private Bitmap normalBitmap;
	/** 按下背景*/
	private Bitmap downBitmap;
	/** 禁用背景*/
	private Bitmap disabledBitmap;

	/** 当前背景*/
	private Bitmap currentBitmap;

	/** 控件是否可用*/
	private boolean enabled;

	/** 默认使用居中对齐*/
	public BitmapButton(Context c, String disabledDrawableName, String normalDrawableName,
			String downDrawableName, boolean auto) {
		super(c);
		normalBitmap = BitmapLoader.loadAssetBitmap(c, normalDrawableName);
		downBitmap = BitmapLoader.loadAssetBitmap(c, downDrawableName);
		disabledBitmap = BitmapLoader.loadAssetBitmap(c, disabledDrawableName);
		// Starts on the normal bitmap; the disabled one only shows after setEnabled(false).
		currentBitmap = normalBitmap;
		//去掉默认的背景
		this.setBackgroundDrawable(null);
		//设置外部长宽为按钮中背景图片的最大长宽
		if(auto&&null!=normalBitmap&&null!=downBitmap){
			// With auto set and both normal and pressed bitmaps loaded, each side takes the larger
			// of the two, e.g. 80x40 and 90x36 give 90x40, so neither state is cut off; the
			// disabled bitmap is not counted.
			setWidth(normalBitmap.getWidth()>downBitmap.getWidth()?normalBitmap.getWidth():downBitmap.getWidth());
			setHeight(normalBitmap.getHeight()>downBitmap.getHeight()?normalBitmap.getHeight():downBitmap.getHeight());
		}

	}

	/**
	 * 设置背景图片的对齐方式
	 * @param align
	 */
	public void setAlign(int align) {
		this.align = align;
	}

	/**
	 * 设置触摸状态
	 * @param isDown
	 */
	public void updateTouchState(boolean isDown) {
		if(isDown) {
			currentBitmap = downBitmap;

		} else {
			currentBitmap = normalBitmap;

		}
		//强制重绘界面
		invalidate(); 
	}

	/**
	 * 设置控件是否可用
	 * @param flag
	 */
	@Override
	public void setEnabled(boolean flag) {
		enabled = flag;
		if(!enabled) {
			currentBitmap = disabledBitmap;

		} else {
			currentBitmap = normalBitmap;

		}
		// The superclass is still told, so Button's own enabled state follows the bitmap.
		super.setEnabled(enabled);
		//强制重绘界面
		invalidate();
	}

	/**
	 * 重写onDraw方法,在此处根据指定的对齐方式绘制背景*/
	@Override
	public void onDraw(Canvas canvas){
		//首先绘制背景，再绘制文本
		if(null!=currentBitmap){
			// These stay 0 for ALIGN_TOP and any unknown align value, which puts the bitmap at the
			// top-left corner.
			int startX = 0;
			int startY = 0;
			//根据对齐方式计算图片位置
			switch(align) {
			case ALIGN_BOTTOM:
				startX = 0;
				// A bitmap taller than the view gives a negative startY, so its top is cut off
				// rather than its bottom.
				startY = getHeight() - currentBitmap.getHeight();
				break;
			case ALIGN_CENTER_VERTICAL:
				startX = 0;
				startY = (getHeight() - currentBitmap.getHeight())>>1;
				break;
			case ALIGN_CENTER_HORIZONTAL:
				startX = (getWidth() - currentBitmap.getWidth())>>1;
				startY = 0;
				break;
			case ALIGN_CENTER:
				// Shifting right by 1 halves the spare space, e.g. view 100 wide and bitmap 60
				// wide give (100-60)>>1 = 20.
				startX = (getWidth() - currentBitmap.getWidth())>>1;
				startY = (getHeight() - currentBitmap.getHeight())>>1;
				break;
			case ALIGN_BOTTOM_CENTER:
				startX = (getWidth() - currentBitmap.getWidth())>>1;
				startY = getHeight() - currentBitmap.getHeight();
				break;
			}
			canvas.drawBitmap(currentBitmap, startX, startY, null);
		}
		// Runs after the bitmap is drawn so the text is painted on top of it.
		super.onDraw(canvas);
	}
}
