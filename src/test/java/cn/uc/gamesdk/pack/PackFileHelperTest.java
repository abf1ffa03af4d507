/*
 * Checks what PackFileHelper reads from the app's pack file: the channel id, the sub-channel
 * suffix that only one request path puts into client.ex, and change detection by an MD5 kept in
 * LoginCache.
 */
package cn.uc.gamesdk.pack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.uc.gamesdk.core.AppContext;
import cn.uc.gamesdk.http.ConfigRequester;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.SdkServerStub;

@RunWith(RobolectricTestRunner.class)
public class PackFileHelperTest {

    private SdkServerStub server;

    @Before
    public void setUp() throws Exception {
        AppContext.context = RuntimeEnvironment.getApplication();
        server = SdkServerStub.start(0);
        server.pointSdkHere();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void packFileGivesChannelExParamsAndChangeState() throws Exception {
        assertEquals("2001", PackFileHelper.getChannelId(AppContext.context));

        // This postJsonString call with true puts "|ex_subChannel:101" at the end of client.ex.
        // The postData call below sends client.ex without it.
        ConfigRequester.postJsonString(null, "system.config", null, true);
        String ex = server.lastRequest("system.config").getJSONObject("client").getString("ex");
        assertTrue(ex, ex.endsWith("|ex_subChannel:101"));
        ConfigRequester.postData(null, "system.config", null);
        ex = server.lastRequest("system.config").getJSONObject("client").getString("ex");
        assertFalse(ex, ex.contains("ex_subChannel"));

        // The stored MD5 "old" does not match the current file, so the file counts as changed
        // until savePackFileMd5 stores the current value.
        LoginCache.setPackFileMd5("old");
        assertTrue(PackFileHelper.isPackFileChanged(AppContext.context));
        PackFileHelper.savePackFileMd5();
        assertFalse(PackFileHelper.isPackFileChanged(AppContext.context));
    }
}
