/*
 * Reads the active network from ConnectivityManager to tell whether the device is online and which
 * access point it uses. It also joins the app's package name, version name and version code into
 * one string. Each method returns false or null when the context is null.
 */
package cn.uc.gamesdk.util.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态与应用信息.
 */
public class AppInfoUtil {

    /** 当前是否有已连接的网络. */
    public static boolean isNetworkAvailable(Context ctx) {
        NetworkInfo info = activeNetwork(ctx);
        return info != null && info.isConnected();
    }

    /** 当前网络的接入点名称 (wifi 或移动网络的 APN, 小写); 无网络时返回 null. */
    public static String getApnName(Context ctx) {
        NetworkInfo info = activeNetwork(ctx);
        if (info == null) {
            return null;
        }
        // Wi-Fi always reports the fixed name "wifi", whatever getExtraInfo would hold.
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        // For other networks the extra info names the access point; when it is absent, the type
        // name is used instead, and either one is lowercased.
        String apn = info.getExtraInfo();
        if (apn == null) {
            apn = info.getTypeName();
        }
        return apn == null ? null : apn.toLowerCase();
    }

    /** 应用信息 "包名|版本名|版本号"; 读取失败时返回 null. */
    public static String getAppInfo(Context ctx) {
        if (ctx == null) {
            return null;
        }
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // For example, package com.example.game, version 1.2 and code 12 give
            // "com.example.game|1.2|12"; a null versionName shows as "null".
            return pi.packageName + "|" + pi.versionName + "|" + pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static NetworkInfo activeNetwork(Context ctx) {
        if (ctx == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService may return null, and getActiveNetworkInfo is null when no network is
        // active.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
