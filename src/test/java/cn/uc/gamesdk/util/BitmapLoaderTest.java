/*
 * Checks the crash handler that BitmapLoader installs as the default uncaught-exception handler,
 * by calling it directly with a made-up exception. The test then expects three effects in order:
 * the error is written to the error log files, a toast with the exit message is posted to the main
 * looper, and a home-screen intent is started. The previous default handler is put back
 * afterwards, so later tests run without the crash handler.
 */
package cn.uc.gamesdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import cn.uc.gamesdk.core.AppContext;
import cn.uc.gamesdk.log.LogFileUtil;
import cn.uc.gamesdk.log.LogStorage;
import cn.uc.gamesdk.log.LogType;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BitmapLoaderTest {

	@Test
	public void crashHandlerRunsTheExitHooksAndShowsTheMessage() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The handler and the log code read the shared AppContext.context, so it must be set
		// before the handler is installed.
		AppContext.context = app;
		final Intent[] home = new Intent[1];
		// The handler ends by opening the home screen and exiting the process: this context
		// records that intent and throws, which the handler catches, so the test JVM lives on.
		Context context = new ContextWrapper(app) {
			@Override
			public void startActivity(Intent intent) {
				home[0] = intent;
				throw new IllegalStateException("no home screen in the test");
			}
		};
		// The handler replaces a JVM-wide default, so the old one is saved here and restored in
		// the finally block.
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		try {
			BitmapLoader.installCrashHandler(context);
			// Calling the handler directly, instead of throwing on a thread, keeps the crash
			// inside this test method.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
					new IllegalStateException("crash-for-test"));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}

		// ExitHandler wrote the buffered error line to the log file
		StringBuilder logs = new StringBuilder();
		// The test does not choose a storage location, so it reads every error log directory; a
		// null directory or a missing folder (listFiles gives null) is skipped.
		for (LogStorage storage : LogStorage.values()) {
			String dir = LogFileUtil.getLogDir(LogType.ERROR, storage);
			File[] files = dir == null ? null : new File(dir).listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				logs.append(new String(Files.readAllBytes(files[i].toPath()), "UTF-8"));
			}
		}
		assertTrue(logs.toString(), logs.indexOf("handleUncaughtException") >= 0
				&& logs.indexOf("crash-for-test") >= 0);

		// The toast is posted to the main looper, so the looper has to run its queued work before
		// the toast text can be read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("很抱歉，程序出现异常，即将退出。", ShadowToast.getTextOfLatestToast());
		assertTrue(home[0].hasCategory(Intent.CATEGORY_HOME));
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, home[0].getFlags());
	}
}
