/*
 * Runs TipsCtrl's fetch-and-show cycle on Robolectric loopers. Tips are fetched from the
 * TipsServices part of SdkServerStub, stored through TipsInfoDao and shown as TipsView windows in
 * the WindowManager. setUp fakes a signed-in ucid, sets every tip timing to one second and makes
 * the app's package the top running task. The second test checks that pausePoller and resumePoller
 * flip the enabled flag of the TipsNotification held in TipsCtrl.
 */
package cn.uc.gamesdk.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cn.uc.gamesdk.core.AppContext;
import cn.uc.gamesdk.dao.tips.TipsInfoDao;
import cn.uc.gamesdk.http.HostConfig;
import cn.uc.gamesdk.model.TipsInfo;
import cn.uc.gamesdk.tips.TipsNotification;
import cn.uc.gamesdk.view.TipsView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stub.SdkServerStub;
import stub.TipsServices;

@RunWith(RobolectricTestRunner.class)
public class TipsCtrlTest {

    private SdkServerStub server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppContext.context = app;
        server = SdkServerStub.start(0);
        server.pointSdkHere();
        // Sends tip fetches to the stub's /msg/ path.
        HostConfig.setMsgUrl(server.getBaseUrl() + "/msg/");
        // a signed-in account, and the timings that system config would set (seconds)
        AppContext.ucid = 1001;
        AppContext.isLoggedIn = true;
        AppContext.tipsInfoInterval = 1;
        AppContext.firstTipsDisplayTime = 1;
        AppContext.tipsShowBlankPeriod = 1;
        TipsCtrl.stopTips(); // drops a fetch that an earlier sign-in in this JVM may have scheduled
        // Clears the stopped state, so scheduling works again.
        TipsCtrl.resumeTips();
        // the game is the top task
        RunningTaskInfo game = new RunningTaskInfo();
        game.baseActivity = new ComponentName(app.getPackageName(), "Game");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(game));
    }

    @After
    public void tearDown() {
        TipsCtrl.stopTips();
        TipsCtrl.resumeTips();
        // Runs pending window removals before the server goes away.
        ShadowLooper.idleMainLooper();
        server.stop();
    }

    @Test
    public void fetchedTipsShowOneByOneInPriorityOrderAndLeave() throws Exception {
        // Three tips for account 0. Tip 7 has priority 2, type 2 and a relative contentUrl. Tip 9
        // has priority 1 and type 1. Tip 8 has endIn -1, i.e. already expired. The #...# markers
        // do not appear in the shown text.
        server.component(TipsServices.class).put(0, new JSONArray("["
                + "{msgId:7, content:'second #b#', contentUrl:'/tips/7', priority:2, displayTime:1, msgType:2, msgRate:0},"
                + "{msgId:9, content:'first #a#', priority:1, displayTime:1, msgType:1, msgRate:1},"
                + "{msgId:8, content:'gone', priority:0, displayTime:1, msgType:1, endIn:-1}]"));

        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // the first layout of a TipsView under Robolectric is slow (class loading): do it before the timed run
        TipsView warm = new TipsView(app);
        warm.setMessage("warm #up#");
        wm.addView(warm, new WindowManager.LayoutParams());
        ShadowLooper.idleMainLooper();
        wm.removeView(warm);

        TipsCtrl.scheduleTipsFetch();
        // The fetch and poll run on AppContext.asyncHandler's looper, which idleFor advances in
        // virtual time.
        ShadowLooper async = shadowOf(AppContext.asyncHandler.getLooper());
        async.idleFor(Duration.ofSeconds(1)); // fetch after tipsInfoInterval, then the poll is posted
        // Priority 1 comes before priority 2, so a lower value is shown first.
        assertEquals(Arrays.asList(9, 7), msgIds()); // stored for the account, the expired one dropped
        async.idleFor(Duration.ofSeconds(1)); // the poll after firstTipsDisplayTime

        ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) shadowOf(wm);
        List<String> seen = new ArrayList<String>();
        String showing = null;
        long deadline = System.currentTimeMillis() + 15000;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Runs for at most 15 s of wall time, or until four changes are seen.
        while (System.currentTimeMillis() < deadline && seen.size() < 4) {
            // one main-thread task at a time, so a tip that comes and goes within one idle is seen
            if (main.isIdle()) {
                Thread.sleep(10);
                continue;
            }
            main.runOneTask();
            String now = null;
            for (View v : windows.getViews()) {
                if (v instanceof TipsView) {
                    // Child 1 of a TipsView is the TextView with the message.
                    now = ((TextView) ((TipsView) v).getChildAt(1)).getText().toString();
                }
            }
            // Records a change whenever the shown text differs from the last one, including a tip
            // disappearing ("left").
            if (now == null ? showing != null : !now.equals(showing)) {
                seen.add(now == null ? "left" : now);
                showing = now;
            }
        }

        assertEquals(Arrays.asList("first a", "left", "second b", "left"), seen);
        // the type-1 tip was removed once shown; the other stays for a later poll
        assertEquals(Arrays.asList(7), msgIds());
        // The relative contentUrl is stored as an absolute URL on the stub's base.
        assertEquals(server.getBaseUrl() + "/tips/7", new TipsInfoDao().loadPendingTips().peek().getContentUrl());
    }

    @Test
    public void pausePollerPausesTheTipsAndResumePollerResumesThem() throws Exception {
        Field poller = TipsCtrl.class.getDeclaredField("tipsPoller");
        Field enabled = TipsNotification.class.getDeclaredField("enabled");
        poller.setAccessible(true);
        enabled.setAccessible(true);
        TipsNotification tips = new TipsNotification();
        // Puts a fresh TipsNotification in TipsCtrl's static field. The field is set back to null
        // at the end.
        poller.set(null, tips);

        TipsCtrl.pausePoller();
        assertFalse(enabled.getBoolean(tips));
        TipsCtrl.resumePoller();
        assertTrue(enabled.getBoolean(tips));
        poller.set(null, null);
    }

    private static List<Integer> msgIds() {
        List<Integer> ids = new ArrayList<Integer>();
        for (TipsInfo t : new TipsInfoDao().loadPendingTips()) {
            ids.add(t.getMsgId());
        }
        return ids;
    }
}
