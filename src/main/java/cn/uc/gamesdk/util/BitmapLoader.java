/*
 * Decodes images from assets or streams and enlarges them by screen density times a factor. Also
 * builds a bordered square icon, copies asset trees to storage, opens URIs or other apps, reports
 * the external storage path and installs a process-wide crash handler. Asset loading runs as one
 * chain: loadAssetDrawable(Context,String) decodes the raw bitmap, loadUnscaledAssetBitmap unwraps
 * it, loadAssetBitmap scales it through scaleBitmap, and the drawable-returning overloads wrap
 * that result. Stream loading reaches the same scaling step through decodeStreamBitmap. Scaling
 * overloads without a factor argument fall back to DEFAULT_SCALE, while toSquareDrawable scales by
 * density alone.
 */
package cn.uc.gamesdk.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;

import cn.uc.gamesdk.core.AppContext;
import cn.uc.gamesdk.lifecycle.ExitHandler;
import cn.uc.gamesdk.log.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

public class BitmapLoader {

	/**
	 * Log tag shared by every Logger call in this class.
	 */
	private static final String TAG = "CommonUtil";
	
	/** 图片默认放大比例 */
	private static final float DEFAULT_SCALE = 1.1f;	

	/**
	 * 全局异常捕获处理，程序出现运行异常时提示并退出
	 */
	public static void installCrashHandler(final Context ctx) {
		// Replaces the JVM-wide default handler, so it runs for an uncaught exception on any
		// thread that has no handler of its own; ctx is captured here and later used to start the
		// home screen.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				ex.printStackTrace();
		    	try {
		    		StringWriter writer = new StringWriter();
		            PrintWriter printWriter = new PrintWriter(writer);
		            ex.printStackTrace(printWriter);
		            printWriter.close();
		            writer.close();
		            
		    		// The trace is printed, logged through Logger and printed again wrapped in a
		    		// new Exception before any shutdown step runs.
		    		Logger.error(TAG, "handleUncaughtException", new Exception(ex));
		    		
		    		new Exception(ex).printStackTrace();
		    		// Shutdown order: ExitHandler.onExit runs first, then the toast is shown, the
		    		// thread sleeps 3000 ms, the home screen is brought forward, and only then the
		    		// process ends.
		    		ExitHandler.onExit();

		    		AppContext.showToast("很抱歉，程序出现异常，即将退出。");
					Thread.sleep(3000);
		    		Intent intent = new Intent(Intent.ACTION_MAIN);
		    		intent.addCategory(Intent.CATEGORY_HOME);
		    		// FLAG_ACTIVITY_NEW_TASK is needed because ctx may not be an Activity, and
		    		// starting an activity from a non-Activity context requires it.
		    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
		    				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    		ctx.startActivity(intent);
		    		
		    		// 退出程序
		    		System.exit(0);
		    		android.os.Process.killProcess(android.os.Process.myPid());
		    	} catch (Exception e) {
		    		// Any exception in the steps above, including an interrupted sleep, is only
		    		// logged; the handler then returns without ending the process.
		    		Logger.error(TAG, "handleUncaughtException", e);
		    		e.printStackTrace();
		    	}
		    }
		});
	}

	/**
	 * 将指定assets下的src路径下的文件或文件夹下所全部文件拷贝到dst路径下
	 * @param aMgr assets资源管理
	 * @param srcPath asset路径
	 * @param dstBasePath 目标路径
	 * @param operListener 文件拷贝操作监听处理器
	 */
	public static boolean copyAssetsToPath(AssetManager aMgr,
			String srcPath, String dstBasePath, FileCallback<File> operListener) {
		boolean bResult=false;
		boolean isDir = false;
		
		try {
			FileUtil.createDirs(dstBasePath);

			// Lists only the direct children of srcPath; an IOException here or while copying
			// jumps to the catch and makes the result false.
			String[] aFileNames = aMgr.list(srcPath);
			
			for(String aFileName : aFileNames){
				String aFilePath = srcPath + File.separator + aFileName;
				String tmpDstBasePath = dstBasePath + File.separator + aFileName;
				// 名字中不含'.'的视为目录
				isDir = (aFileName.indexOf('.') >= 0 ? false : true);
				// A name without a dot, such as "img", is recursed into as a directory, while
				// "logo.png" is copied as a file; a dotless file name is treated as a directory as
				// well. The recursive call's return value is not used, so a failure deeper down
				// does not turn this call's result false.
				if(isDir){
					copyAssetsToPath(aMgr, aFilePath, tmpDstBasePath, operListener);
				} else {
					// Each file is written to the mirrored destination path, and the listener
					// hears only about files for which writeStream returned a non-null File.
					File copiedFile = FileUtil.writeStream(aMgr.open(aFilePath), tmpDstBasePath, true);
					if(operListener!=null && copiedFile!=null) operListener.onResult(copiedFile);
				}
			}
			bResult = true;
		} catch (IOException e) {
			Logger.warn(TAG, "copyAssetsFile2OtherPath", "file copy error");
			bResult = false;
		}
		
		return bResult;
	}
	
	/**
	 * 打开一个文件或者url
	 * 
	 * @param context
	 *            上下文对象
	 * @param fileOrURL
	 *            文件或者url
	 */
	public static boolean openUrl(Context context, String fileOrURL){
		boolean result = true;

		try{
			// File paths and web addresses both go through Uri.parse, so the chosen viewer depends
			// on the URI scheme; any failure, such as no activity able to handle it, is logged and
			// yields false.
			Uri uri = Uri.parse(fileOrURL);
			Intent intent = new Intent(Intent.ACTION_VIEW,uri);
			context.startActivity(intent);
		}catch(Exception e){
			Logger.error(TAG, "startDownloadApk", "download file error", e.toString());
			result = false;
		}
		return result;
	}

	/**
	 * 启动包，使用时谨慎
	 */
	public static boolean launchApp(Context ctx, String packageName){
		PackageManager packMgr = ctx.getPackageManager();
		PackageInfo pi;
		try {
			// Returns false at once when the package is not installed.
			pi = packMgr.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
		resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Restricting the launcher query to the package returns only its own entry activities; the
		// first match is then started explicitly by component name.
		resolveIntent.setPackage(pi.packageName);
		List<ResolveInfo> apps = packMgr.queryIntentActivities(resolveIntent, 0);
		ResolveInfo ri = apps.isEmpty() ? null : apps.iterator().next();
		if (ri != null) {
			String activityPackageName = ri.activityInfo.packageName;
			String className = ri.activityInfo.name;
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			ComponentName cn = new ComponentName(activityPackageName, className);
			intent.setComponent(cn);
			ctx.startActivity(intent);
		}
		// True is returned whenever the package exists, even if no launcher activity was found and
		// nothing was started.
		return true;
	}
	
	/**
	 * 加载assets文件夹下指定图片，并包装成BitmapDrawable对象
	 * @param ctx 上下文对象
	 * @param name 文件名称
	 * @return 加载失败时返回null
	 */
	public static BitmapDrawable loadAssetDrawable(Context ctx, String name) {
		BitmapDrawable localDrawable = null;
		InputStream is = null;
		try {
			 is = ctx.getAssets().open(name);
			 // Decodes straight from the asset stream; an exception from open or decoding leaves
			 // the result null, and the finally block closes the stream in every case.
			 localDrawable = new BitmapDrawable(is);
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			IoUtils.closeQuietly(is);
		}
		return localDrawable;
	}
	
	/**
	 * 加载assets文件夹下指定图片，并根据当前分辨率放大DEFAULT_SCALE倍，包装成BitmapDrawable对象
	 * @param ctx 上下文对象
	 * @param assetBitmapPath asset中文件路径 
	 * @see loadAssetDrawable(Context ctx, String assetBitmapPath, float scalePercent)
	 */
	public static BitmapDrawable loadScaledAssetDrawable(Context ctx, String assetBitmapPath) {
		// Same path as loadAssetBitmap with DEFAULT_SCALE; when the asset cannot be loaded, the
		// null bitmap is passed on to the BitmapDrawable constructor.
		return new BitmapDrawable(loadAssetBitmap(ctx, assetBitmapPath, BitmapLoader.DEFAULT_SCALE));
	}

	/**
	 * 将Bitmap包装成BitmapDrawable对象
	 */
	public static Drawable toDrawable(Bitmap bitmap){
		return new BitmapDrawable(bitmap);
	}

	/**
	 * 转换图标为正方形
	 */
	public static Drawable toSquareDrawable(Bitmap bitmap){
		// Only density scaling is applied here, without DEFAULT_SCALE; the icon is then centred on
		// a white square 4 px larger than its longer side.
		Bitmap scaledBitmap = scaleBitmapByDensity(bitmap,AppContext.getContext());

		int width = scaledBitmap.getWidth();
		int height = scaledBitmap.getHeight();
		// Example: a 40x30 scaled bitmap gives squareLen 44 and is drawn at ((44-40)/2, (44-30)/2)
		// = (2, 7); for 41x30 the square is 45 and the top margin 7 leaves 8 below, since integer
		// division puts the odd pixel at the bottom or right.
		int squareLen = (width > height) ? width:height;
		squareLen = squareLen + 4;
		
		//创建空白图片
		Bitmap squareBitmap = Bitmap.createBitmap(squareLen, squareLen, Bitmap.Config.RGB_565);
		
		//创建画布
		Canvas canvas = new Canvas(squareBitmap);
		
		//填充画布 白色
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		
		// Stroke width 0 draws a hairline, so the inset computed below is 0 and the border
		// rectangle matches the full square.
		Paint strokepaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokepaint.setStyle(Paint.Style.STROKE);
		strokepaint.setStrokeWidth(0);
		strokepaint.setColor(Color.BLACK); // 边框为黑色
		strokepaint.setPathEffect(null);
		canvas.drawColor(Color.WHITE);
		
		//边框
		Rect r = new Rect(0,0,squareLen, squareLen);
		RectF rf = new RectF(r);
		
		float inset = strokepaint.getStrokeWidth() * 0.5f;
		rf.set(
				r.left + inset,
				r.top + inset,
				r.right - inset,
				r.bottom - inset);
		float radius = 0.5f;
		
		canvas.drawRoundRect(rf, radius, radius, strokepaint);
		
		//将传入的bitmap画到新的画布上
		canvas.drawBitmap(scaledBitmap, (squareLen - width)/2, (squareLen - height)/2, paint);
		canvas.save();
		return new BitmapDrawable(squareBitmap);
	}
	
	/**
	 * 加载assets文件夹下指定图片，并根据当前分辨率放大scalePercent倍，包装成BitmapDrawable对象
	 * @param ctx 上下文对象
	 * @param assetBitmapPath asset中文件路径 
	 * @param scalePercent 缩放比例
	 * @see loadAssetBitmap(Context ctx, String name, float scalePercent)
	 */
	public static BitmapDrawable loadAssetDrawable(Context ctx, String assetBitmapPath, float scalePercent) {
		return new BitmapDrawable(loadAssetBitmap(ctx, assetBitmapPath, scalePercent));
	}

	/**
	 * 根据给定输入流，包装成BitmapDrawable对象
	 * @param ctx ctx 上下文对象 
	 * @param is 输入流
	 */
	public static BitmapDrawable loadDrawableFromStream(Context ctx, InputStream is) {
		return new BitmapDrawable(decodeStreamBitmap(ctx, is, BitmapLoader.DEFAULT_SCALE));
	}
	
	/**
	 * 根据给定输入流，包装成BitmapDrawable对象
	 * @param ctx ctx 上下文对象
	 * @param is 输入流
	 * @param scalePercent 缩放比例
	 */
	public static BitmapDrawable loadDrawableFromStream(Context ctx, InputStream is, float scalePercent) {
		return new BitmapDrawable(decodeStreamBitmap(ctx, is, scalePercent));
	}
	
	/**
	 * 从assets文件夹下读取指定图片，并根据当前分辨率放大scalePercent倍
	 * @param ctx 上下文对象
	 * @param assetBitmapPath asset中文件路径
	 * @param scalePercent 放大倍数
	 * @return 失败时返回null
	 */
	public static Bitmap loadAssetBitmap(Context ctx, String assetBitmapPath, float scalePercent) {
		Bitmap bitmap=null;

		// Decoding goes through loadAssetDrawable(Context,String), so a null name or an unreadable
		// asset gives null here and the method returns before scaling.
		bitmap = loadUnscaledAssetBitmap(ctx, assetBitmapPath);
		if(bitmap==null) return null;

		return scaleBitmap(bitmap, ctx, scalePercent);
	}
	
	/**
	 * 从assets文件夹以默认比例(1.1f)读取指定图片，并根据当前分辨率放大DEFAULT_SCALE倍
	 * @param assetBitmapPath asset中文件路径
	 */
	public static Bitmap loadAssetBitmap(Context ctx, String assetBitmapPath) {
		return loadAssetBitmap(ctx, assetBitmapPath, DEFAULT_SCALE);
	}
	
	/**
	 * 根据给定的输入流，读取Bitmap，并根据当前分辨率放大scalePercent倍
	 * @param ctx 上下文对象
	 * @param is 输入流
	 * @param scalePercent 放大比例
	 * @return 失败时返回null
	 */
	public static Bitmap decodeStreamBitmap(Context ctx, InputStream is, float scalePercent) {
		Bitmap bitmap = null;
		if(is !=null){
			// A null stream or a null decode result leaves the return value null; the stream is
			// not closed here, so the caller keeps ownership of it.
			Drawable drawable = BitmapDrawable.createFromStream(is, null);
			if(drawable!=null){
				// The cast assumes createFromStream produced a bitmap-backed drawable.
				BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;
				Bitmap sourceBitmap = bitmapDrawable.getBitmap();
				bitmap = scaleBitmap(sourceBitmap, ctx, scalePercent);
			}
		}
		return bitmap;
	}

	/**
	 * 根据给定的输入流，读取Bitmap，并根据当前分辨率放DEFAULT_SCALE倍
	 * @see decodeStreamBitmap(Context ctx, InputStream is, float scalePercent)
	 */
	public static Bitmap decodeStreamBitmap(Context ctx, InputStream is) {
		return decodeStreamBitmap(ctx, is, DEFAULT_SCALE);
	}

	private static Bitmap scaleBitmap(Bitmap bitmap, Context ctx, float scalePercent) {
		int bitmapWidth=bitmap.getWidth();
		int bitmapHeight=bitmap.getHeight();
		// Target size is source size times display density times scalePercent, rounded to the
		// nearest pixel by adding 0.5 before the int cast. Example: 100x50 at density 2.0 and
		// factor 1.1 gives 220x110; a 33 px side at density 1.5 gives 54.45 + 0.5, cast to 54.
		final float scale = ctx.getResources().getDisplayMetrics().density;
		int widthScalePixel=(int)(bitmapWidth*scale*scalePercent + 0.5f);
		int heightScalePixel=(int)(bitmapHeight*scale*scalePercent + 0.5f);

		
		// The filter flag true smooths the resampled pixels.
		return Bitmap.createScaledBitmap(bitmap, widthScalePixel, heightScalePixel, true);
	}

	private static Bitmap scaleBitmapByDensity(Bitmap bitmap, Context ctx) {
		int bitmapWidth=bitmap.getWidth();
		int bitmapHeight=bitmap.getHeight();
		final float scale = ctx.getResources().getDisplayMetrics().density;
		// Same rounding as scaleBitmap with the extra factor left out; a 30 px side at density 1.5
		// becomes (int) 45.5 = 45.
		int widthScalePixel=(int)(bitmapWidth*scale + 0.5f);
		int heightScalePixel=(int)(bitmapHeight*scale + 0.5f);


		return Bitmap.createScaledBitmap(bitmap, widthScalePixel, heightScalePixel, true);
	}

	public static Bitmap loadUnscaledAssetBitmap(Context ctx, String name) {
		Bitmap bitmap = null;
		// A null name returns null without touching the assets; otherwise the bitmap comes back at
		// its decoded size, unscaled.
		if (name != null) {
			BitmapDrawable drawable = loadAssetDrawable(ctx, name);
			if(drawable !=null){
				bitmap = drawable.getBitmap();
			}
		}
		return bitmap;
	}

	public static boolean isSdCardWritable() {
		File sdDir = null;
		// External storage counts only when its state is MEDIA_MOUNTED (read-write) and its root
		// directory reports canWrite.
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);   //判断sd卡是否存在
		sdDir = Environment.getExternalStorageDirectory();//获取根目录
		return (sdCardExist && sdDir.canWrite());
	}

	public static String getSdCardPath() {
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);   //判断sd卡是否存在
		sdDir = Environment.getExternalStorageDirectory();//获取根目录
		boolean isWritable = (sdCardExist && sdDir.canWrite());
		// An empty string, not null, signals that external storage is not writable.
		if (isWritable) {
			return sdDir.getAbsolutePath();
		}else{
			return "";
		}
	}
}
