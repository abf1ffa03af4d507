/*
 * Checks SystemConfigCtrl's request, store and reload cycle, and its blocking wait, against the
 * ConfigServices part of SdkServerStub. setUp clears LoginCache, so no si or config md5 from an
 * earlier test is present. The first test sets non-default values on the stub, requests the config
 * and checks that each value reaches HostConfig, TrustDomain, UploadLogCtrl, LoginCache and
 * AppContext. It then waits for the stored file and checks the recorded md5. Finally it stops the
 * server, clears those values and reloads them from the stored file.
 */
package cn.uc.gamesdk.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.uc.gamesdk.bridge.TrustDomain;
import cn.uc.gamesdk.core.AppContext;
import cn.uc.gamesdk.http.HostConfig;
import cn.uc.gamesdk.pack.LoginCache;
import cn.uc.gamesdk.util.codec.Md5Util;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.ConfigServices;
import stub.SdkServerStub;

@RunWith(RobolectricTestRunner.class)
public class SystemConfigCtrlTest {

    private SdkServerStub server;
    private ConfigServices config;

    @Before
    public void setUp() throws Exception {
        AppContext.context = RuntimeEnvironment.getApplication();
        LoginCache.getSi();
        // Drops any cached si and md5, so waitForSystemConfig cannot pass on a leftover si.
        LoginCache.getEditor().clear().commit();
        server = SdkServerStub.start(0);
        server.pointSdkHere();
        config = server.component(ConfigServices.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void requestAppliesStoresAndReloadsTheConfig() throws Exception {
        // Values distinct from any defaults, so the assertions prove they came from the response.
        config.logSize = 7;
        config.tipsInfoInterval = 321;
        config.trustDomains.add("pay.example.test");
        SystemConfigCtrl.requestSystemConfig();

        assertEquals(config.lastIssuedSi(), LoginCache.getSi());
        assertEquals(config.hostUrl("ucid"), HostConfig.getServiceHost("ucid.user.login"));
        assertEquals(config.msgUrl(), HostConfig.getMsgUrl());
        assertTrue(TrustDomain.trustDomainList.contains("pay.example.test"));
        assertEquals(7, UploadLogCtrl.getLogLimitSize());
        assertTrue(UploadLogCtrl.isErrorLogEnabled() && UploadLogCtrl.isStatLogEnabled());
        assertEquals(config.appCache, LoginCache.getAppCachePolicy());
        assertEquals(321, AppContext.tipsInfoInterval);
        assertEquals(config.firstTipsDisplayTime, AppContext.firstTipsDisplayTime);
        assertEquals(config.tipsShowBlankPeriod, AppContext.tipsShowBlankPeriod);
        assertEquals(config.apiLimitCount, AppContext.apiLimitCount);

        // the stored copy: encoded, with its md5 recorded
        File file = new File(configPath());
        String md5 = null;
        // The file and its md5 appear later than the request returns. The loop polls every 50 ms,
        // up to 100 times (about 5 s), and stops once the file's md5 equals the recorded one. If
        // they never match, the assertion below fails.
        for (int i = 0; i < 100 && (md5 == null || !md5.equals(LoginCache.getSystemConfigMd5())); i++) {
            Thread.sleep(50);
            if (!file.exists()) {
                continue;
            }
            FileInputStream in = new FileInputStream(file);
            md5 = Md5Util.getStreamMd5(in);
            in.close();
        }
        assertEquals(md5, LoginCache.getSystemConfigMd5());

        // the next start, with the stand-in gone: the stored copy is applied
        server.stop();
        HostConfig.clearScopeHostCache();
        HostConfig.setMsgUrl("");
        TrustDomain.trustDomainList.clear();
        AppContext.tipsInfoInterval = 1;
        SystemConfigCtrl.loadLocalConfig();
        assertEquals(config.hostUrl("ucid"), HostConfig.getServiceHost("ucid.user.login"));
        assertEquals(config.msgUrl(), HostConfig.getMsgUrl());
        assertTrue(TrustDomain.trustDomainList.contains("pay.example.test"));
        assertEquals(321, AppContext.tipsInfoInterval);
    }

    @Test
    public void waitIsTrueOnceAnSiIsKnownAndFalseWithTheStandInDown() {
        // True once the stub has issued an si, which is then cached.
        assertTrue(SystemConfigCtrl.waitForSystemConfig());
        assertNotNull(LoginCache.getSi());
        assertTrue(config.isIssuedSi(LoginCache.getSi()));

        // With the cache empty and the server down, no si can arrive, so the wait returns false.
        LoginCache.getEditor().clear().commit();
        server.stop();
        assertFalse(SystemConfigCtrl.waitForSystemConfig());
        assertNull(LoginCache.getSi());
    }

    /**
     * Reads the private static path by reflection.
     */
    private static String configPath() throws Exception {
        Field f = SystemConfigCtrl.class.getDeclaredField("LOCAL_CONFIG_PATH");
        f.setAccessible(true);
        return (String) f.get(null);
    }
}
