/*
 * Every public entry point prints to logcat first. Errors, exceptions, stat and perf calls then
 * build one separator-joined line and hand it to writeEntry. writeEntry keeps one LogFile per
 * LogType, buffers lines in it, and passes them to writeOut, which opens or reopens an append
 * stream on that minute's file. flush and close drain the buffers from outside, as ExitHandler
 * does at exit. The shared statics are guarded by the Logger class monitor, because writeEntry,
 * flush, close, phaseText and now are all static synchronized. Timing needs a call with phase
 * enter, then one with phase cost, for the same tag and method.
 */
package cn.uc.gamesdk.log;

import android.util.Log;

import cn.uc.gamesdk.core.AppContext;
import cn.uc.gamesdk.util.net.AppInfoUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;

/**
 * SDK日志. 所有日志都打印到logcat; 错误日志和统计日志另外写入日志文件(LogFileUtil: 每种类型每分钟一个文件),
 * 由 UploadLogCtrl 上传. 每条日志一行, 字段以 ` 分隔:
 * <ul>
 * <li>错误: tag`method`ucid`level`errorType`appInfo`msg[`异常] (7或8个字段, 与 UploadLogCtrl 的超长报告相同)</li>
 * <li>统计: time`stat-biz`state`extra`gameId`ucid (6个字段; biz前5个字符是种类前缀, 过滤时跳过)</li>
 * <li>性能: time`perf-tag.method`cost-毫秒`msg`gameId`ucid (写入统计日志; 上传时去掉 "cost-")</li>
 * </ul>
 * 写文件有缓冲: flush 写出, close 写出并关闭文件. 没有Context时只打印logcat. 日志从不向调用者抛异常.
 */
public class Logger {

    /** 错误级别: 异常 */
    public static final int LEVEL_EXCEPTION = 1;

    /** 错误级别: 错误 */
    public static final int LEVEL_ERROR = 2;

    private static final String SEPARATOR = "`";

    /** 缓冲超过这个字符数就写出 */
    private static final int BUFFER_LIMIT = 4096;

    /** 缓冲的日志最多保留这么久(毫秒)就写出 */
    private static final long BUFFER_AGE_LIMIT = 10000L;

    /**
     * Entries are created lazily in writeEntry. A type that has never been written has no entry,
     * so flush and close skip it.
     */
    private static final EnumMap<LogType, LogFile> files = new EnumMap<LogType, LogFile>(LogType.class);

    /** perf/trace 的 enter 时间, 键为 tag.method */
    private static final HashMap<String, Long> enterTimes = new HashMap<String, Long>();

    /**
     * A shared formatter; now is synchronized because SimpleDateFormat must not be used by two
     * threads at once.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /** 一种类型的日志文件: 缓冲的行, 它们所属的文件, 打开的输出流 */
    private static class LogFile {
        final StringBuilder buffer = new StringBuilder();
        /**
         * The file the buffered lines belong to: the current minute's file at the moment they were
         * buffered.
         */
        File target;
        /**
         * Time of the oldest line in the buffer. It is reset whenever the buffer goes from empty
         * to non-empty.
         */
        long firstBufferedTime;
        File openFile;
        FileOutputStream out;
    }

    public static void debug(String tag, String method, String msg) {
        logcat(Log.DEBUG, tag, method, msg, null);
    }

    /**
     * An enter or cost phase here uses the same map as trace and perf. A debug cost therefore
     * consumes a start time recorded by perf for the same tag and method.
     */
    public static void debug(String tag, String method, String phase, String msg) {
        logcat(Log.DEBUG, tag, method, phaseText(tag, method, phase) + msg, null);
    }

    public static void debug(String tag, String method, String msg, Throwable e) {
        logcat(Log.DEBUG, tag, method, msg, e);
    }

    public static void info(String tag, String method, String msg) {
        logcat(Log.INFO, tag, method, msg, null);
    }

    public static void log(String tag, String method, String msg) {
        logcat(Log.INFO, tag, method, msg, null);
    }

    public static void log(String tag, String method, String errorType, String msg) {
        logcat(Log.INFO, tag, method, "[" + errorType + "] " + msg, null);
    }

    public static void log(String tag, String method, String errorType, String msg, Throwable e) {
        logcat(Log.INFO, tag, method, "[" + errorType + "] " + msg, e);
    }

    public static void warn(String tag, String method, String msg) {
        logcat(Log.WARN, tag, method, msg, null);
    }

    /** 跟踪: phase 为 "enter" 时记下时间, 为 "cost" 时打印耗时 */
    public static void trace(String tag, String method, String phase, String msg) {
        logcat(Log.VERBOSE, tag, method, phaseText(tag, method, phase) + msg, null);
    }

