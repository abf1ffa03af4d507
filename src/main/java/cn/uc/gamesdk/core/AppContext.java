/*
 * Process-wide SDK state held in public static fields: the Android context, init, login and
 * payment flags, game and user identity, and tips, retry and UI settings. Two handlers are created
 * when the class loads. mainHandler runs work on the main thread, and asyncHandler runs work on
 * its own started background thread. saveGlobals and restoreGlobals copy every static non-final
 * field into or out of a Bundle by reflection, keyed by field name. The helpers after them read
 * context for toasts, assets, resources, screen density, package lookups and free storage.
 */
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
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.widget.Toast;

import cn.uc.gamesdk.UCOrientation;
import cn.uc.gamesdk.UCUIStyle;
import cn.uc.gamesdk.config.vo.LoginVo;
import cn.uc.gamesdk.log.Logger;
import cn.uc.gamesdk.info.GameParamInfo;
import cn.uc.gamesdk.info.PaymentInfo;
import cn.uc.gamesdk.pack.LoginCache;
import cn.uc.gamesdk.util.IoUtils;
import cn.uc.gamesdk.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;

public class AppContext {
    /**
     * Log tag for saveGlobals and restoreGlobals. Because it is static final, the reflective copy
     * skips it.
     */
    private static final String GLOBAL_VARS_TAG = "GlobalVars";

    /**
     * Static and non-final like every public field below, so the reflective copy saves and
     * restores it under the key "isDebugMode".
     */
    public static boolean isDebugMode;

    /**
     * Posting here runs code on the main thread. ResultDispatcher delivers most of its listener
     * callbacks through it. Handler is not Serializable, so saveGlobals skips this field.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Only set by the static block below. Work posted to it runs one item at a time, in order, on
     * that block's thread.
     */
    public static Handler asyncHandler = null;
    static {
        // This thread is started when the class loads and nothing here stops it. getLooper waits
        // until the thread's looper exists, so asyncHandler is ready once the block ends.
        HandlerThread hdlThread = new HandlerThread("AsyncHandler");
        hdlThread.start();
        asyncHandler = new Handler(hdlThread.getLooper());
    }

    /** android上下文context引用(可能会使用applicationContext.也可能使用Activity的context) */
    public static Context context = null;

    /** SDK是否实始化完毕 */
    public static boolean isReady = false;

    /** SDK已调用过初始化接口 */
    public static boolean isInitialized = false;

    /** 从外部设置的入参 */
    public static GameParamInfo gameParamInfo = null;

    /** 游戏id */
    public static String gameId = null;

    /** 游戏名称 */
    public static String gameName = "";

    /** 游戏版本号 */
    public static int gameVersionCode = 0;

    /** 游戏版本名称 */
    public static String gameVersionName = "";

    /** 渠道id */
    public static String channelId = "";

    /** 游戏合作商id */
    public static String cpId = "";

    /** 是否支付中 */
    public static boolean isPaying = false;

    /** 当前正在游玩的会话id */
    public static String sessionId = "";

    /** 当前正在游玩的用户id */
    public static String userId = "";

    /** 当前订单信息 */
    public static PaymentInfo paymentInfo = null;

    /** 当前登录认证信息 */
    public static String token = "";

    /** 当前用户昵称信息 */
    public static String nick = "";

    /** 当前登录信息 */
    public static LoginVo loginVo = null;

    /** 当前用户ucid */
    public static int ucid = 0;

    /** 当前登录账号 */
    public static String loginAccount = "";

    /** 是否自动登录 */
    public static boolean autoLogin = false;

    /** 保存的密码 */
    public static String savedPassword = "";

    /** 登录是否进行中 */
    public static boolean loginPending = false;

    /** 是否beta模式 */
    public static boolean betaMode = false;

    /** 接口调用限制周期(秒) */
    public static int apiLimitPeriod = 0;

    /** 接口调用周期内限制次数 */
    public static int apiLimitCount = 0;

    /** 本地配置是否已加载 */
    public static boolean localConfigLoaded = false;

    /** 不上传的统计日志业务 */
    public static String[] statLogFilters = new String[0];

    /** 获取tips信息的间隔(秒) */
    public static int tipsInfoInterval = 300;

    /** 首次显示tips的时间(秒) */
    public static int firstTipsDisplayTime = 30;

    /** tips显示的空白期(秒) */
    public static int tipsShowBlankPeriod = 60;

    // 登录状态
    /** 用户是否登录 */
    public static boolean isLoggedIn = false;

    /** 资源1错误重试 */
    public static int retryCountA = 3;
    /** 资源2错误重试 */
    public static int retryCountB = 3;
    /** 支付错误重试 */
    public static int retryCountC = 3;

    /** 资源缓存大小 */
    public static int maxCacheSize = 5;

    /** 超时时间 */
    public static int timeoutSeconds = 60;

