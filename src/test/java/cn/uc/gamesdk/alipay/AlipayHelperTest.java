/*
 * Robolectric tests of AlipayHelper.ensureAlipayPlugin against a local server started through
 * SdkServerStub. The first test runs the full flow: the download prompt, a forced failed download
 * with its failure dialog, a retry that saves the apk, and the install prompt that opens the
 * installer. The second registers the plugin package with the shadow package manager and checks
 * that no dialog appears. Because the download runs on its own thread, dialogs are found by
 * polling the main looper.
 */
package cn.uc.gamesdk.alipay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import cn.uc.gamesdk.core.AppContext;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.AlipayServices;
import stub.SdkServerStub;

@RunWith(RobolectricTestRunner.class)
public class AlipayHelperTest {

	private SdkServerStub server;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppContext.context = activity.getApplicationContext();
		server = SdkServerStub.start(0);
		// Points the SDK's requests at this server for the test.
		server.pointSdkHere();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static String title(AlertDialog dialog) {
		// String.valueOf turns a null title into "null", so the failure message can still be
		// built.
		return String.valueOf(shadowOf(dialog).getTitle());
	}

	/** Runs the main looper until a dialog with the title shows (the download runs on its own thread). */
	private static AlertDialog waitForDialog(String title) throws InterruptedException {
		// 500 rounds of 20 ms give the background download about 10 seconds, and each round first
		// runs the queued main-looper work so Handler messages are delivered.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// isShowing skips a dismissed dialog with the same title, such as the first download
			// prompt while the test waits for the second.
			if (dialog != null && title.equals(title(dialog)) && dialog.isShowing()) {
				return dialog;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no dialog " + title + ", latest: "
				+ title(ShadowAlertDialog.getLatestAlertDialog()));
	}

	private AlertDialog promptAndConfirm(AlipayHelper helper) throws InterruptedException {
		// False while the plugin is missing; the call shows the download prompt.
		assertFalse(helper.ensureAlipayPlugin());
		AlertDialog prompt = waitForDialog("确定下载?");
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return prompt;
	}

	@Test
	public void downloadsThePluginFromTheHostRootAndOffersToInstallIt() throws Exception {
		AlipayServices plugin = server.component(AlipayServices.class);
		AlipayHelper helper = new AlipayHelper(activity);

		// the first download fails: the failure dialog
		plugin.failNextDownload();
		promptAndConfirm(helper);
		waitForDialog("下载失败");
		// The failed attempt reached the server exactly once.
		assertEquals(1, plugin.getDownloads());

		// the next one saves the apk (no SD card here: the cache dir), then the install prompt
		promptAndConfirm(helper);
		AlertDialog install = waitForDialog("确定安装？");
		File apk = new File(activity.getCacheDir(), "aliuc.apk");
		// The saved file must match the apk bytes the server sent, byte for byte.
		assertArrayEquals(plugin.getApkBytes(), Files.readAllBytes(apk.toPath()));

		// installing: the file is made readable (not writable) to the installer, then the installer opens it
		install.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the queued click work before the file mode and the started intent are checked.
		shadowOf(Looper.getMainLooper()).idle();
		Set<PosixFilePermission> mode = Files.getPosixFilePermissions(apk.toPath());
		assertTrue(mode.contains(PosixFilePermission.OTHERS_READ));
		assertFalse(mode.contains(PosixFilePermission.OTHERS_WRITE));
		Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("file://" + apk.getAbsolutePath(), intent.getDataString());
		assertEquals("application/vnd.android.package-archive", intent.getType());
	}

	@Test
	public void installedPluginNeedsNoPrompt() {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.alipay.android.app";
		shadowOf(activity.getPackageManager()).installPackage(info);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(new AlipayHelper(activity).ensureAlipayPlugin());
		// The same latest dialog before and after proves that no new dialog was created.
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
	}
}
