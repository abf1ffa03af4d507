/*
 * Drives VipCtrl's two queries, VIP status and VIP info, through a local SdkServerStub and checks
 * what the ResultDispatcher listeners receive. setUp points the SDK at the server, stores a
 * session value in LoginCache and installs listeners that capture each callback as a code and
 * payload pair in the status and info fields. query clears both fields and then polls until both
 * are set again. Tests log in with accounts the server knows, or force an unknown session, a
 * failing service, a stopped server or no network, and then compare the captured pairs. tearDown
 * stops the server and cancels LoginCtrl's static refreshTimer if one was set.
 */
package cn.uc.gamesdk.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.core.AppContext;
import cn.uc.gamesdk.core.ResultDispatcher;
import cn.uc.gamesdk.info.PrivilegeInfo;
import cn.uc.gamesdk.info.VipInfo;
import cn.uc.gamesdk.pack.LoginCache;

import java.lang.reflect.Field;
import java.util.Timer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.SdkServerStub;

/** VIP against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VipCtrlTest {

    private SdkServerStub server;
    /**
     * Last isVip callback as {code, isVip}. It is null until the listener fires, which is how
     * query knows the callback arrived.
     */
    private Object[] status;
    /**
     * Last VIP info callback as {code, VipInfo}, with the same null-until-delivered rule as
     * status.
     */
    private Object[] info;

    @Before
    public void setUp() throws Exception {
        AppContext.context = RuntimeEnvironment.getApplication();
        server = SdkServerStub.start(0);
        server.pointSdkHere();
        LoginCache.setSi("si-vip-test");
        // Setting these listeners replaces the ones an earlier test installed, so each test's
        // callbacks land in this instance's fields.
        ResultDispatcher.setIsVipListener(new UCCallbackListener<Boolean>() {
            public void callback(int code, Boolean isVip) {
                status = new Object[] {code, isVip};
            }
        });
        ResultDispatcher.setVipInfoListener(new UCCallbackListener<VipInfo>() {
            public void callback(int code, VipInfo vipInfo) {
                info = new Object[] {code, vipInfo};
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // refreshTimer is read through reflection. setAccessible lets the static field be read
        // whatever its access modifier is.
        Field timer = LoginCtrl.class.getDeclaredField("refreshTimer");
        timer.setAccessible(true);
        if (timer.get(null) != null) {
            ((Timer) timer.get(null)).cancel();
        }
    }

    /** Runs both queries and waits for both listeners. */
    private void query() throws InterruptedException {
        // Resetting first makes the loop below wait for this round's callbacks, not for values
        // left from the previous query.
        status = null;
        info = null;
        VipCtrl.queryVipStatus(AppContext.context);
        VipCtrl.queryVipInfo(AppContext.context);
        // Waits at most 250 rounds of 20 ms, about 5 seconds, and runs queued main-looper tasks
        // each round in case a listener is delivered there. On timeout the fields stay null and
        // the asserts fail.
        for (int i = 0; i < 250 && (status == null || info == null); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void signedInAccountGetsItsVipStatusAndInfo() throws Exception {
        // The login sets the session that both queries send. The server answers this account as an
        // active VIP.
        assertTrue(LoginCtrl.loginByPassword("alice", "alice-pw1").isSuccess());
        query();
        assertArrayEquals(new Object[] {0, true}, status);
        assertEquals(0, info[0]);
        VipInfo vip = (VipInfo) info[1];
        assertEquals(1, vip.getStatus());
        assertEquals(2, vip.getGrade());
        assertEquals("2024-01-01", vip.getValidFrom());
        assertEquals("2099-12-31", vip.getValidTo());
        StringBuilder privs = new StringBuilder();
        for (PrivilegeInfo p : vip.getPrivilegeList()) {
            privs.append(p.getpId()).append('=').append(p.getEnjoy()).append(' ');
        }
        // Privileges are joined in list order as pId=enjoy, each followed by a space, so the order
        // of the returned list is part of the check.
        assertEquals("discount=1 gift=1 service=0 ", privs.toString());
        // The sid inside the data object of the last ucid.vip.info request must equal
        // AppContext.sessionId.
        JSONObject sent = server.lastRequest("ucid.vip.info").getJSONObject("data");
        assertEquals(AppContext.sessionId, sent.getString("sid"));

        // an expired VIP: success, not VIP, dates still given
        assertTrue(LoginCtrl.loginByPassword("bob", "bob-pw22").isSuccess());
        query();
        assertArrayEquals(new Object[] {0, false}, status);
        assertEquals(0, ((VipInfo) info[1]).getStatus());
        assertEquals("2021-01-01", ((VipInfo) info[1]).getValidTo());
    }

    @Test
    public void failuresMapToTheListenerCodes() throws Exception {
        // The server does not know this session id, so both listeners get -11 with a null payload.
        AppContext.sessionId = "sid-nobody";
        query();
        assertArrayEquals(new Object[] {-11, null}, status);
        assertArrayEquals(new Object[] {-11, null}, info);

        SdkServerStub.Service busy = new SdkServerStub.Service() {
            public Object handle(JSONObject request) throws SdkServerStub.Failure {
                throw new SdkServerStub.Failure(500, "busy");
            }
        };
        // With both services failing with 500, the codes differ: status gets -400 with false
        // rather than null, and info gets -401 with null.
        server.register("ucid.vip.isVip", busy);
        server.register("ucid.vip.info", busy);
        query();
        assertArrayEquals(new Object[] {-400, false}, status);
        assertArrayEquals(new Object[] {-401, null}, info);

        // With the server stopped, both listeners get -10.
        server.stop();
        query();
        assertArrayEquals(new Object[] {-10, null}, status);
        assertArrayEquals(new Object[] {-10, null}, info);

        ConnectivityManager cm = (ConnectivityManager) AppContext.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, both listeners get -12.
        shadowOf(cm).setActiveNetworkInfo(null);
        query();
        assertArrayEquals(new Object[] {-12, null}, status);
        assertArrayEquals(new Object[] {-12, null}, info);
    }
}
