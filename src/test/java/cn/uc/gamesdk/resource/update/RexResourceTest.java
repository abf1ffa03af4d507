/*
 * Runs the H5 resource lifecycle on the Robolectric file system. RexUpdateState checks the stored
 * state and copies the bundled project from the assets into files/ucgamesdk/ui/. ResourceUpdater
 * then asks a local SdkServerStub's UpdateServices for node updates and downloads them, and
 * RexUnzipper applies them. Project, node and file rows live in DAOs from DaoProvider, while
 * LoginCache keeps the pack time and directory size that later state checks compare. setUp resets
 * the static flags shared between tests, and tearDown waits for any background update to finish
 * before it stops the server.
 */
package cn.uc.gamesdk.resource.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.uc.gamesdk.config.SystemConfigCtrl;
import cn.uc.gamesdk.core.AppContext;
import cn.uc.gamesdk.dao.DaoProvider;
import cn.uc.gamesdk.http.ConfigResponse;
import cn.uc.gamesdk.info.GameParamInfo;
import cn.uc.gamesdk.model.rex.RexNode;
import cn.uc.gamesdk.model.rex.RexNodeTask;
import cn.uc.gamesdk.model.rex.RexProj;
import cn.uc.gamesdk.pack.LoginCache;
import cn.uc.gamesdk.util.FileUtil;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import stub.SdkServerStub;
import stub.UpdateServices;

/** The H5 resources: the first start from the bundled project and its update. */
@RunWith(RobolectricTestRunner.class)
public class RexResourceTest {

    private SdkServerStub server;
    /**
     * The server's update component. Tests edit its projectNbr and nodes to shape the next update
     * answer.
     */
    private UpdateServices update;
    /**
     * Root of the copied projects, ending in a slash. Each project sits under its number, as in ui
     * + "100/1001/login.html".
     */
    private String ui;

    @Before
    public void setUp() throws Exception {
        AppContext.context = RuntimeEnvironment.getApplication();
        AppContext.gameParamInfo = new GameParamInfo();
        AppContext.gameParamInfo.setGameId(42);
        ShadowStatFs.registerStats(AppContext.context.getFilesDir(), 10000, 10000, 10000); // 40 MB free
        // These statics outlive a test, so each is reset: not initialized, updates enabled, no
        // update running, and no update-frequency interceptor.
        RexUpdateState.rexInitialized = false;
        RexUpdateState.rexUpdateEnabled = true;
        ResourceUpdater.isUpdating = false;
        ConfigResponse.setUpdateFreqInterceptor(null);
        server = SdkServerStub.start(0);
        server.pointSdkHere();
        update = server.component(UpdateServices.class);
        ui = AppContext.context.getFilesDir() + "/ucgamesdk/ui/";
    }

    @After
    public void tearDown() throws Exception {
        ConfigResponse.setUpdateFreqInterceptor(null);
        // A download started by a test may still be running in the background, so tearDown waits
        // until the updater is idle before the server goes away.
        waitFor("update idle", new Check() {
            public boolean ok() {
                return !ResourceUpdater.isUpdating;
            }
        });
        server.stop();
    }

    /**
     * A condition that waitFor polls. It may throw, so checks can read files or the database.
     */
    interface Check {
        boolean ok() throws Exception;
    }