    /** 性能: phase 为 "enter" 时记下时间, 为 "cost" 时把耗时写入统计日志 */
    public static void perf(String tag, String method, String phase, String msg) {
        String text = phaseText(tag, method, phase);
        logcat(Log.DEBUG, tag, method, text + msg, null);
        // Only a cost phase produces a file entry. text.trim() drops the trailing space, which
        // gives a field such as cost-12.
        if (text.startsWith("cost-")) {
            try {
                writeEntry(LogType.STAT, join(now(), "perf-" + tag + "." + method, text.trim(), msg,
                        AppContext.gameId, String.valueOf(AppContext.ucid)));
            } catch (Throwable t) {
                logcat(Log.WARN, "Logger", "perf", "log entry error", t);
            }
        }
    }

    public static void error(String tag, String method, String msg) {
        error(tag, method, "", msg, null, LEVEL_ERROR);
    }

    public static void error(String tag, String method, Throwable e) {
        // A null exception gives an empty message. A null getMessage() is written to the file line
        // as a dash.
        error(tag, method, "", e == null ? "" : e.getMessage(), e, LEVEL_ERROR);
    }

    public static void error(String tag, String method, String msg, Throwable e) {
        error(tag, method, "", msg, e, LEVEL_ERROR);
    }

    public static void error(String tag, String method, String errorType, String msg) {
        error(tag, method, errorType, msg, null, LEVEL_ERROR);
    }

    public static void error(String tag, String method, String errorType, String msg, Throwable e) {
        error(tag, method, errorType, msg, e, LEVEL_ERROR);
    }

    public static void exception(String tag, String method, String msg, Throwable e) {
        error(tag, method, "", msg, e, LEVEL_EXCEPTION);
    }

    public static void exception(String tag, String method, String errorType, String msg, Throwable e) {
        error(tag, method, errorType, msg, e, LEVEL_EXCEPTION);
    }

    public static void exceptionAtLevel(String tag, String method, String errorType, String msg, Throwable e,
            int level) {
        error(tag, method, errorType, msg, e, level);
    }

    /** 统计日志: biz 业务, state 状态(S成功, A失败, C取消...), extra 附加信息 */
    public static void stat(String biz, String state, String extra) {
        logcat(Log.INFO, "stat", biz, state + " " + extra, null);
        try {
            // For example, stat("login", "S", "x") writes the fields time, stat-login, S, x,
            // gameId and ucid.
            writeEntry(LogType.STAT, join(now(), "stat-" + biz, state, extra, AppContext.gameId,
                    String.valueOf(AppContext.ucid)));
        } catch (Throwable t) {
            logcat(Log.WARN, "Logger", "stat", "log entry error", t);
        }
    }

    /** 把缓冲的日志写入文件, 并关闭已不是当前分钟的文件 */
    public static synchronized void flush() {
        for (LogType type : files.keySet()) {
            LogFile f = files.get(type);
            writeOut(f);
            // A stream stays open only for the current minute's file name. An older file is closed
            // once its last lines have been written.
            if (f.openFile != null && !f.openFile.getName().equals(LogFileUtil.getCurrentLogFileName(type))) {
                closeQuietly(f);
            }
        }
    }

    /** 写出所有缓冲的日志并关闭日志文件; 之后的日志会重新打开文件 */
    public static synchronized void close() {
        // Afterwards every out is null, so the next writeEntry reopens its file in append mode
        // through writeOut.
        for (LogFile f : files.values()) {
            writeOut(f);
            closeQuietly(f);
        }
    }

    private static void error(String tag, String method, String errorType, String msg, Throwable e, int level) {
        logcat(Log.ERROR, tag, method, "[" + errorType + "] " + msg, e);
        try {
            // The seven fields are present even when errorType is empty. A null or empty msg is
            // written as a dash.
            String line = join(tag, method, String.valueOf(AppContext.ucid), String.valueOf(level), errorType,
                    appInfo(), nonEmpty(msg));
            if (e != null) {
                // The exception becomes an eighth field: its toString followed by the first stack
                // frame, with separators and line breaks replaced.
                line = line + SEPARATOR + clean(describe(e));
            }
            writeEntry(LogType.ERROR, line);
        } catch (Throwable t) {
            logcat(Log.WARN, "Logger", "error", "log entry error", t);
        }
    }

    private static void logcat(int priority, String tag, String method, String msg, Throwable e) {
        try {
            String text = method + ": " + msg;
            if (e != null) {
                text = text + "\n" + Log.getStackTraceString(e);
            }
            Log.println(priority, tag == null ? "Logger" : tag, text);
        } catch (Throwable t) {
            // logcat 不可用(没有Android运行时)时不打印
        }
    }

