/*
 * Checks SdkWebActivity, the web screen opened with a business name and either an H5 entry key or
 * a URL. setUp points every business listener in ResultDispatcher at a shared map, so a test can
 * read the status code each business gets when the screen is closed. The tests drive the screen
 * through its intent, setUIConfig, the WebView's client callbacks and the back key, and they reach
 * private views through reflection. Other tests cover state restore after recreation, the relogin
 * response that opens the login page, and PageTracker opening a URL page.
 */
package cn.uc.gamesdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.bridge.TrustDomain;
import cn.uc.gamesdk.bridge.WebBridge;
import cn.uc.gamesdk.config.BusinessHolder;
import cn.uc.gamesdk.config.PageTracker;
import cn.uc.gamesdk.config.TipsCtrl;
import cn.uc.gamesdk.core.AppContext;
import cn.uc.gamesdk.core.ResultDispatcher;
import cn.uc.gamesdk.http.ConfigResponse;
import cn.uc.gamesdk.info.OrderInfo;
import cn.uc.gamesdk.resource.update.RexUpdateState;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class SdkWebActivityTest {

    private Application app;
    /**
     * Holds the last status code each listener received, keyed by business name.
     */
    private final Map<String, Integer> codes = new HashMap<String, Integer>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppContext.context = app;
        ResultDispatcher.setLoginListener(listener("login"));
        ResultDispatcher.setUserCenterListener(listener("userCenter"));
        ResultDispatcher.setActivateGuestListener(listener("bindGuest"));
        ResultDispatcher.setUChargeListener(listener("uCharge"));
        ResultDispatcher.putBusinessListener("gift", listener("gift"));
        // The pay listener receives an OrderInfo rather than a String, so it cannot use the shared
        // listener helper.
        ResultDispatcher.setPayListener(new UCCallbackListener<OrderInfo>() {
            public void callback(int statusCode, OrderInfo data) {
                codes.put("pay", statusCode);
            }
        });
    }

    @Test
    public void loginScreenLoadsItsEntryAndBackToGameCallsBackCancel() throws Exception {
        SdkWebActivity a = open("login", null).get();
        // A null action bar shows the screen uses no platform action bar.
        assertNull(a.getActionBar()); // the SDK's own top bar is the first row
        String entry = RexUpdateState.getH5EntryPath("login");
        assertNotNull(entry);
        assertEquals(entry, shadowOf(webView(a)).getLastLoadedUrl());

        SimpleButton backGame = field(a, SdkWebActivity.class, "backGameButton");
        backGame.performClick();
        idle();
        assertTrue(a.isFinishing());
        // Closing the login screen with the back-to-game button is expected to report -600 to the
        // login listener.
        assertEquals(Integer.valueOf(-600), codes.get("login"));
    }

    @Test
    public void leavingCallsBackPerBusiness() throws Exception {
        // A loopback address on port 9, so the test never depends on a real server; the shadow
        // WebView only records the URL.
        String url = "http://127.0.0.1:9/upay/h5Recharge";
        String[] business = {"pay", "userCenter", "bindGuest", "uCharge", "gift"};
        // These codes pair with the business names by index; for example, closing "pay" reports
        // -500 and closing "bindGuest" reports -900.
        int[] expected = {-500, 0, -900, -701, 0};
        for (int i = 0; i < business.length; i++) {
            // Only uCharge is opened with a URL; the others load their H5 entry path.
            boolean isUrl = "uCharge".equals(business[i]);
            SdkWebActivity a = open(business[i], isUrl ? url : null).get();
            assertEquals(isUrl ? url : RexUpdateState.getH5EntryPath(business[i]), shadowOf(webView(a)).getLastLoadedUrl());
            a.finish();
            idle();
            assertEquals(business[i], Integer.valueOf(expected[i]), codes.get(business[i]));
        }
    }

    @Test
    public void uiConfigSetsTopBarAndButtons() throws Exception {
        SdkWebActivity a = open("userCenter", null).get();
        ShadowWebView web = shadowOf(webView(a));
        SimpleButton backPage = field(a, SdkWebActivity.class, "backPageButton");
        SimpleButton backGame = field(a, SdkWebActivity.class, "backGameButton");

        // Top bar shown with a title, back-page button asked to show, back-game button hidden, and
        // a white web background.
        a.setUIConfig(new JSONObject("{topBar:{visible:true,text:'充值'},topBarBtnBackPage:{visible:true,btnAction:'backPage'},"
                + "topBarBtnBackGame:{visible:false},webview:{backgroundColor:'#FFFFFF'}}"));
        assertEquals(View.VISIBLE, ((View) field(a, SdkWebActivity.class, "topBarView")).getVisibility());
        assertEquals("充值", ((TextView) field(a, SdkWebActivity.class, "topBarTitle")).getText().toString());
        // The back-page button stays hidden even when asked to show, because the WebView has no
        // history yet.
        assertEquals(View.GONE, backPage.getVisibility()); // no history yet
        assertEquals(View.GONE, backGame.getVisibility());
        assertEquals(0xFFFFFFFF, web.getBackgroundColor());

        // Once the WebView reports history, the same config shows the button, and a tap calls
        // goBack.
        web.setCanGoBack(true);
        a.setUIConfig(new JSONObject("{topBarBtnBackPage:{visible:true,btnAction:'backPage'}}"));
        assertEquals(View.VISIBLE, backPage.getVisibility());
        backPage.performClick();
        assertEquals(1, web.getGoBackInvocations());

        // another action is handed to the page as an event
        a.setUIConfig(new JSONObject("{topBarBtnBackPage:{visible:true,btnAction:'share'}}"));
        backPage.performClick();
        assertTrue(web.getLastLoadedUrl().startsWith("javascript:") && web.getLastLoadedUrl().contains("action : 'share'"));

        // a persistently hidden back button: the back key neither goes back nor leaves
        a.setUIConfig(new JSONObject("{topBarBtnBackPage:{visible:false,visiblePersist:true}}"));
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(a.isFinishing());
    }

    @Test
    public void historyAndPageCallbacksDriveBackButtonAndBackKey() throws Exception {
        SdkWebActivity a = open("login", null).get();
        WebView view = webView(a);
        ShadowWebView web = shadowOf(view);
        WebViewClient client = web.getWebViewClient();
        SimpleButton backPage = field(a, SdkWebActivity.class, "backPageButton");
        String url = web.getLastLoadedUrl();

        web.setCanGoBack(true);
        // A history update is what makes the back button's visibility match canGoBack.
        client.doUpdateVisitedHistory(view, url, false);
        assertEquals(View.VISIBLE, backPage.getVisibility());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, web.getGoBackInvocations());

        // the page tells its script whether the top bar shows
        View topBar = field(a, SdkWebActivity.class, "topBarView");
        // After a page finishes loading, the screen runs script that tells the page whether the
        // top bar is visible.
        client.onPageStarted(view, url, null);
        client.onPageFinished(view, url);
        assertTrue(web.getLastLoadedUrl().contains("topBarChanged', { visible : " + (topBar.getVisibility() == View.VISIBLE)));

        // links: trusted domains stay in the screen, others go to the browser
        TrustDomain.trustDomainList.add("pay.example.test");
        assertFalse(client.shouldOverrideUrlLoading(view, "http://m.pay.example.test/a"));
        assertTrue(client.shouldOverrideUrlLoading(view, "http://other.test/a"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());

        // the RAM cache is cleared once, before the next page
        WebBridge.toClearWebviewRAMCacheOnce();
        a.loadUrl(url);
        assertTrue(web.wasClearCacheCalled() && !web.didClearCacheIncludeDiskFiles());

        web.setCanGoBack(false);
        client.doUpdateVisitedHistory(view, url, false);
        assertEquals(View.GONE, backPage.getVisibility());
        // With no history left, the back key closes the screen.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
    }

    @Test
    public void aFinishedPageWithHistoryShowsTheBackButton() throws Exception {
        SdkWebActivity a = open("login", null).get();
        ShadowWebView web = shadowOf(webView(a));
        web.setCanGoBack(true);
        web.getWebViewClient().onPageFinished(webView(a), web.getLastLoadedUrl());
        assertEquals(View.VISIBLE, ((View) field(a, SdkWebActivity.class, "backPageButton")).getVisibility());
    }

    /**
     * Saves state from one screen, changes AppContext.nick, then builds a second screen from that
     * state. The test expects the saved nick to be written back and the restored screen to finish
     * itself.
     */
    @Test
    public void recreatedScreenRestoresGlobalsAndCloses() {
        Intent intent = intent("userCenter", null);
        ActivityController<SdkWebActivity> first = Robolectric.buildActivity(SdkWebActivity.class, intent).setup();
        AppContext.nick = "saved-nick";
        Bundle state = new Bundle();
        first.saveInstanceState(state);
        first.pause().stop().destroy();
        AppContext.nick = "changed";

        ActivityController<SdkWebActivity> second = Robolectric.buildActivity(SdkWebActivity.class, intent)
                .create(state).start().restoreInstanceState(state);
        assertEquals("saved-nick", AppContext.nick);
        assertTrue(second.get().isFinishing());
    }

    @Test
    public void reloginCodeOpensLoginAndStopsTips() throws Exception {
        TipsCtrl.resumeTips();
        // Building a ConfigResponse whose state code is 11 is enough to start the login screen and
        // switch off tips fetching.
        new ConfigResponse("ucid.user.getInfo", "{\"id\":1,\"state\":{\"code\":11,\"msg\":\"relogin\"},\"data\":{}}");
        idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SdkWebActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("login", next.getStringExtra("h5EntryKey"));
        assertFalse((Boolean) field(null, TipsCtrl.class, "fetchEnabled"));

        // a url page is opened with its business
        PageTracker.enterPage("uCharge", "http://127.0.0.1:9/p");
        next = shadowOf(app).getNextStartedActivity();
        assertEquals("http://127.0.0.1:9/p", next.getStringExtra("url"));
        assertEquals("uCharge", next.getStringExtra("uiBusiness"));
        assertEquals("uCharge", BusinessHolder.current.getBusiness());
    }

    private ActivityController<SdkWebActivity> open(String business, String url) {
        return Robolectric.buildActivity(SdkWebActivity.class, intent(business, url)).setup();
    }

    /**
     * A URL and an H5 entry key are never both set: the url extra wins, and otherwise the business
     * name is the entry key.
     */
    private Intent intent(String business, String url) {
        Intent intent = new Intent(app, SdkWebActivity.class);
        intent.putExtra("uiBusiness", business);
        if (url != null) {
            intent.putExtra("url", url);
        } else {
            intent.putExtra("h5EntryKey", business);
        }
        intent.putExtra(SdkWebActivity.ACTIVITY_WORK_TYPE, SdkWebActivity.ACTIVITY_WORK_TYPE_WEBVIEW);
        return intent;
    }

    private UCCallbackListener<String> listener(final String business) {
        return new UCCallbackListener<String>() {
            public void callback(int statusCode, String data) {
                codes.put(business, statusCode);
            }
        };
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The webView field is declared on WebBridge, so it is read through that class.
     */
    private static WebView webView(WebBridge a) throws Exception {
        return field(a, WebBridge.class, "webView");
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object target, Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(target);
    }
}
