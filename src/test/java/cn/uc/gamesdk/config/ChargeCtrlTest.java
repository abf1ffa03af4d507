/*
 * Robolectric tests of ChargeCtrl.enterUPointChargePage against a local server started through
 * SdkServerStub, with LoginCtrl signing in first. A signed-in account gets SdkWebActivity with
 * business uCharge and a url under /upoint/ whose page names the account, the server id and
 * h5Recharge. Finishing that screen passes -701 to the charge listener. Server id 9 gives the busy
 * toast and no screen. A client where nobody signed in gives the busy toast plus the login screen.
 * Each test starts with its own si so client state from another test isn't reused.
 */
package cn.uc.gamesdk.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.core.AppContext;
import cn.uc.gamesdk.core.ResultDispatcher;
import cn.uc.gamesdk.http.RequestParams;
import cn.uc.gamesdk.info.GameParamInfo;
import cn.uc.gamesdk.pack.LoginCache;
import cn.uc.gamesdk.util.IoUtils;
import cn.uc.gamesdk.view.SdkWebActivity;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.SdkServerStub;

/** The top-up page against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChargeCtrlTest {

    /**
     * Busy toast text, compared exactly.
     */
    private static final String BUSY = "网络繁忙，请稍后重试";
    private SdkServerStub server;
    private Application app;
    private Activity game;
    /**
     * Last code passed to the charge listener; null until the listener is called.
     */
    private Integer chargeCode;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppContext.context = app;
        AppContext.gameParamInfo = new GameParamInfo();
        // This game id is checked later in the data of the autoLogin request.
        AppContext.gameParamInfo.setGameId(77);
        server = SdkServerStub.start(0);
        server.pointSdkHere();
        // nanoTime makes the si unique for each run.
        newClient("si-charge-" + System.nanoTime());
        game = Robolectric.buildActivity(Activity.class).setup().get();
        ResultDispatcher.setUChargeListener(new UCCallbackListener<String>() {
            public void callback(int code, String msg) {
                chargeCode = code;
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // LoginCtrl keeps a static refreshTimer after sign-in; cancelling it through reflection
        // keeps its thread from outliving the test.
        Field timer = LoginCtrl.class.getDeclaredField("refreshTimer");
        timer.setAccessible(true);
        // The timer is null when no sign-in started it.
        if (timer.get(null) != null) {
            ((Timer) timer.get(null)).cancel();
        }
    }

    /** A client with its own si (RequestParams keeps its client params once they hold an si). */
    private static void newClient(String si) throws Exception {
        LoginCache.setSi(si);
        Field f = RequestParams.class.getDeclaredField("clientParams");
        f.setAccessible(true);
        // Clearing the static field makes RequestParams build its client params again with the new
        // si.
        f.set(null, null);
    }

    /** Starts the top-up and waits until the SDK screen is started or a toast is shown. */
    private Intent charge(int serverId) throws InterruptedException {
        ChargeCtrl.enterUPointChargePage(game, serverId);
        // A dialog is showing right after the call, so the request runs in the background.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Intent started = null;
        // Up to 250 rounds of 20 ms (about 5 seconds), stopping at the first started activity or
        // toast; each round idles the main looper so posted results run.
        for (int i = 0; i < 250 && started == null && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(app).getNextStartedActivity();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // One more idle lets the dismissal run, and the dialog must be closed in both outcomes.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Null when only a toast appeared.
        return started;
    }

    @Test
    public void signedInAccountOpensItsPageAndLeavingCallsBack() throws Exception {
        assertTrue(LoginCtrl.loginByPassword("alice", "alice-pw1").isSuccess());
        Intent page = charge(2);
        assertNotNull(page);
        assertEquals(SdkWebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("uCharge", page.getStringExtra("uiBusiness"));
        String url = page.getStringExtra("url");
        assertTrue(url, url.startsWith(server.getBaseUrl() + "/upoint/"));
        // The autoLogin request carried the game id set in setUp.
        assertEquals(77, server.lastRequest("paycenter.upoint.autoLogin").getJSONObject("data").getInt("gameId"));
        // The page is fetched from the server directly to check that it was built for this account
        // and server 2.
        String html = new String(IoUtils.readBytes(new URL(url).openStream()), "UTF-8");
        assertTrue(html, html.contains("alice / 2 / h5Recharge"));
        assertNull(ShadowToast.getTextOfLatestToast());

        SdkWebActivity screen = Robolectric.buildActivity(SdkWebActivity.class, page).setup().get();
        screen.finish();
        shadowOf(Looper.getMainLooper()).idle();
        // Finishing the charge screen must report -701 to the listener registered in setUp.
        assertEquals(Integer.valueOf(-701), chargeCode);
    }

    @Test
    public void noPageOrNoSignInShowsTheBusyToast() throws Exception {
        assertTrue(LoginCtrl.loginByPassword("bob", "bob-pw22").isSuccess());
        // Server id 9 starts no screen even though bob is signed in.
        assertNull(charge(9));
        assertEquals(BUSY, ShadowToast.getTextOfLatestToast());

        // a client where nobody signed in: relogin code, busy toast and the login screen
        ShadowToast.reset();
        newClient("si-nobody");
        Intent login = charge(2);
        assertEquals(BUSY, ShadowToast.getTextOfLatestToast());
        if (login == null) {
            // The loop may stop at the toast before the login screen starts, so the
            // started-activity queue is read again.
            login = shadowOf(app).getNextStartedActivity();
        }
        assertEquals("login", login.getStringExtra("uiBusiness"));
    }
}
