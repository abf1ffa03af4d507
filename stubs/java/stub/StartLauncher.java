/*
 * The host's part of the start, for local runs (the README's start command): starts the SDK server
 * stand-in on a free port, points the SDK at it, builds the app's LauncherActivity in Robolectric,
 * lets its work finish, prints what happened and stops. Not a test: surefire does not pick it up.
 */
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.core.AppContext;
import cn.uc.gamesdk.core.ResultDispatcher;
import cn.uc.gamesdk.http.HostConfig;
import cn.uc.gamesdk.resource.update.RexUpdateState;
import cn.uc.gamesdk.view.SdkWebActivity;

import org.calnorix.xbbattle.uc.LauncherActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartLauncher {

    @Test
    public void start() throws Exception {
        SdkServerStub server = SdkServerStub.start(0);
        try {
            server.pointSdkHere();
            Application app = RuntimeEnvironment.getApplication();
            // The device's free space: Robolectric reports none unless told.
            ShadowStatFs.registerStats(app.getFilesDir(), 100000, 100000, 100000);
            final int[] initResult = { Integer.MIN_VALUE };
            final CountDownLatch initDone = new CountDownLatch(1);
            ResultDispatcher.setInitListener(new UCCallbackListener<String>() {
                public void callback(int code, String msg) {
                    initResult[0] = code;
                    initDone.countDown();
                }
            });

            Robolectric.buildActivity(LauncherActivity.class).setup();
            Intent loginIntent = null;
            long deadline = System.currentTimeMillis() + 30000;
            while (System.currentTimeMillis() < deadline
                    && (initDone.getCount() > 0 || loginIntent == null || !RexUpdateState.rexInitialized
                            || RexUpdateState.initTask.isRunning())) {
                shadowOf(Looper.getMainLooper()).idle();
                if (loginIntent == null) {
                    loginIntent = shadowOf(app).getNextStartedActivity();
                }
                initDone.await(50, TimeUnit.MILLISECONDS);
            }

            System.out.println("init result: " + initResult[0] + " (ready=" + AppContext.isReady + ")");
            System.out.println("hosts from system config: " + HostConfig.scopeHostCache);
            System.out.println("msg url: " + HostConfig.getMsgUrl());
            System.out.println("resources initialised: " + RexUpdateState.rexInitialized);
            if (loginIntent != null) {
                SdkWebActivity login = Robolectric.buildActivity(SdkWebActivity.class, loginIntent).setup().get();
                WebView webView = findWebView(login.getWindow().getDecorView());
                System.out.println("login screen: " + loginIntent.getStringExtra("h5EntryKey") + " -> "
                        + (webView == null ? null : shadowOf(webView).getLastLoadedUrl()));
            } else {
                System.out.println("login screen: not opened");
            }
        } finally {
            server.stop();
        }
    }

    private static WebView findWebView(android.view.View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
