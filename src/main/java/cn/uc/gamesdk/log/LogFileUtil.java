/*
 * Builds the paths that Logger writes to. getLogDir gives one directory per log type and storage,
 * and getLogFileName names a file after the minute a time falls in, so every entry written within
 * one minute goes to the same file.
 */
package cn.uc.gamesdk.log;

import android.content.Context;

import cn.uc.gamesdk.core.AppContext;
import cn.uc.gamesdk.util.BitmapLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日志目录与文件名.
 * 内部存储: files/ucgamesdk/logs/类型; SD卡: /sdcard/ucgamesdk/包名/logs/类型.
 * 每分钟一个文件: 类型_yyyyMMddHHmm.log, 当前分钟的文件是正在写的文件.
 */
public class LogFileUtil {

    private static final String UCGAMESDK_DIR = "ucgamesdk";

    private static final String LOG_DIR = "logs";

    private static final String LOG_FILE_SUFFIX = ".log";

    /** 某类型日志在某存储上的目录; 没有Context或SD卡不可写时返回null */
    public static String getLogDir(LogType logType, LogStorage storage) {
        Context ctx = AppContext.context;
        if (ctx == null) {
            return null;
        }
        String root;
        // The SD card root includes the package name, so each app using the SDK gets its own log
        // directories. A null or empty SD card path yields null.
        if (storage == LogStorage.SDCARD) {
            String sdPath = BitmapLoader.getSdCardPath();
            if (sdPath == null || sdPath.length() == 0) {
                return null;
            }
            root = sdPath + File.separator + UCGAMESDK_DIR + File.separator + ctx.getPackageName();
        } else {
            root = ctx.getFilesDir().getAbsolutePath() + File.separator + UCGAMESDK_DIR;
        }
        return root + File.separator + LOG_DIR + File.separator + logType.dirName();
    }

    /** 当前分钟的日志文件名 */
    public static String getCurrentLogFileName(LogType logType) {
        return getLogFileName(logType, System.currentTimeMillis());
    }

    /** 某一时刻所在分钟的日志文件名 */
    public static String getLogFileName(LogType logType, long timeMillis) {
        // A new formatter is made on each call, since SimpleDateFormat is not thread-safe. It
        // formats in the default time zone.
        return logType.dirName() + "_" + new SimpleDateFormat("yyyyMMddHHmm", Locale.US).format(new Date(timeMillis))
                + LOG_FILE_SUFFIX;
    }
}
