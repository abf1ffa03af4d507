/*
 * Log kinds; dirName lower-cases the name, so ERROR becomes error.
 */
package cn.uc.gamesdk.log;

/**
 * 日志类型: 每种类型的日志写在各自的目录里(目录名为类型名的小写).
 */
public enum LogType {
    ERROR, STAT, WARN, DEBUG;

    /** 日志目录名和文件名前缀 */
    public String dirName() {
        return name().toLowerCase();
    }
}
