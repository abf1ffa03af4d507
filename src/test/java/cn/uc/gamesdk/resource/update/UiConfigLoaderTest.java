/*
 * Checks UiConfigLoader, UrlMatcher, UrlOrientationRule and BottomBarController against one UI
 * config, CONF. CONF is written to files/uitest/100 and made the current project by setting
 * UIRexConfCtrl's base path and URL. It lists page configs matched in order, landscape URL
 * patterns, and a bottom bar with two items. setUp writes CONF and points the project at it.
 * tearDown clears both statics so later tests do not see this project.
 */
package cn.uc.gamesdk.resource.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.uc.gamesdk.core.AppContext;
import cn.uc.gamesdk.model.web.message.H5Message;
import cn.uc.gamesdk.util.UrlMatcher;
import cn.uc.gamesdk.view.bar.BottomBarController;
import cn.uc.gamesdk.view.bar.FloatMenuListener;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The UI config of a project in the files dir (set as the current project). */
@RunWith(RobolectricTestRunner.class)
public class UiConfigLoaderTest {

    /**
     * Page order matters: the catch-all '*' comes last, so it applies only to pages the login
     * pattern misses.
     */
    private static final String CONF = "{pages:[{url:'1001/login.html*',config:{topBar:{text:'login'}}},"
            + "{url:'*',config:{topBar:{text:'other'}}}],"
            + "landscapeUrls:['2001/*'],"
            + "bottomBar:{urlPatterns:['3001/*'],items:[{text:'A',btnAction:'a'},{text:'B',btnAction:'b'}]}}";

    private String base;

    @Before
    public void setUp() throws Exception {
        AppContext.context = RuntimeEnvironment.getApplication();
        File dir = new File(AppContext.context.getFilesDir(), "uitest/100");
        new File(dir, "conf").mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, UiConfigLoader.UI_CONFIG_PATH));
        out.write(CONF.getBytes("UTF-8"));
        out.close();
        setProject(dir.getAbsolutePath(), "file://" + dir.getAbsolutePath());
        base = UIRexConfCtrl.currentRexProjUrl;
    }

    @After
    public void tearDown() throws Exception {
        setProject("", "");
    }

    @Test
    public void pageConfigIsTheFirstMatchOfTheProjectRelativeUrl() {
        // The project prefix and the "?a=1" before the fragment are dropped, while "#!reg" is
        // kept. A URL outside the project keeps its host, and a query inside the fragment stays.
        assertEquals("1001/login.html#!reg", UiConfigLoader.toMatchUrl(base + "/1001/login.html?a=1#!reg"));
        assertEquals("http://h/p#!x?y=1", UiConfigLoader.toMatchUrl("http://h/p?q=1#!x?y=1"));
        // The pattern '1001/login.html*' matches because '*' covers "#!reg". Any other page falls
        // to '*' and gets "other".
        assertEquals("login", UiConfigLoader.loadConfig(base + "/1001/login.html?a=1#!reg").optJSONObject("topBar").optString("text"));
        assertEquals("other", UiConfigLoader.loadConfig(base + "/1002/index.html").optJSONObject("topBar").optString("text"));

        assertTrue(UrlMatcher.matches("a/b/c.html", "a/*.html"));
        assertFalse(UrlMatcher.matches("a/b/c.htm", "a/*.html"));
        assertFalse(UrlMatcher.matches("xa/b", "a/*"));

        UrlOrientationRule rule = new UrlOrientationRule();
        // 2001/pay.html matches landscapeUrls, while login.html does not.
        assertTrue(rule.supportsLandscape(base + "/2001/pay.html"));
        assertFalse(rule.supportsLandscape(base + "/1001/login.html"));
    }

    @Test
    public void bottomBarShowsItemsMarksCurrentEntryAndSwitchesEntry() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BottomBarController bar = new BottomBarController(activity);
        // The bar takes its urlPatterns from the current project's config.
        assertEquals(Arrays.asList("3001/*"), bar.getConfig().getUrlPatterns());
        final boolean[] cleared = {false};
        bar.setFloatMenuListener(new FloatMenuListener() {
            public void onClearHistory() {
                cleared[0] = true;
            }
        });
        // Both messages go through the bar's handler. Idling the main looper runs them before the
        // view is inspected.
        bar.getHandler().sendEmptyMessage(BottomBarController.MSG_INIT_ITEMS);
        // Opening entry "a" marks item A as the current one.
        bar.getHandler().obtainMessage(BottomBarController.MSG_ENTRY_OPENED, new H5Message("a", null, null)).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();

        LinearLayout view = (LinearLayout) bar.getView();
        assertEquals(2, view.getChildCount());
        Button a = (Button) view.getChildAt(0);
        Button b = (Button) view.getChildAt(1);
        assertEquals("B", b.getText().toString());
        // The current item's text color differs from the other item's.
        assertNotEquals(a.getCurrentTextColor(), b.getCurrentTextColor());

        a.performClick(); // already open
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Clicking the other item calls onClearHistory and starts an activity whose h5EntryKey
        // extra is "b".
        b.performClick();
        assertTrue(cleared[0]);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("b", next.getStringExtra("h5EntryKey"));
    }

    /**
     * rexProjBasePath is set through reflection, and currentRexProjUrl is set directly.
     */
    private static void setProject(String basePath, String url) throws Exception {
        Field f = UIRexConfCtrl.class.getDeclaredField("rexProjBasePath");
        f.setAccessible(true);
        f.set(null, basePath);
        UIRexConfCtrl.currentRexProjUrl = url;
    }
}
