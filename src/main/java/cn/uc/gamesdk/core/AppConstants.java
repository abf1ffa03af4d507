/*
 * Fixed values for the SDK: version and platform strings, orientation state codes, orientation
 * letter codes, key names and device description strings. The device strings are built from
 * android.os.Build once, when the class loads. ORIENT_LANDSCAPE_CODE is the value
 * AppContext.isLandscape compares the cached orientation against, so "L" alone counts as
 * landscape.
 */
package cn.uc.gamesdk.core;

/**
 * SDK常量定义
 */
public final class AppConstants {

    /** SDK版本号 */
    public static final String SDK_VERSION = "2.3.4";

    public static final String PLATFORM = "android";

    /** 横竖屏：正常状态 */
    public static final int STATE_DEFAULT = 0;
    /** 横竖屏：槽道方式 */
    public static final int STATE_ALT = 1;
    /** 横竖屏：第三方支付未完成 */
    public static final int STATE_THIRD = 2;

    /** 横屏 */
    public static final String ORIENT_LANDSCAPE_CODE = "L";

    /** 竖屏 */
    public static final String ORIENT_PORTRAIT_CODE = "P";

    /** 横竖屏(第一次登陆) */
    public static final String ORIENT_KEY = "orient";

    /** 空白页面 */
    public static final String BLANK_PAGE_URL = "about:blank";

    /** 消息提醒演示区 ，即获得消息泡泡的id */
    public static final String NOTIFY_ZONE_KEY = "notifyZone";

    public static final String BUBBLE_UPDATE_ACTION = "uc.bubble.update.action";

    // 设备信息：API Level、厂商、系统版本
    public final static String DEVICE_INFO = "API Level-"+android.os.Build.VERSION.SDK + " - "+android.os.Build.MANUFACTURER +"-"
            + android.os.Build.VERSION.RELEASE;

    // 设备型号
    public final static String DEVICE_MODEL = android.os.Build.MODEL;
}
