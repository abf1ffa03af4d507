/*
 * Uploads SDK log files to the server in the background. startUpload starts one thread, guarded by
 * a static flag, that handles error logs and then statistics logs, each enabled by a bit in
 * logUploadFlag, from internal storage and then the SD card. For each directory the pipeline
 * selects finished files up to a size budget, reads and filters their lines into one compressed
 * string, posts it as "system.sdklog", and deletes the files once the post succeeds. Single files
 * above 512000 bytes are not uploaded; a short compressed error record describing them is sent
 * instead.
 */
package cn.uc.gamesdk.config;

import cn.uc.gamesdk.core.AppContext;
import cn.uc.gamesdk.log.LogFileUtil;
import cn.uc.gamesdk.log.LogStorage;
import cn.uc.gamesdk.log.LogType;
import cn.uc.gamesdk.log.Logger;
import cn.uc.gamesdk.http.ConfigRequester;
import cn.uc.gamesdk.http.ConfigResponse;
import cn.uc.gamesdk.http.HostConfig;
import cn.uc.gamesdk.net.request.UploadLogRequest;
import cn.uc.gamesdk.util.net.AppInfoUtil;
import cn.uc.gamesdk.util.CodecUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

public class UploadLogCtrl {

    private static final String TAG = "UploadLogCtrl";

    public static final int UPLOAD_FLAG_ERROR = 1; // 日志上传标志位，错误日志

    public static final int UPLOAD_FLAG_STAT = 2; // 日志上传标志位，统计日志

    /**
     * Measured in kilobytes, since selectLogFiles multiplies it by 1024; the default 10 means a
     * 10240-byte batch per directory.
     */
    private static int logLimitSize = 10;

    /**
     * Bit set of UPLOAD_FLAG_ERROR and UPLOAD_FLAG_STAT; 0 disables uploads.
     */
    private static int logUploadFlag = 0;

    private static Thread uploadThread = null;

    /**
     * Set before the thread starts and cleared by the thread once all four directories have been
     * processed.
     */
    private static boolean uploading = false;

    /** 设置上传的日志文件长度上限 **/
    public static void setLogLimitSize(int limit) {
        logLimitSize = limit;
    }

    /** 获取上传的日志文件长度上限 **/
    public static int getLogLimitSize() {
        return logLimitSize;
    }

    /** 是否允许上传错误日志 **/
    public static boolean isErrorLogEnabled() {
        // For example, flag 3 enables both bits and flag 2 enables only statistics logs.
        return (logUploadFlag & UPLOAD_FLAG_ERROR) != 0;
    }

    /** 是否允许上传统计日志 **/
    public static boolean isStatLogEnabled() {
        return (logUploadFlag & UPLOAD_FLAG_STAT) != 0;
    }

    /** 设置日志上传标志位 **/
    public static void setLogUploadFlag(int flag) {
        logUploadFlag = flag;
    }

    /** 开始日志上传 **/
    public static void startUpload() {
        // 已经在上传就不再开启新的上传线程
        if (uploading == true) {
            return;
        }

        // 没有上传任何类型日志，则不启动上传线程
        if (logUploadFlag <= 0) {
            return;
        }

        // Set on the calling thread before start, so a second call made while the thread runs
        // returns at once.
        uploading = true;
        uploadThread = new Thread(new Runnable() {
            public void run() {
                synchronized (this) {
                    // Each call is an independent select/read/send/delete batch, so a failure in
                    // one directory does not stop the others.
                    if (isErrorLogEnabled()) {
                        uploadLogs(LogStorage.INTERNAL, LogType.ERROR);
                        uploadLogs(LogStorage.SDCARD, LogType.ERROR);
                    }

                    if (isStatLogEnabled()) {
                        uploadLogs(LogStorage.INTERNAL, LogType.STAT);
                        uploadLogs(LogStorage.SDCARD, LogType.STAT);
                    }

                    uploading = false;
                }
            }
        });
        uploadThread.start();
    }