    /** enter 记下时间返回 "enter "; cost 返回 "cost-耗时ms "; 其它返回 phase */
    private static synchronized String phaseText(String tag, String method, String phase) {
        String key = tag + "." + method;
        if ("enter".equals(phase)) {
            enterTimes.put(key, System.currentTimeMillis());
            return "enter ";
        }
        if ("cost".equals(phase)) {
            // remove clears the start time, so a second cost without a new enter reports cost-0,
            // and so does a cost with no enter at all. A repeated enter overwrites the earlier
            // start.
            Long start = enterTimes.remove(key);
            return "cost-" + (start == null ? 0 : System.currentTimeMillis() - start) + " ";
        }
        // Any other phase is used as is, followed by a space; a null or empty phase adds nothing.
        return phase == null || phase.length() == 0 ? "" : phase + " ";
    }

    private static synchronized void writeEntry(LogType type, String line) {
        try {
            String dir = currentDir(type);
            // A null directory means there is no Context, so the line is dropped and only the
            // logcat copy remains.
            if (dir == null) {
                return;
            }
            LogFile f = files.get(type);
            if (f == null) {
                f = new LogFile();
                files.put(type, f);
            }
            File target = new File(dir, LogFileUtil.getCurrentLogFileName(type));
            long now = System.currentTimeMillis();
            // When the minute rolls over or the storage changes, the old buffer is written to its
            // old file first. Lines buffered at 10:59 stay in the 10:59 file even if the next line
            // arrives at 11:00.
            if (!target.equals(f.target)) {
                writeOut(f);
                f.target = target;
            }
            if (f.buffer.length() == 0) {
                f.firstBufferedTime = now;
            }
            f.buffer.append(line).append('\n');
            // Example: with 4000 characters buffered, a 100-character line plus its newline brings
            // the buffer to 4101, which is at least 4096 and triggers a write. The age check runs
            // only when a new line arrives, so a quiet logger holds its lines until flush or
            // close.
            if (f.buffer.length() >= BUFFER_LIMIT || now - f.firstBufferedTime >= BUFFER_AGE_LIMIT) {
                writeOut(f);
            }
        } catch (Throwable t) {
            logcat(Log.WARN, "Logger", "writeEntry", "log file error", t);
        }
    }

    /** 日志写在SD卡上, 没有可写的SD卡时写在内部存储 */
    private static String currentDir(LogType type) {
        // The SD directory is null either when there is no Context or when there is no usable SD
        // card path; the internal directory is tried next.
        String dir = LogFileUtil.getLogDir(type, LogStorage.SDCARD);
        if (dir == null) {
            dir = LogFileUtil.getLogDir(type, LogStorage.INTERNAL);
        }
        return dir;
    }

    /** 把缓冲写入它所属的文件; 文件被删除(已上传)时重新创建 */
    private static void writeOut(LogFile f) {
        if (f.buffer.length() == 0 || f.target == null) {
            return;
        }
        try {
            // The stream is reopened when none is open, when the target has changed, or when the
            // open file no longer exists. Append mode keeps whatever the file already holds.
            if (f.out == null || !f.target.equals(f.openFile) || !f.openFile.exists()) {
                closeQuietly(f);
                // The result of mkdirs is not checked. A failure shows up as an IOException from
                // the FileOutputStream constructor and is caught below.
                f.target.getParentFile().mkdirs();
                f.out = new FileOutputStream(f.target, true);
                f.openFile = f.target;
            }
            f.out.write(f.buffer.toString().getBytes("UTF-8"));
            f.out.flush();
        } catch (IOException e) {
            logcat(Log.WARN, "Logger", "writeOut", "log file error", e);
            closeQuietly(f);
        }
        // The buffer is cleared even after a failed write, so those lines are not retried.
        f.buffer.setLength(0);
    }

    private static void closeQuietly(LogFile f) {
        if (f.out != null) {
            try {
                f.out.close();
            } catch (IOException e) {
                // 关闭失败时忽略
            }
        }
        f.out = null;
        f.openFile = null;
    }

    private static String appInfo() {
        try {
            return AppInfoUtil.getAppInfo(AppContext.context);
        } catch (Throwable t) {
            return "";
        }
    }

    private static String describe(Throwable e) {
        StackTraceElement[] trace = e.getStackTrace();
        return e.toString() + (trace != null && trace.length > 0 ? " at " + trace[0] : "");
    }

    private static synchronized String now() {
        return timeFormat.format(new Date());
    }

    private static String nonEmpty(String s) {
        return s == null || s.length() == 0 ? "-" : s;
    }

    /** 字段里不能有分隔符和换行 */
    private static String clean(String s) {
        // Example: a, backtick, b, newline, c becomes a'b c.
        return s == null ? "" : s.replace('`', '\'').replace('\r', ' ').replace('\n', ' ');
    }

    /**
     * Every field is cleaned here, so callers pass raw values. join("a", null, "c") gives a, two
     * separators, then c.
     */
    private static String join(String... fields) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                sb.append(SEPARATOR);
            }
            sb.append(clean(fields[i]));
        }
        return sb.toString();
    }
}
