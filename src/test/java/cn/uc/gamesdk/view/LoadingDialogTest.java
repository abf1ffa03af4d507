/*
 * Checks the static LoadingDialog through the dialogs Robolectric records. It covers the text,
 * spinner image and cancel row inside the dialog's content box, cancel taps, delayed hiding, reuse
 * of the same dialog, and a new dialog once the first activity is finishing. LoadingDialog keeps
 * one instance across calls, so each test dismisses it at setup and at the end.
 */
package cn.uc.gamesdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoadingDialogTest {

    private Activity activity;

    @Before
    public void setUp() {
        // The dialog instance is static and can outlive a test, so it is dismissed before a new
        // activity is built.
        LoadingDialog.dismiss();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void showsWithoutCancelButtonAndDismisses() {
        LoadingDialog.show(activity, "正在加载", null, LoadingDialog.MASK_TYPE_TRANSPARENT);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The box holds the message text at index 0, the loading image at 1 and the cancel row at
        // 2.
        ViewGroup box = box(dialog);
        assertEquals("正在加载", ((TextView) box.getChildAt(0)).getText().toString());
        assertShowsImage(box.getChildAt(1));
        // With the transparent mask type the cancel row is hidden.
        assertEquals(View.GONE, box.getChildAt(2).getVisibility());

        LoadingDialog.dismiss();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void cancelButtonCallsListenerAndHidesAfterDelay() throws Exception {
        final boolean[] cancelled = {false};
        LoadingDialog.show(activity, "正在更新", new View.OnClickListener() {
            public void onClick(View v) {
                cancelled[0] = true;
            }
        }, LoadingDialog.MASK_TYPE_CANCELABLE);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup cancel = (ViewGroup) box(dialog).getChildAt(2);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        assertShowsImage(cancel.getChildAt(0));

        // The tap runs the listener at once, but the dialog is still showing; it hides only after
        // a delay, which waitHidden waits for.
        cancel.performClick();
        assertTrue(cancelled[0]);
        assertTrue(dialog.isShowing());
        waitHidden(dialog);

        // the instance is kept: the next show reuses the dialog, dismissDelayed hides it again
        LoadingDialog.show(activity, "正在加载", null, LoadingDialog.MASK_TYPE_TRANSPARENT);
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(dialog.isShowing());
        LoadingDialog.dismissDelayed(activity);
        waitHidden(dialog);
        LoadingDialog.dismiss();
    }

    @Test
    public void aNewActivityGetsTheOverlayOnceTheFirstIsFinishing() {
        LoadingDialog.show(activity, "a", null, LoadingDialog.MASK_TYPE_TRANSPARENT);
        Dialog first = ShadowDialog.getLatestDialog();
        LoadingDialog.dismissDelayed(activity);
        // Once the owning activity is finishing, the kept dialog can no longer be used, so the
        // show below must create a new dialog for the next activity.
        activity.finish();

        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        LoadingDialog.show(next, "b", null, LoadingDialog.MASK_TYPE_TRANSPARENT);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotSame(first, dialog);
        assertTrue(dialog.isShowing());
        assertEquals("b", ((TextView) box(dialog).getChildAt(0)).getText().toString());
        LoadingDialog.dismiss();
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void iconsTakeTheirPixelSizeFromTheTextSize() {
        LoadingDialog.show(activity, "a", null, LoadingDialog.MASK_TYPE_CANCELABLE);
        ViewGroup box = box(ShadowDialog.getLatestDialog());
        int text = (int) ((TextView) box.getChildAt(0)).getTextSize();
        // The spinner is 1.7 times the text size, truncated, and the cancel icon is twice the text
        // size. For example, a 42px text gives 71px and 84px.
        assertEquals((int) (text * 1.7f), width(box.getChildAt(1)));
        assertEquals(text * 2, width(((ViewGroup) box.getChildAt(2)).getChildAt(0)));
        LoadingDialog.dismiss();
    }

    private static int width(View view) {
        return ((BitmapDrawable) view.getBackground()).getBitmap().getWidth();
    }

    /**
     * Goes from the window's content frame to the root layout, then to its first child, the row
     * that holds the text, image and cancel views.
     */
    private static ViewGroup box(Dialog dialog) {
        ViewGroup content = (ViewGroup) dialog.findViewById(android.R.id.content);
        return (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private static void assertShowsImage(View view) {
        BitmapDrawable image = (BitmapDrawable) view.getBackground();
        assertNotNull(image);
        assertTrue(image.getBitmap().getWidth() > 0);
    }

    /**
     * Polls up to 60 times at 50ms, about 3 seconds, and runs the main looper each time so that
     * posted delayed hides take effect.
     */
    private static void waitHidden(Dialog dialog) throws InterruptedException {
        for (int i = 0; i < 60 && dialog.isShowing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(dialog.isShowing());
    }
}