    private static void uploadLogs(LogStorage storage, LogType logType) {
        int uploadFlag = 0;
        // This value goes in the request's log type; any type other than ERROR or STAT sends 0.
        switch (logType) {
        case ERROR:
            uploadFlag = UPLOAD_FLAG_ERROR;
            break;
        case STAT:
            uploadFlag = UPLOAD_FLAG_STAT;
            break;
        default:
            break;

        }

        String path = LogFileUtil.getLogDir(logType, storage);
        if (path == null) {
            return;
        }

        File logDir = new File(path);
        // An unwritable directory is skipped, so its files are neither uploaded nor deleted.
        if (logDir == null || logDir.canWrite() == false) {
            return;
        }

        if (!logDir.exists()) {
            logDir.mkdirs();
        }

        File[] fileArray = logDir.listFiles();

        ArrayList<File> needToHandleFiles = selectLogFiles(fileArray, logType);
        String content = readLogContent(needToHandleFiles, logType);
        // Files are deleted only after the post succeeds; a failed post leaves them for the next
        // run. Empty content means nothing was kept from the files, so they are deleted without a
        // request.
        if (content != null && content.length() > 0) {
            ConfigResponse sdkResponse = sendLog(content, uploadFlag);
            if (sdkResponse.isSuccess()) {
                deleteUploadedFiles(needToHandleFiles);
            }
        } else {
            deleteUploadedFiles(needToHandleFiles);
        }
    }

    private static ConfigResponse sendLog(String content, int logType) {
        // 组建sdkrequest
        UploadLogRequest uploadLogData = new UploadLogRequest();
        uploadLogData.setContent(content);
        uploadLogData.setLogType(logType);

        // 发起请求
        return ConfigRequester.postData(HostConfig.getHostUrl(), "system.sdklog", uploadLogData);
    }

    private static String readLogContent(ArrayList<File> fileArray, LogType logType) {
        String str = "";

        // An empty file list returns an empty string, and uploadLogs then sends nothing.
        if (fileArray.size() == 0) {
            return str;// 没有日志文件返回空字符串
        }

        StringBuffer sb = new StringBuffer();

        BufferedReader reader = null;
        for (int i = 0; i < fileArray.size(); i++) {
            File logFile = fileArray.get(i);
            // The buffer length before this file is recorded so its partial text can be cut off if
            // reading fails.
            int start = sb.length();
            try {
                reader = new BufferedReader(new FileReader(logFile), 1024);
                String line = reader.readLine();
                while (line != null) {
                    // Only lines that split into 6, 7 or 8 backtick-separated fields are kept. For
                    // example, "a`b`c`d`e`f" has 6 fields and is kept, while "a`b`c`d`e`" splits
                    // into 5, because String.split drops trailing empty strings, and is skipped.
                    if (line.split("`").length == 8 || line.split("`").length == 6 || line.split("`").length == 7) {
                        // 过滤统计日志
                        if (logType == LogType.STAT && isFilteredLine(line)) {

                        } else {
                            // Every "cost-" in the line is removed, and lines are joined with
                            // CRLF.
                            sb.append(line.replace("cost-", "") + "\r\n");
                        }
                    }
                    line = reader.readLine();
                }

                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
                System.err.println("read log file exception:" + e.getMessage());
                e.printStackTrace();
                // Nothing of a file that fails partway is sent, and it stays for the next run.
                sb.setLength(start);
                // Decrementing i makes the loop revisit the element that shifted into this slot;
                // removing the file also keeps it out of deleteUploadedFiles.
                fileArray.remove(i--);
            }
        }

        // The whole batch, across all files, is sent as one compressed string.
        str = CodecUtil.compress(sb.toString());

        return str;
    }

    /** 处理日志文件过大 */
    private static boolean handleLogTooLarge(LogType logType, long length) {
        // Returns true unless an exception occurs. A failed send falls through to an error log and
        // still returns true, so selectLogFiles deletes the oversized file in that case too.
        boolean handled = true;
        try {
            String msg = buildLogTooLargeMsg(logType, length);
            String content = buildTooLargeContent(msg);

            if (content != null && content.length() > 0) {
                Logger.debug(TAG, "genLogTooLargeErrContent", "upload log " + logType.ordinal() + " content:" + content);

                ConfigResponse sdkResponse = sendLog(content, UPLOAD_FLAG_ERROR);
                if (sdkResponse.isSuccess()) {
                    return handled;
                }
            }
            Logger.error(TAG, "genLogTooLargeErrContent", "log size too large", msg);
        } catch (Exception e) {
            e.printStackTrace();
            handled = false;
        }
        return handled;
    }