    /** sdk ui 风格 */
    public static UCUIStyle uiStyle = UCUIStyle.STANDARD;

    /** 是否全屏 */
    public static boolean isFullScreen = false;

    /** 是否开启声音 */
    public static boolean isSoundOn = false;

    /** 是否开启震动 */
    public static boolean isVibrateOn = false;

    public static String extraData = "";

    /**
     * HashMap is Serializable, so this map travels through the Bundle whole, using putSerializable
     * and getSerializable.
     */
    public static HashMap<String, Long> timestampMap = new HashMap<String, Long>();
    public static ArrayList<String> pendingList = new ArrayList<String>();

    public static String lastError = "";
    // 当前屏幕模式
    public static UCOrientation orientation = UCOrientation.PORTRAIT;

    /** 嵌套sdk状态 */
    public static HashMap<String, HashMap<String, Integer>> nestedStatusMap = new HashMap<String, HashMap<String, Integer>>();

    /**
     * 保存全局变量
     */
    public static void saveGlobals(Bundle bundle) {
        // A null bundle makes this a no-op.
        if (bundle == null) {
            return;
        }
        try {
            /* 读取静态field列表 */
            Field[] fields = AppContext.class.getDeclaredFields();
            // getDeclaredFields also returns LOG_TAG and GLOBAL_VARS_TAG. The static-and-not-final
            // test below drops them and every constant. Each Bundle key is the field's name, so
            // renaming a field leaves its earlier saved value unread.
            for (Field field : fields) {
                int modifier = field.getModifiers();
                Class<?> type = field.getType();
                String name = field.getName();
                if (Modifier.isStatic(modifier)
                && !Modifier.isFinal(modifier)) {
                    // Each of the eight primitive types has its own typed put, so an int is read
                    // back with getInt under the same key.
                    if (type.isPrimitive()) {
                        // 基本数据类型
                        if (type.equals(int.class)) {
                            bundle.putInt(name, field.getInt(null));
                        } else if (type.equals(boolean.class)) {
                            bundle.putBoolean(name, field.getBoolean(null));
                        } else if (type.equals(byte.class)) {
                            bundle.putByte(name, field.getByte(null));
                        } else if (type.equals(char.class)) {
                            bundle.putChar(name, field.getChar(null));
                        } else if (type.equals(short.class)) {
                            bundle.putShort(name, field.getShort(null));
                        } else if (type.equals(float.class)) {
                            bundle.putFloat(name, field.getFloat(null));
                        } else if (type.equals(double.class)) {
                            bundle.putDouble(name, field.getDouble(null));
                        } else if (type.equals(long.class)) {
                            bundle.putLong(name, field.getLong(null));
                        }
                    } else {
                        // 对象数据类型
                        if (type.equals(String.class)) {
                            // String is checked before Serializable, so strings use putString. A
                            // null String field is stored as null.
                            bundle.putString(name, (String) field.get(null));
                        } else if (Serializable.class.isAssignableFrom(type)) {
                            // Arrays such as statLogFilters, and HashMap and ArrayList fields,
                            // pass this test. A field whose declared type is not Serializable,
                            // such as context or the two Handlers, is neither saved nor restored.
                            // Any exception ends the loop, so fields after the failing one are
                            // left unsaved and only the log records it.
                            bundle.putSerializable(name,
                                    (Serializable) field.get(null));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // SDK内部异常
            Logger.error(GLOBAL_VARS_TAG, "save", "unknown error", "保存全局变量出错！", e);
        }

    }

    /**
     * 还原成全局变量
     */
    public static void restoreGlobals(Bundle bundle) {
        // A null bundle leaves every field at its current value.
        if (bundle == null) {
            return;
        }
        try {
            /* 读取静态field列表 */
            Field[] fields = AppContext.class.getDeclaredFields();
            // A key that is missing from the bundle does not keep the declared default. Primitives
            // become 0 or false, so retryCountA becomes 0 rather than 3 and tipsInfoInterval
            // becomes 0 rather than 300. Strings and Serializable fields become null.
            for (Field field : fields) {
                int modifier = field.getModifiers();
                Class<?> type = field.getType();
                String name = field.getName();
                if (Modifier.isStatic(modifier)
                && !Modifier.isFinal(modifier)) {
                    if (type.isPrimitive()) {
                        // 基本数据类型
                        if (type.equals(int.class)) {
                            field.setInt(null, bundle.getInt(name, 0));
                        } else if (type.equals(boolean.class)) {
                            field.setBoolean(null, bundle.getBoolean(name, false));
                        } else if (type.equals(byte.class)) {
                            field.setByte(null, bundle.getByte(name, (byte) 0));
                        } else if (type.equals(char.class)) {
                            field.setChar(null, bundle.getChar(name, (char) 0));
                        } else if (type.equals(short.class)) {
                            field.setShort(null, bundle.getShort(name, (short) 0));
                        } else if (type.equals(float.class)) {
                            field.setFloat(null, bundle.getFloat(name, 0f));
                        } else if (type.equals(double.class)) {
                            field.setDouble(null, bundle.getDouble(name, 0d));
                        } else if (type.equals(long.class)) {
                            field.setLong(null, bundle.getLong(name, 0));
                        }
                    } else {
                        // 对象数据类型
                        if (type.equals(String.class)) {
                            field.set(null, bundle.getString(name));
                        } else if (Serializable.class.isAssignableFrom(type)) {
                            // If the stored object does not fit the field's type, field.set
                            // throws. The catch then logs it, and the remaining fields keep their
                            // old values.
                            field.set(null, bundle.getSerializable(name));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // SDK内部异常
            Logger.error(GLOBAL_VARS_TAG, "read", "unknown error", "恢复全局变量出错！", e);
        }
    }

    /*
     * Every helper below reads context, so calling one before it is set throws
     * NullPointerException.
     */
    private static final String LOG_TAG = "UCApplication";

    /**
     * Safe to call from any thread because the toast is made on the main thread. context is read
     * when the runnable runs, not when it is posted.
     */
    public static void showToast(final String msg) {
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * 获得assets目录下对应图片对象.
     * 
     * @param imgFileName 文件名
     */
    public static Drawable getAssetDrawable(String imgFileName) {
        // Returns null when opening or decoding the asset throws IOException, after logging it.
        Drawable drawable = null;
        InputStream is = null;
        try {
            is = context.getAssets().open(imgFileName);
            drawable = new BitmapDrawable(is);
            is.close();
        } catch (IOException e) {
            Logger.error(LOG_TAG, "getAssetDrawable", "", e);
        } finally {
            IoUtils.closeQuietly(is);
        }
        return drawable;
    }

    /**
     * The caller owns the returned stream and must close it. IOException goes to the caller.
     */
    public static InputStream openAsset(String file) throws IOException {
        return context.getAssets().open(file);
    }

    /**
     * Returns "" when the asset can't be read. The bytes are decoded with the platform default
     * charset, and the buffer is sized from available().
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
        return context.getAssets();
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel for non-negative input. For
     * example, 3 dp at density 1.5 gives 4.5 + 0.5 = 5.0, which is 5. 10 dp at density 1.5 gives
     * 15.5, which is 15.
     */
    public static int dipToPx(int dp) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float density = dm.density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Calling equals on the constant makes a null cached orientation return false, as "P" does.
     */
    public static boolean isLandscape() {
        return AppConstants.ORIENT_LANDSCAPE_CODE.equals(LoginCache.getOrient());
    }

    /**
     * Null or empty className returns null at once. Otherwise it scans the activities declared by
     * this app's own package for an exact name match. It returns the first match, or null when
     * nothing matches or the package lookup fails.
     */
    public static ActivityInfo findActivityInfo(String className) {
        if (StringUtils.isEmpty(className)) {
            return null;
        }
        ActivityInfo activityInfo = null;
        PackageManager pm = context.getPackageManager();
        ApplicationInfo ai = context.getApplicationInfo();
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

    /**
     * The drawable is looked up by resource name in this app's package. getIdentifier returns 0
     * when there is no such drawable, and the method then returns null.
     */
    public static Drawable getResourceDrawable(String name) {
        ApplicationInfo ai = context.getApplicationInfo();
        Resources resources = context.getResources();

        int resId = resources.getIdentifier(name, "drawable", ai.packageName);

        Drawable drawable = null;
        if (resId == 0) {
            System.out.println("resId ----------------- 00000");
        } else {
            drawable = context.getResources().getDrawable(resId);
        }
        return drawable;
    }

    /**
     * The test is strictly greater than. A need of 10 with exactly 10.0 MB available returns
     * false.
     */
    public static boolean hasFreeSpace(int needSizeInM) {
        boolean result = false;
        double availableMb = getAvailableSpaceMb();
        if (availableMb > needSizeInM) {
            result = true;
        }
        return result;
    }

    /**
     * 获取可用空间
     */
    public static double getAvailableSpaceMb() {
        // Measures the filesystem that holds the app's internal files directory. Multiplying two
        // longs keeps large volumes from overflowing. Dividing by 1024.0 * 1024.0 gives fractional
        // megabytes: 2560 free blocks of 4096 bytes is 10485760 bytes, which is 10.0.
        String filepath = context.getFilesDir().getPath();
        StatFs statFs = new StatFs(filepath);
        long blockSize = statFs.getBlockSize();
        long blocks = statFs.getAvailableBlocks();
        long availableBytes = blocks * blockSize;
        return availableBytes / (1024.0 * 1024.0);
    }
}
