/*
 * Exercises UploadLogCtrl's background upload. Logs are written either through Logger or as files
 * placed straight into LogFileUtil's directories. The upload helper starts UploadLogCtrl and joins
 * its worker thread; the test then inspects what the LogServices part of SdkServerStub received
 * and which files remain. setUp closes Logger, deletes every log file of every type and storage,
 * enables error and stat uploads and sets the size limit to 10.
 */
package cn.uc.gamesdk.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.uc.gamesdk.core.AppContext;
import cn.uc.gamesdk.log.LogFileUtil;
import cn.uc.gamesdk.log.LogStorage;
import cn.uc.gamesdk.log.LogType;
import cn.uc.gamesdk.log.Logger;
import stub.LogServices;
import stub.SdkServerStub;

@RunWith(RobolectricTestRunner.class)
public class UploadLogCtrlTest {

    /**
     * Computed once when the class loads. A file name stamped this long ago counts as a finished
     * minute.
     */
    private static final long TWO_MINUTES_AGO = System.currentTimeMillis() - 120000L;

    private SdkServerStub server;
    private LogServices logs;

    @Before
    public void setUp() throws Exception {
        AppContext.context = RuntimeEnvironment.getApplication();
        // No filters, so no stat line is dropped unless a test sets them.
        AppContext.statLogFilters = new String[0];
        Logger.close();
        for (LogType type : LogType.values()) {
            for (LogStorage storage : LogStorage.values()) {
                String dir = LogFileUtil.getLogDir(type, storage);
                File[] files = dir == null ? null : new File(dir).listFiles();
                for (int i = 0; files != null && i < files.length; i++) {
                    files[i].delete();
                }
            }
        }
        server = SdkServerStub.start(0);
        server.pointSdkHere();
        logs = server.component(LogServices.class);
        UploadLogCtrl.setLogUploadFlag(UploadLogCtrl.UPLOAD_FLAG_ERROR | UploadLogCtrl.UPLOAD_FLAG_STAT);
        UploadLogCtrl.setLogLimitSize(10);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Logger entries of a past minute reach system.sdklog, the files go, this minute's file stays. */
    @Test
    public void uploadsFinishedLogFilesAndDeletesThem() throws Exception {
        // Milliseconds into the current minute. Past 50 s it waits until just into the next
        // minute: at 55000 it sleeps 5500 ms.
        long inMinute = System.currentTimeMillis() % 60000L;
        if (inMinute > 50000L) {
            Thread.sleep(60500L - inMinute); // the test's files must not change minute halfway
        }
        AppContext.ucid = 1234;
        // The backtick and newline in the message come back as a quote and a space ("bad 'field'
        // next").
        Logger.error("PayCtrl", "pay", "json exception", "bad `field`\nnext");
        Logger.exception("PayCtrl", "parse", "decode", new IllegalStateException("boom"));
        Logger.stat("login", "S", "");
        // The enter and cost pair reaches the server as one perf line whose third field is a
        // number.
        Logger.perf("Rex", "unzip", "enter", "");
        Logger.perf("Rex", "unzip", "cost", "done");
        Logger.flush();
        // Only what was flushed so far is moved to a past minute. The stat written next goes to a
        // new current file, which must survive the upload.
        File errorFile = ageLogFiles(LogType.ERROR);
        File statFile = ageLogFiles(LogType.STAT);
        Logger.stat("pay", "A", "");
        Logger.flush();

        upload();

        List<String> errors = logs.lines(UploadLogCtrl.UPLOAD_FLAG_ERROR);
        assertEquals(2, errors.size());
        // The fields are class, method, ucid, level 2 and message, with the detail text in field
        // 6. The exception line has one more field.
        String[] fields = errors.get(0).split("`");
        assertEquals(7, fields.length);
        assertEquals("PayCtrl|pay|1234|2|json exception", fields[0] + "|" + fields[1] + "|" + fields[2] + "|"
                + fields[3] + "|" + fields[4]);
        assertEquals("bad 'field' next", fields[6]);
        assertEquals(8, errors.get(1).split("`").length);
        assertTrue(errors.get(1).contains("java.lang.IllegalStateException: boom"));

        List<String> stats = logs.lines(UploadLogCtrl.UPLOAD_FLAG_STAT);
        assertEquals(2, stats.size());
        // Drops the first field, then compares "stat-login`S", the first 12 characters.
        assertEquals("stat-login`S", stats.get(0).split("`", 2)[1].substring(0, 12));
        String[] perf = stats.get(1).split("`");
        assertEquals("perf-Rex.unzip", perf[1]);
        assertTrue(perf[2].matches("\\d+"));

        assertFalse(errorFile.exists());
        assertFalse(statFile.exists());
        File current = new File(statFile.getParentFile(), LogFileUtil.getCurrentLogFileName(LogType.STAT));
        assertTrue(current.exists());
    }

    @Test
    public void statLinesOfFilteredBizAndMalformedLinesAreLeftOut() throws Exception {
        // The stat-tips_ line matches the filter and the malformed line is skipped. The plain
        // "stat" line is kept.
        AppContext.statLogFilters = new String[] { "tips_" };
        writeOldFile(LogType.STAT, "a.log", "t`stat-tips_close_b{7}`C``g`1\nt`stat-login`S``g`1\nnot a log line\n"
                + "t`stat`S``g`1\n");

        upload();

        List<String> stats = logs.lines(UploadLogCtrl.UPLOAD_FLAG_STAT);
        assertEquals(2, stats.size());
        assertEquals("t`stat-login`S``g`1", stats.get(0));
        assertEquals("t`stat`S``g`1", stats.get(1));
    }

    @Test
    public void oneBatchStopsAtTheSizeLimit() throws Exception {
        // Each line is 32 characters, so each file has exactly 1024 characters (32 lines). With a
        // limit of 1, the batch ends after one file: two files remain and 32 lines arrive.
        UploadLogCtrl.setLogLimitSize(1);
        StringBuilder kb = new StringBuilder();
        while (kb.length() < 1024) {
            kb.append("PayCtrl`pay`1`2`net`app`message\n");
        }
        for (int i = 0; i < 3; i++) {
            writeOldFile(LogType.ERROR, "e" + i + ".log", kb.toString());
        }

        upload();

        assertEquals(2, new File(LogFileUtil.getLogDir(LogType.ERROR, LogStorage.INTERNAL)).listFiles().length);
        assertEquals(kb.length() / 32, logs.lines(UploadLogCtrl.UPLOAD_FLAG_ERROR).size());
    }

    @Test
    public void refusedUploadKeepsTheFiles() throws Exception {
        // A refused upload keeps the file. The next accepted upload sends its one line and deletes
        // it.
        File file = writeOldFile(LogType.ERROR, "e.log", "PayCtrl`pay`1`2`net`app`message\n");
        logs.setAccepting(false);

        upload();

        assertTrue(file.exists());
        logs.setAccepting(true);
        upload();
        assertFalse(file.exists());
        assertEquals(1, logs.lines(UploadLogCtrl.UPLOAD_FLAG_ERROR).size());
    }

    @Test
    public void oversizedFileIsReportedInsteadOfSent() throws Exception {
        AppContext.ucid = 99;
        StringBuilder big = new StringBuilder();
        // The loop ends only above 512000 characters. Such a file is deleted unsent, and one error
        // line reports the length instead.
        while (big.length() <= 512000) {
            big.append("t`stat-login`S``g`1\n");
        }
        File file = writeOldFile(LogType.STAT, "big.log", big.toString());

        upload();

        assertFalse(file.exists());
        assertTrue(logs.lines(UploadLogCtrl.UPLOAD_FLAG_STAT).isEmpty());
        List<String> errors = logs.lines(UploadLogCtrl.UPLOAD_FLAG_ERROR);
        assertEquals(1, errors.size());
        String[] fields = errors.get(0).split("`");
        assertEquals("UploadLogCtrl|submitFileTooLargeErr|99|2", fields[0] + "|" + fields[1] + "|" + fields[2] + "|"
                + fields[3]);
        assertEquals("统计日志内容过长，长度为：" + big.length(), fields[6]);
    }

    /** Moves every log file of the type to a name two minutes old: the minute has passed. */
    private static File ageLogFiles(LogType type) {
        File aged = null;
        for (LogStorage storage : LogStorage.values()) {
            String dir = LogFileUtil.getLogDir(type, storage);
            // A storage may have no directory. The method returns the last renamed file, or null
            // if none existed.
            File file = dir == null ? null : new File(dir, LogFileUtil.getCurrentLogFileName(type));
            if (file != null && file.exists()) {
                aged = new File(dir, LogFileUtil.getLogFileName(type, TWO_MINUTES_AGO));
                assertTrue(file.renameTo(aged));
            }
        }
        return aged;
    }

    /**
     * Files with these plain names count as finished and are picked up by the upload.
     */
    private static File writeOldFile(LogType type, String name, String content) throws Exception {
        File dir = new File(LogFileUtil.getLogDir(type, LogStorage.INTERNAL));
        dir.mkdirs();
        File file = new File(dir, name);
        FileWriter w = new FileWriter(file);
        w.write(content);
        w.close();
        return file;
    }

    /**
     * startUpload keeps its worker in the static uploadThread. The join waits up to 20 s, so the
     * assertions see the finished upload.
     */
    private static void upload() throws Exception {
        UploadLogCtrl.startUpload();
        Field thread = UploadLogCtrl.class.getDeclaredField("uploadThread");
        thread.setAccessible(true);
        ((Thread) thread.get(null)).join(20000);
    }
}