    /** 构建日志过大错误消息 */
    private static String buildLogTooLargeMsg(LogType logType, long length) {
        // For example, a STAT file of 600000 bytes gives "统计日志内容过长，长度为：600000".
        return String.format("%s内容过长，长度为：%d", logTypeName(logType), length);
    }

    /** 构建日志过大错误内容 */
    private static String buildTooLargeContent(String msg) {
        String appInfo = AppInfoUtil.getAppInfo(AppContext.context);
        if (appInfo == null) {
            appInfo = "";
        }
        // Builds a 7-field backtick line, within the 6 to 8 field shape that readLogContent
        // accepts for log lines.
        String content = String.format("%s`%s`%d`%d`%s`%s`%s", TAG, "submitFileTooLargeErr", AppContext.ucid,
                Logger.LEVEL_ERROR, "log size too large", appInfo, msg);
        return CodecUtil.compress(content);
    }

    /** 把日志类型转换成名称（可读性好的） */
    private static String logTypeName(LogType logType) {
        String typeName = "";
        switch (logType) {
        case ERROR:
            typeName = "错误日志";
            break;
        case STAT:
            typeName = "统计日志";
            break;
        case WARN:
            typeName = "警告日志";
            break;
        case DEBUG:
            typeName = "调试日志";
            break;

        default:
            typeName = "未知日志";
            break;
        }
        return typeName;
    }

    /** biz字段以过滤前缀开头的统计日志行不上传 */
    private static boolean isFilteredLine(String line) {
        // Field 1 holds the biz value, and its first five characters are dropped before matching
        // against AppContext.statLogFilters.
        String[] contentArray = line.split("`");

        if (contentArray.length > 2) {
            String bizField = contentArray[1];
            // Returning early avoids a substring exception; a field of exactly 5 characters gives
            // an empty biz that never matches.
            if (bizField.length() < 5) {
                return false;
            }
            String biz = bizField.substring(5, bizField.length());
            for (String filter : AppContext.statLogFilters) {
                // Any single matching prefix is enough to drop the line.
                if (biz.length() > 0 && biz.startsWith(filter)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void deleteUploadedFiles(ArrayList<File> fileArray) {
        if (fileArray.size() == 0) {
            return;
        }

        for (int i = 0; i < fileArray.size(); i++) {
            File logFile = fileArray.get(i);
            Logger.debug(TAG, "deleteUploadedLogFile", "delete log file:" + logFile.getName());
            logFile.delete();
        }
    }

    private static ArrayList<File> selectLogFiles(File[] fileArray, LogType logType) {
        long logFileSize = 0;
        // For example, the default limit of 10 gives 10240 bytes.
        long logFileLimitByteSize = logLimitSize * 1024;
        ArrayList<File> needToHandleLogFiles = new ArrayList<File>();

        // The file whose name equals this current name is skipped below, so it stays on disk and
        // is left for a later run.
        String currentMinuteLogFileName = LogFileUtil.getCurrentLogFileName(logType);

        for (int i = 0; i < fileArray.length; i++) {
            File logFile = fileArray[i];

            if (logFile.isFile() && !currentMinuteLogFileName.equals(logFile.getName())) {
                // Oversized files are never added to the batch; they are reported and deleted when
                // handleLogTooLarge returns true.
                if (logFile.length() > 512000L) { // 单个日志文件大小超限，弃之不传
                    if (handleLogTooLarge(logType, logFile.length())) {
                        logFile.delete();
                    }
                    continue;
                }

                needToHandleLogFiles.add(logFile);
                logFileSize += logFile.length();
            }

            // The budget is checked after a file is added, so a batch can exceed it by its last
            // file. For example, with a 10240-byte budget, files of 8000 and 6000 bytes are both
            // taken (14000) before the loop stops.
            if (logFileSize >= logFileLimitByteSize) {
                break;
            }
        }

        return needToHandleLogFiles;
    }
}
