/*
 * Static helpers that build Drawables in code: state lists for checkboxes and buttons, rounded
 * rectangles, copies rotated by 180 degrees, and images read through UIRexConfCtrl with optional
 * nine-patch support. The dp helpers read display metrics through AppContext, so AppContext must
 * already hold a context when they run. The file-reading helpers close their stream in a finally
 * block and return null when an IOException occurs.
 */
package cn.uc.gamesdk.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.DisplayMetrics;

import cn.uc.gamesdk.resource.update.UIRexConfCtrl;
import cn.uc.gamesdk.core.AppContext;
import cn.uc.gamesdk.log.Logger;
import cn.uc.gamesdk.util.BitmapLoader;
import cn.uc.gamesdk.util.IoUtils;
import cn.uc.gamesdk.view.drawable.RoundedButtonDrawable;

import java.io.IOException;
import java.io.InputStream;

public class DrawableUtils {
	/**
	 * Draws the drawable at its intrinsic size into a new bitmap, so both intrinsic sizes must be
	 * positive: Bitmap.createBitmap throws for zero or negative sizes, and a plain color drawable
	 * reports -1. Opaque drawables get the 2-byte RGB_565 format and all others ARGB_8888 so that
	 * alpha is kept.
	 */
	public static Bitmap toBitmap(Drawable drawable) {  
		  
        int width = drawable.getIntrinsicWidth();  
        int height = drawable.getIntrinsicHeight();  
  
        Bitmap bitmap = Bitmap.createBitmap(width, height,  
                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888  
                        : Bitmap.Config.RGB_565);  
        Canvas canvas = new Canvas(bitmap);  
        drawable.setBounds(0, 0, width, height);  
        drawable.draw(canvas);  
        return bitmap;  
	}
	
	
	
	/**
	 * The unchecked state is a 20dp white square with a 1px gray border, and the checked state
	 * draws the tick image over that same square.
	 */
	public static StateListDrawable createCheckBoxDrawable() {
		
		GradientDrawable uncheckedBox = new GradientDrawable();
		uncheckedBox.setStroke(1, Color.GRAY);
		uncheckedBox.setColor(Color.WHITE);
		uncheckedBox.setCornerRadius(0.5f);
		uncheckedBox.setSize(dipToPx(20), dipToPx(20));
		uncheckedBox.setBounds(0,0,0,0);
		
		Bitmap agreeTick = BitmapLoader.loadAssetBitmap(AppContext.getContext(),
		    		"ucgamesdk/images/uc_agreetick.png");

		// LayerDrawable paints its layers in array order, so the tick is drawn on top of the box.
		LayerDrawable checkedBox = new LayerDrawable(new Drawable[]{uncheckedBox, BitmapLoader.toDrawable(agreeTick)});

		
		StateListDrawable slCheckBoxDrawable = new StateListDrawable();
		// StateListDrawable uses the first entry whose state set matches, so a checked box matches
		// this entry before the unchecked one.
		slCheckBoxDrawable.addState(new int[]{android.R.attr.state_checked},
				checkedBox);
		slCheckBoxDrawable.addState(new int[]{-android.R.attr.state_checked},
				uncheckedBox);
		return slCheckBoxDrawable;
	}

	/**
	 * Rounds to the nearest pixel. For example, 26dp at density 1.5 gives 26 * 1.5 + 0.5 = 39.5,
	 * which the cast truncates to 39.
	 */
	public static int dipToPx(int dip) {
		DisplayMetrics metrics = AppContext.getContext().getResources().getDisplayMetrics();
		float scale = metrics.density;
		return (int) (dip * scale + 0.5f);
	}

	public static Drawable createPressedSelector(int colorEnabled, int colorPressed, int borderColor) {
		Drawable sdEnabled = createRoundRectDrawable(colorEnabled, borderColor);
		Drawable sdPressed = createRoundRectDrawable(colorPressed,borderColor);
		StateListDrawable stld = new StateListDrawable(); 
		// Entries are tried in order: a disabled view gets the shape filled with colorEnabled, and
		// an enabled view that is pressed gets the colorPressed shape.
		stld.addState(new int[]{-android.R.attr.state_enabled}, sdEnabled); 
		stld.addState(new int[]{android.R.attr.state_pressed}, sdPressed);
		
		return stld;
	}
	
	public static Drawable createStateDrawable(Drawable enabled, Drawable pressed) {
		
		StateListDrawable stld = new StateListDrawable(); 
		stld.addState(new int[]{-android.R.attr.state_enabled}, enabled); 
		stld.addState(new int[]{android.R.attr.state_pressed}, pressed);
		
		return stld;	
	}
	
	public static Drawable createRoundRectDrawable(int color, int borderColor) {

		// Giving the gradient two equal colors produces a flat fill, with an 8px corner radius and
		// a 1px border.
		GradientDrawable gDrawable = new GradientDrawable(
				GradientDrawable.Orientation.BOTTOM_TOP, new int[] { color, color });

		gDrawable.setCornerRadius(8);
		gDrawable.setStroke(1, borderColor);

		return gDrawable;

	}

