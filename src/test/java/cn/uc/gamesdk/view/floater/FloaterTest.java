package cn.uc.gamesdk.view.floater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import cn.uc.gamesdk.core.AppContext;
import cn.uc.gamesdk.store.SettingsStore;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Robolectric tests of Floater: where its window is placed and saved, the tap menu, and the count
 * badge.
 */
@RunWith(RobolectricTestRunner.class)
public class FloaterTest {

	private Activity activity;
	private int screenWidth;
	private int screenHeight;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppContext.context = activity.getApplicationContext();
		screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
		screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
	}

	/** The floater's window root (bubble in its badge container), or null when not shown. */
	private LinearLayout floaterRoot() {
		// The window manager can hold other windows, so the floater is picked by its view
		// structure: a LinearLayout whose first child is a FrameLayout holding a BubbleView.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
			if (v instanceof LinearLayout && ((ViewGroup) v).getChildAt(0) instanceof FrameLayout
					&& ((FrameLayout) ((ViewGroup) v).getChildAt(0)).getChildAt(0) instanceof BubbleView) {
				return (LinearLayout) v;
			}
		}
		return null;
	}

	private BubbleView bubble() {
		// The bubble is child 0 and the badge is child 1 of the badge container. Both helpers
		// throw NullPointerException while the floater is not shown.
		return (BubbleView) ((FrameLayout) floaterRoot().getChildAt(0)).getChildAt(0);
	}

	private BadgeView badge() {
		return (BadgeView) ((FrameLayout) floaterRoot().getChildAt(0)).getChildAt(1);
	}

	private WindowManager.LayoutParams place() {
		return (WindowManager.LayoutParams) floaterRoot().getLayoutParams();
	}

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// The coordinates are relative to the bubble. The event is recycled right after dispatch,
		// so nothing may keep it.
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		bubble().dispatchTouchEvent(e);
		e.recycle();
	}

	/** A drag of (dx, dy); the finger stays on the same point of the bubble, which follows it. */
	private void drag(int dx, int dy) {
		touch(MotionEvent.ACTION_DOWN, 10, 10);
		// Without this pause the move would come within the 25ms throttle after the down and could
		// be dropped, so no drag would happen.
		pause();
		touch(MotionEvent.ACTION_MOVE, 10 + dx, 10 + dy);
		// The bubble has moved under the finger, so the finger is again at (10, 10) relative to
		// the bubble.
		touch(MotionEvent.ACTION_UP, 10, 10);
	}

	/** Moves are handled at most every 25ms (clock of the test and of the machine). */
	private void pause() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
		try {
			Thread.sleep(30);
		} catch (InterruptedException e) {
			// An interrupt fails the test rather than cutting the pause short.
			throw new AssertionError(e);
		}
	}

	private void tap() {
		touch(MotionEvent.ACTION_DOWN, 10, 10);
		touch(MotionEvent.ACTION_UP, 10, 10);
	}

	private void sendCount(int number) {
		activity.sendBroadcast(new Intent("uc.bubble.update.action").putExtra("number", number));
		// The broadcast is delivered on the main looper, so it is run before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Floater showFloater(double x, double y) {
		Floater floater = new Floater();
		floater.attach(activity);
		floater.show(x, y, true);
		return floater;
	}

	@Test
	public void showTapMenuBadgeAndHide() {
		Floater floater = showFloater(-1, -1);
		// nothing saved yet: the config's default place, the left edge at 30% of the height
		assertEquals(0, place().x);
		// The multiplication comes before the integer division. For example, a height of 800 gives
		// 24000 / 100 = 240.
		assertEquals((int) (screenHeight * 30.0) / 100, place().y);
		BubbleView bubble = bubble();
		BadgeView badge = badge();
		Drawable closedLook = bubble.getDrawable();

		// a tap on the left half opens the menu to the right of the bubble, items from the config
		tap();
		PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		assertFalse(floater.menuClosed);
		// The open menu gives the bubble another drawable. The assertSame after the second tap
		// checks that the same object comes back.
		assertNotSame(closedLook, bubble.getDrawable());
		LinearLayout items = (LinearLayout) ((ViewGroup) popup.getContentView()).getChildAt(0);
		assertEquals(2, items.getChildCount());
		// a second tap closes it
		tap();
		assertFalse(popup.isShowing());
		assertSame(closedLook, bubble.getDrawable());

		// choosing an item closes the menu (FloatMenuListener.onMenuClose) and opens its screen
		tap();
		assertTrue(popup.isShowing());
		items.getChildAt(0).performClick();
		assertFalse(popup.isShowing());
		assertTrue(floater.menuClosed);
		Intent screen = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals("userCenter", screen.getStringExtra("h5EntryKey"));

		// the count broadcast sets the badge
		sendCount(5);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("5", badge.getLabel());

		// hide removes the window and stops listening
		floater.hide();
		assertNull(floaterRoot());
		// After hide the receiver is gone, so the badge keeps 5.
		sendCount(7);
		assertEquals("5", badge.getLabel());
		// shown and hidden again, then detached: the receiver is not unregistered twice
		floater.show(-1, -1, true);
		floater.hide();
		floater.detach();
	}

	@Test
	public void dragSnapsToTheNearerEdgeAndThePlaceIsKept() {
		Floater floater = showFloater(0, 50);
		// The y argument of 50 places the bubble at half the height. For example, a height of 800
		// gives 400.
		int y = screenHeight / 2;
		assertEquals(0, place().x);
		assertEquals(y, place().y);
		// The X and Y keys are this prefix plus "X" or "Y", for example
		// "android.app.ActivityPORTRAIT_X".
		String key = Activity.class.getName() + "PORTRAIT_";

		// dropped at the middle less half a bubble: snaps to the right edge, and the place is saved
		int bubbleWidth = bubble().getLayoutParams().width;
		// The bubble starts at x 0, so this puts its centre on the middle of the screen. For
		// example, a width of 480 and a bubble of 60 give dx 210 and a centre at 240. A centre on
		// the middle snaps right, to x = screenWidth rather than screenWidth less the bubble
		// width.
		drag(screenWidth / 2 - bubbleWidth / 2, 20);
		assertEquals(screenWidth, place().x);
		assertEquals(y + 20, place().y);
		assertEquals(screenWidth, SettingsStore.getInt(activity, key + "X", -1));
		assertEquals(y + 20, SettingsStore.getInt(activity, key + "Y", -1));

		// dropped one pixel left of that: snaps to the left edge
		drag(-(screenWidth / 2 + bubbleWidth / 2 + 1), 0);
		assertEquals(0, place().x);
		assertEquals(0, SettingsStore.getInt(activity, key + "X", -1));

		// a move within the touch slop is no drag: nothing saved, the up is a tap
		drag(3, 0);
		assertEquals(0, SettingsStore.getInt(activity, key + "X", -1));
		assertFalse(floater.menuClosed);

		// the saved place wins over the given one on the next show
		floater.hide();
		showFloater(100, 10);
		assertEquals(0, place().x);
		assertEquals(y + 20, place().y);
	}

	@Test
	public void badgeNumberRule() {
		Floater floater = showFloater(-1, -1);
		BadgeView badge = badge();
		assertEquals(View.GONE, badge.getVisibility());

		sendCount(100);
		// Counts above 99 are shown as "N".
		assertEquals("N", badge.getLabel());
		assertEquals(View.VISIBLE, badge.getVisibility());
		sendCount(99);
		assertEquals("99", badge.getLabel());

		// 0 hides the badge, and closing the menu does not bring it back
		sendCount(0);
		assertEquals(View.GONE, badge.getVisibility());
		// These two taps open and then close the menu.
		tap();
		tap();
		assertEquals(View.GONE, badge.getVisibility());

		// a count while the menu is open is shown only once it closes
		tap();
		sendCount(3);
		// The label is updated at once, but the badge stays hidden while the menu is open.
		assertEquals("3", badge.getLabel());
		assertEquals(View.GONE, badge.getVisibility());
		tap();
		assertTrue(floater.menuClosed);
		assertEquals(View.VISIBLE, badge.getVisibility());
	}
}
