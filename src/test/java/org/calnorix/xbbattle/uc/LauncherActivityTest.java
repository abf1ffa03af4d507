/*
 * Runs LauncherActivity under Robolectric against a local SdkServerStub and checks the SDK
 * start-up from end to end. The test points the SDK at the stub, fakes free space for the files
 * dir and records the init result code through a listener. It then builds the activity and polls
 * the main looper until the login screen intent is seen and the rex init task has stopped. The
 * server is stopped in the finally block even when an assertion fails.
 */
package org.calnorix.xbbattle.uc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.core.AppContext;
import cn.uc.gamesdk.core.ResultDispatcher;
import cn.uc.gamesdk.http.HostConfig;
import cn.uc.gamesdk.resource.update.RexUpdateState;
import cn.uc.gamesdk.view.SdkWebActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import stub.SdkServerStub;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void theStartInitialisesTheSdkAndOpensTheLoginScreen() throws Exception {
        SdkServerStub server = SdkServerStub.start(0);
        try {
            server.pointSdkHere();
            Application app = RuntimeEnvironment.getApplication();
            // Gives StatFs queries on the files dir 100000 blocks of total, free and available
            // space.
            ShadowStatFs.registerStats(app.getFilesDir(), 100000, 100000, 100000);
            // An array, so the anonymous listener can write to it; MIN_VALUE marks that the
            // callback never ran, as distinct from any real code such as 0.
            final int[] initResult = { Integer.MIN_VALUE };
            ResultDispatcher.setInitListener(new UCCallbackListener<String>() {
                public void callback(int code, String msg) {
                    initResult[0] = code;
                }
            });

            Robolectric.buildActivity(LauncherActivity.class).setup();
            assertTrue(AppContext.isInitialized);
            assertEquals(LauncherActivity.GAME_ID, AppContext.gameParamInfo.getGameId());
            assertEquals("2001", AppContext.channelId);

            Intent login = null;
            // Up to 600 rounds with a 50 ms sleep each, so about 30 seconds at most; the loop
            // stops early only once a login intent is found and initTask is no longer running.
            for (int i = 0; i < 600 && (login == null || RexUpdateState.initTask.isRunning()); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                if (login == null) {
                    // Only the first started activity is kept, so a later start cannot replace the
                    // login intent.
                    login = shadowOf(app).getNextStartedActivity();
                }
                Thread.sleep(50);
            }
            assertEquals(0, initResult[0]);
            assertTrue(AppContext.isReady);
            assertTrue(server.getCalls().contains("system.config"));
            assertEquals(server.getBaseUrl() + "/cs/msg/", HostConfig.getMsgUrl());
            assertNotNull(login);
            assertEquals(SdkWebActivity.class.getName(), login.getComponent().getClassName());
            assertEquals("login", login.getStringExtra("h5EntryKey"));
            assertTrue(RexUpdateState.rexInitialized);
            assertTrue(new File(app.getFilesDir(), "ucgamesdk/ui/100/1001/login.html").exists());
        } finally {
            server.stop();
        }
    }
}