	public static Drawable createBackButtonDrawable(int width, int height, int bgColor, int borderColor) {
		return new RoundedButtonDrawable(
				width, height, bgColor, borderColor).createDrawable();
	}

	/**
	 * The width is 1.5 times the height, so a height of 40 gives a width of 60. Below API 17 a
	 * pressed variant is wrapped in a state list; from API 17 on, only the enabled drawable is
	 * returned and it has no pressed state.
	 */
	public static Drawable createButtonDrawable(int colorEnabled, int colorPressed, int borderColor, int height) {
        Drawable sdEnabled = createBackButtonDrawable((int)(height*1.5), height, colorEnabled, borderColor);
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Drawable sdPressed = createBackButtonDrawable((int)(height*1.5), height, colorPressed, borderColor);
           
            StateListDrawable stld = new StateListDrawable(); 
            stld.addState(new int[]{-android.R.attr.state_enabled}, sdEnabled);
            stld.addState(new int[]{android.R.attr.state_pressed}, sdPressed);
            return stld;
        } else {
            return sdEnabled;
        }
    }
	
	
	
	public static Drawable getAssetDrawable(String fileName) {

		Drawable drawable = null;
		Context context = AppContext.context;
		InputStream inputStream = null;
		try {
			// The file is opened through UIRexConfCtrl; if that throws an IOException the error is
			// logged and null is returned.
			inputStream = UIRexConfCtrl.openFileInCurrentRexProj(fileName);
			drawable = new BitmapDrawable(context.getResources(),
					inputStream);
		} catch (IOException e) {
			Logger.error("getDrawableByFileName",
					"getAssetDrawable", e.getMessage());
		} finally {
			IoUtils.closeQuietly(inputStream);
		}

		return drawable;
	}

	public static Drawable createSelector(Drawable normalDrawable,
			Drawable pressedDrawable) {


		StateListDrawable drawable = new StateListDrawable(); 
		// Focused and pressed both use pressedDrawable. The enabled entry comes last, so it
		// applies only when neither of the first two matches.
		drawable.addState(new int[]{android.R.attr.state_focused},pressedDrawable);
		drawable.addState(new int[]{android.R.attr.state_pressed},pressedDrawable);
		drawable.addState(new int[]{android.R.attr.state_enabled},normalDrawable); 
	    
		return drawable;
	}

	public static Drawable createRotatedStreamDrawable(InputStream inputStream) {
		// / 以下是倒置代码
		Matrix matrix = new Matrix(); 
		matrix.setRotate(180.0f); // 旋转 java 这边是角度
		// The caller keeps ownership of the stream, which is read here but not closed.
		Bitmap bmp = BitmapFactory.decodeStream(inputStream); 
		// 获得图片资源对象 
		Bitmap rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
				bmp.getHeight(), matrix, true); 
		return new BitmapDrawable(rotatedBitmap);
		
	}
	
	public static Drawable createRotatedDrawable(Drawable d) {
		// / 以下是倒置代码
		Matrix matrix = new Matrix();
		matrix.setRotate(180.0f); // 旋转 java 这边是角度
		// Goes through toBitmap, so d must report a positive intrinsic width and height.
		Bitmap bmp = toBitmap(d);
		// 获得图片资源对象
		Bitmap rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
		                            bmp.getHeight(), matrix, true);
		return new BitmapDrawable(rotatedBitmap);
		
	}

	
	public static Drawable getNinePatchDrawable(String fileName) {
		Drawable drawable = null;
		
		InputStream inputStream = null;
		
		try {
			inputStream = UIRexConfCtrl.openFileInCurrentRexProj(fileName);
			
			Rect padding = new Rect(); 

			// Decoding into padding captures the padding stored in the image's nine-patch chunk,
			// if it has one.
			Bitmap bitmap = BitmapFactory.decodeStream(inputStream, padding, null);
			// A null chunk means the file has no nine-patch data, so it is drawn as a plain bitmap
			// that scales as a whole.
			byte[] ninePatchChunk = bitmap.getNinePatchChunk(); 
			if (ninePatchChunk == null)
				{
				drawable =new BitmapDrawable( bitmap); 
				}
			else
				{
				drawable = new NinePatchDrawable(AppContext.context.getResources(), bitmap, ninePatchChunk, padding, null); 
				}
			
		} catch (IOException e) {
			// On an IOException the stack trace is printed and null is returned, unlike
			// getAssetDrawable, which uses Logger.
			e.printStackTrace();
		} finally {
			IoUtils.closeQuietly(inputStream);
		}
		
		return drawable;
	}
	
	/**
	 * Uses densityDpi / 160 and keeps the fraction. For example, 9dp at 240 dpi gives 13.5, while
	 * dipToPx(9) at the same density gives 14.
	 */
	public static float dpToPxFloat(float dp) {

		Resources resources = AppContext.context.getResources();
		DisplayMetrics dm = resources.getDisplayMetrics();
		return dp * (dm.densityDpi / 160f);

	}

}
