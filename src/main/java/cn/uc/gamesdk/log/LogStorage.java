package cn.uc.gamesdk.log;

/**
 * 日志文件的存放位置: 应用内部存储或SD卡.
 */
public enum LogStorage {
    /**
     * Logger tries SDCARD first and falls back to INTERNAL.
     */
    INTERNAL, SDCARD
}
