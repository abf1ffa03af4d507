package cn.uc.gamesdk.core;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.widget.Toast;

import cn.uc.gamesdk.log.Logger;
import cn.uc.gamesdk.pack.LoginCache;
import cn.uc.gamesdk.util.IoUtils;
import cn.uc.gamesdk.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Every helper reads AppContext.context, so calling one before it is set throws
 * NullPointerException.
 */
public class AppContext2 {

    private static final String LOG_TAG = "UCApplication";

    /**
     * Posting to the main handler lets this be called from any thread, because a Toast has to be
     * shown on a looper thread.
     */
    public static void showToast(final String msg) {
        AppContext.mainHandler.post(new Runnable() {

            @Override
            public void run() {
                Toast t = Toast.makeText(AppContext.context, msg, Toast.LENGTH_LONG);
                t.show();
            }
        });
    }

    /**
     * 获得assets目录下对应图片对象.
     * 
     * @param imgFileName 文件名
     */
    public static Drawable getAssetDrawable(String imgFileName) {
        Drawable bf = null;
        InputStream is = null;
        // Only IOException is caught. If the asset cannot be opened, this returns null.
        try {
            is = AppContext.context.getAssets().open(imgFileName);
            bf = new BitmapDrawable(is);
            is.close();
        } catch (IOException e) {
            Logger.error(LOG_TAG, "getAssetDrawable", "", e);
        } finally {
            IoUtils.closeQuietly(is);
        }
        return bf;
    }

    public static InputStream openAsset(String file) throws IOException {
        return AppContext.context.getAssets().open(file);
    }

    /**
     * Bytes are decoded with the platform default charset. Returns an empty string if the asset
     * cannot be read.
     */
    public static String readAssetText(String file) {
        String result = "";
        InputStream is = null;
        try {
            is = openAsset(file);
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            result = new String(buffer);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(is);
        }
        return result;
    }

    public static AssetManager getAssetManager() {
        return AppContext.context.getAssets();
    }

    public static Context getContext() {
        return AppContext.context;
    }

    /**
     * Adding 0.5 rounds positive results half up. At density 1.5, 3dp gives (int)(4.5+0.5) = 5,
     * and 10dp gives 15.
     */
    public static int dipToPx(int dp) {
        DisplayMetrics dm = AppContext.context.getResources().getDisplayMetrics();
        float d = dm.density;
        int v = (int) (dp * d + 0.5f);
        return v;
    }

    /**
     * True only when the cached orientation equals "L". A null or any other value counts as
     * portrait.
     */
    public static boolean isLandscape() {
        return AppConstants.ORIENT_LANDSCAPE_CODE.equals(LoginCache.getOrient());
    }

    /**
     * Matches the fully qualified activity name. Returns null for an empty name, when no activity
     * matches, or when the package lookup fails.
     */
    public static ActivityInfo findActivityInfo(String className) {
        if (StringUtils.isEmpty(className)) {
            return null;
        }
        ActivityInfo activityInfo = null;
        PackageManager pm = AppContext.context.getPackageManager();
        ApplicationInfo ai = AppContext.context.getApplicationInfo();
        String packageName = ai.packageName;
        try {
            // 获取相应的activity
            PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            ActivityInfo[] info = packageInfo.activities;
            for (int i = 0, length = info.length; i < length; i++) {
                activityInfo = info[i];
                System.out.println("Activity name = " + activityInfo.name + ", screenOrientation = "
                        + activityInfo.screenOrientation);
                if (className.equals(activityInfo.name)) {
                    return activityInfo;
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static Drawable getResourceDrawable(String name) {
        Context context = AppContext.context;
        ApplicationInfo ai = context.getApplicationInfo();
        Resources resources = context.getResources();

        int resId = resources.getIdentifier(name, "drawable", ai.packageName);

        Drawable drawable = null;
        // getIdentifier returns 0 when no such drawable exists, and this method then returns null.
        if (resId == 0) {
            System.out.println("resId ----------------- 00000");
        } else {
            drawable = context.getResources().getDrawable(resId);
        }
        return drawable;
    }

    public static boolean hasFreeSpace(int needSizeInM) {
        boolean result = false;
        double userSpace = getAvailableSpaceMb();
        // The comparison is strictly greater, so with exactly 100.0 MB free, a request for 100
        // returns false.
        if (userSpace > needSizeInM) {
            result = true;
        }
        return result;
    }

    /**
     * 获取可用空间
     */
    public static double getAvailableSpaceMb() {
        // This measures the partition holding the app's internal files directory.
        String filepath = AppContext.context.getFilesDir().getPath();
        StatFs statFs = new StatFs(filepath);
        long blockSize = statFs.getBlockSize();
        long blocks = statFs.getAvailableBlocks();
        // The product is computed in long. For example, 4096-byte blocks × 262144 blocks =
        // 1073741824 bytes, which gives 1024.0 MB.
        long t1 = blocks * blockSize;
        return t1 / (1024.0 * 1024.0);
    }
}
