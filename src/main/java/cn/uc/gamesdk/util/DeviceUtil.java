/*
 * Reads device ids, the MAC address and screen size through Android system services. The string
 * getters turn both a null result and any RuntimeException, such as a SecurityException for a
 * missing permission, into "".
 */
package cn.uc.gamesdk.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

/**
 * 设备信息; 读不到 (无权限或无此硬件) 时返回空串.
 */
public class DeviceUtil {

    public static String getImei(Context ctx) {
        try {
            // A null TelephonyManager also ends here: the NullPointerException is a
            // RuntimeException and gives "".
            return nonNull(telephony(ctx).getDeviceId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    public static String getImsi(Context ctx) {
        try {
            return nonNull(telephony(ctx).getSubscriberId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** 手机号. */
    public static String getMobileInfo(Context ctx) {
        try {
            return nonNull(telephony(ctx).getLine1Number());
        } catch (RuntimeException e) {
            return "";
        }
    }

    public static int getScreenWidth(Context ctx) {
        // Pixels taken from the resources' display metrics, not dp; no permission is involved, so
        // these two getters have no try.
        return ctx.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context ctx) {
        return ctx.getResources().getDisplayMetrics().heightPixels;
    }

    public static String getMacAddress(Context ctx) {
        try {
            // The WifiManager is fetched through the application context; if the service comes
            // back null, the next call throws and the catch returns "".
            WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm.getConnectionInfo();
            // getConnectionInfo may return null, which is treated like a missing address and gives
            // "".
            return info == null ? "" : nonNull(info.getMacAddress());
        } catch (RuntimeException e) {
            return "";
        }
    }

    private static TelephonyManager telephony(Context ctx) {
        return (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