    /**
     * Polls every 25 ms for up to 400 tries, about 10 seconds, and fails with the given label if
     * the condition never holds.
     */
    private static void waitFor(String what, Check check) throws Exception {
        for (int i = 0; i < 400; i++) {
            if (check.ok()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out: " + what);
    }

    /** What the start does: check the state, then copy the bundled project in the background. */
    private void firstStart() throws Exception {
        RexUpdateState.checkRexState(false, null);
        RexUpdateState.startResourceInit();
        waitFor("resource init", new Check() {
            public boolean ok() {
                // Both conditions are needed: the flag alone could be set while the copy task is
                // still running.
                return RexUpdateState.rexInitialized && !RexUpdateState.initTask.isRunning();
            }
        });
    }

    private static String read(String path) throws Exception {
        return FileUtil.readFile(new File(path));
    }

    private static RexProj validProj() {
        return DaoProvider.getRexProjDao().findCurValidRexProj(false);
    }

    @Test
    public void firstStartCopiesTheBundledProjectAndPointsEntriesAtIt() throws Exception {
        final String[] called = new String[1];
        // On a first check, the callback receives an empty string and rexInitialized stays false.
        RexUpdateState.checkRexState(false, new cn.uc.gamesdk.core.Callback<String>() {
            public void callback(String s) {
                called[0] = s;
            }
        });
        assertEquals("", called[0]);
        assertFalse(RexUpdateState.rexInitialized);
        // before the copy: the pages in the assets
        assertEquals("file:///android_asset/ucgamesdk/ui/100/1001/login.html", RexUpdateState.getH5EntryPath("login"));

        firstStart();
        RexProj proj = validProj();
        assertEquals("100", proj.getRexProjNbr());
        // Seven node rows are recorded for project 100.
        assertEquals(7, DaoProvider.getRexNodeDao().findNodesByProj(proj).size());
        RexNode login = DaoProvider.getRexNodeDao().findRexNode(proj.getId(), "1001");
        assertEquals("login.html", login.getEntry());
        assertNotNull(DaoProvider.getRexFileDao().findRexFile(login.getId(), ui + "100/1001/login.css"));
        // The copy records the assets' pack time and the project folder's size. Later calls to
        // checkRexState compare against both.
        assertEquals("20240601120000", LoginCache.getDefaultPackTime());
        assertEquals(FileUtil.getDirSize(ui + "100"), LoginCache.getRexProjDirSize());

        UIRexConfCtrl.initUIHtmlEntryConf();
        String[][] entries = { { "login", "1001/login.html" }, { "pay", "1002/pay.html" },
                { "userCenter", "1003/userCenter.html" }, { "bindGuest", "1004/bindGuest.html" },
                { "forget_pwd", "1005/forget_pwd.html" }, { "1006", "1006/notice.html" } };
        for (String[] e : entries) {
            String url = RexUpdateState.getH5EntryPath(e[0]);
            assertEquals("file://" + ui + "100/" + e[1], url);
            // Each page contains "page: <name>", where the name is the entry file without its
            // folder and .html. For example, 1001/login.html gives "login".
            assertTrue(read(url.substring("file://".length())).contains("page: " + e[1].replaceAll(".*/|\\.html", "")));
        }
        assertEquals("about:blank", RexUpdateState.getH5EntryPath("blank"));
        assertTrue(UIRexConfCtrl.readFileInCurrentRexProj("conf/ui_config.json").contains("\"pages\""));
    }

    @Test
    public void aNewPackTimeOrAChangedSizeRebuildsFromTheAssets() throws Exception {
        firstStart();
        String page = ui + "100/1001/login.html";
        String original = read(page);
        // Appending to a page changes the folder size away from the value stored in LoginCache.
        FileWriter w = new FileWriter(page, true);
        w.write("<!-- changed -->");
        w.close();
        RexUpdateState.checkRexState(false, null); // the size check fails: data cleared
        assertFalse(new File(page).exists());
        assertNull(validProj());
        firstStart();
        assertEquals(original, read(page));

        // Only the pack time, set older than the assets' one, forces this rebuild. The rebuild
        // also removes the extra file and stores the assets' pack time again.
        new File(ui + "100/1001/extra.html").createNewFile(); // same size, but an older pack time
        LoginCache.setDefaultPackTime("20000101000000");
        RexUpdateState.checkRexState(false, null);
        assertFalse(RexUpdateState.rexInitialized);
        firstStart();
        assertFalse(new File(ui + "100/1001/extra.html").exists());
        assertEquals("20240601120000", LoginCache.getDefaultPackTime());
    }

    /** Runs the update check and download the way the start's system config does (update frequency 0). */
    private void updateFromSystemConfig() throws Exception {
        // An update frequency of 0 makes the system-config request start the update check and
        // download.
        server.setUpdateFreq(0);
        SystemConfigCtrl.requestSystemConfig();
        waitFor("update download", new Check() {
            public boolean ok() {
                // Done once findRexProjByState returns a project row and no update is running.
                return DaoProvider.getRexProjDao().findRexProjByState() != null && !ResourceUpdater.isUpdating;
            }
        });
        Thread.sleep(100); // the second trigger (the response's update frequency) finds the download done
    }

    private int downloads() {
        int n = 0;
        for (String call : server.getCalls()) {
            // Counts the update.package.down calls in the server's call log, one per downloaded
            // node.
            n += "update.package.down".equals(call) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void updateChangesAddsAndDeletesNodes() throws Exception {
        firstStart();
        updateFromSystemConfig();
        assertEquals(2, downloads()); // 1001 changed, 1007 added; the others are up to date
        // syncCheckUpdate applies the downloaded update and returns true on success.
        // initUIHtmlEntryConf then reloads the entry map from the updated project.
        assertTrue(RexUnzipper.syncCheckUpdate(false));
        UIRexConfCtrl.initUIHtmlEntryConf();

        assertEquals("file://" + ui + "100/1001/login.html", RexUpdateState.getH5EntryPath("login"));
        assertTrue(read(ui + "100/1001/login.html").contains("version 2"));
        assertFalse(new File(ui + "100/1001/login.css").exists()); // node.json deletion
        assertFalse(new File(ui + "100/1001/node.json").exists());
        assertTrue(read(ui + "100/1007/gift.html").contains("page: gift"));
        assertEquals("file://" + ui + "100/1007/gift.html", RexUpdateState.getH5EntryPath("1007"));
        // Node 1006 is absent from the update, so its entry resolves to null and its folder is
        // deleted.
        assertNull(RexUpdateState.getH5EntryPath("1006"));
        assertFalse(new File(ui + "100/1006").exists());
        RexProj proj = validProj();
        assertEquals(1, proj.getState());
        RexNode login = DaoProvider.getRexNodeDao().findRexNode(proj.getId(), "1001");
        assertEquals("2", login.getVer());
        assertNull(DaoProvider.getRexFileDao().findRexFile(login.getId(), ui + "100/1001/login.css"));
        assertEquals(FileUtil.getDirSize(ui + "100"), LoginCache.getRexProjDirSize());
    }

    @Test
    public void aNewProjectNumberIsAFullUpdateThatReplacesTheOldProject() throws Exception {
        firstStart();
        // A project number that differs from the installed 100 makes the updater download every
        // node.
        update.projectNbr = "200";
        assertTrue(ResourceUpdater.checkUpdate(false, validProj()));
        assertEquals(update.nodes.size(), downloads());
        assertTrue(RexUnzipper.syncCheckUpdate(false));
        UIRexConfCtrl.initUIHtmlEntryConf();
        assertEquals("200", validProj().getRexProjNbr());
        assertEquals("file://" + ui + "200/1002/pay.html", RexUpdateState.getH5EntryPath("pay"));
        // The old project's folder is removed once project 200 is valid.
        assertFalse(new File(ui + "100").exists());
    }

    @Test
    public void anUpdateThatWouldBreakAClientApiIsRefused() throws Exception {
        firstStart();
        // Dropping pay's node makes checkUpdate return false. Dropping 1003 as well under a new
        // project number is refused too, with nothing downloaded and no pending project row.
        update.nodes.remove("1002"); // pay's node
        assertFalse(ResourceUpdater.checkUpdate(false, validProj()));
        update.nodes.remove("1003");
        update.projectNbr = "200";
        assertFalse(ResourceUpdater.checkUpdate(false, validProj()));
        assertEquals(0, downloads());
        assertNull(DaoProvider.getRexProjDao().findRexProjByState());
    }

    @Test
    public void namesOutsideTheirFolderAreRefused() throws Exception {
        firstStart();
        // A node file name that leaves its folder is refused before any download, and nothing is
        // written beside the temp folder.
        update.node("1007").file = "../x";
        assertFalse(ResourceUpdater.checkUpdate(false, validProj()));
        assertEquals(0, downloads());
        String temp = UIRexConfCtrl.getRexNodeTempPath(node("../x"));
        assertFalse(new File(temp.substring(0, temp.lastIndexOf('/')), "../x").exists());

        update.node("1007").file = null;
        // A deletion outside the node's folder is ignored, so pay.html stays while the node's own
        // deletion of login.css still applies and the update succeeds.
        update.node("1001").deletes.add("../1002/pay.html");
        assertTrue(ResourceUpdater.checkUpdate(false, validProj()));
        assertTrue(RexUnzipper.syncCheckUpdate(false));
        assertTrue(new File(ui + "100/1002/pay.html").exists());
        assertFalse(new File(ui + "100/1001/login.css").exists());
    }

    private static RexNode node(String file) {
        RexNode n = new RexNode();
        n.setFile(file);
        return n;
    }

    @Test
    public void aFailedUnpackRestoresTheBundledProject() throws Exception {
        firstStart();
        // A zip entry that climbs out of the node folder makes the unpack fail. Afterwards
        // login.html is back at version 1, node 1006 is restored, and no pending project row is
        // left.
        update.node("1001").files.put("../evil.html", "x".getBytes());
        assertTrue(ResourceUpdater.checkUpdate(false, validProj()));
        assertFalse(RexUnzipper.syncCheckUpdate(false));
        assertFalse(new File(ui + "100/evil.html").exists());
        UIRexConfCtrl.initUIHtmlEntryConf();
        assertEquals("file://" + ui + "100/1001/login.html", RexUpdateState.getH5EntryPath("login"));
        assertTrue(read(ui + "100/1001/login.html").contains("version 1"));
        assertTrue(new File(ui + "100/1006/notice.html").exists());
        assertNull(DaoProvider.getRexProjDao().findRexProjByState());
    }

    @Test
    public void anAddTaskWithoutADownloadPathCountsAsPresent() {
        // An add task with no download path set is still reported as present.
        RexNodeTask task = new RexNodeTask();
        task.setOperation("A");
        ArrayList<RexNodeTask> tasks = new ArrayList<RexNodeTask>();
        tasks.add(task);
        assertTrue(RexUnzipper.isDownFilesExist(tasks));
    }

    @Test
    public void theConfigOptionOfAConfigResponseIsStored() throws Exception {
        // applyConfig stores initRexConfigOption in LoginCache. The value is cleared after the
        // check because LoginCache outlives the test.
        RexUpdateState.applyConfig(new JSONObject("{initRexConfigOption:'dev'}"));
        assertTrue(RexUpdateState.hasOption("dev"));
        LoginCache.setRexConfigOption(null);
    }
}
