/*
 * Checks the SDK's custom views against a Robolectric activity: the input field with a clear
 * button, SimpleButton configured from JSON, BitmapButton drawing the bitmap for its state, and
 * the check-box state drawable. Each test sets AppContext.context first, because the views read
 * sizes and asset images through it. BitmapButton drawing is checked by passing a recording canvas
 * straight to onDraw.
 */
package cn.uc.gamesdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.ImageView;

import cn.uc.gamesdk.core.AppContext;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The views convert dp with AppContext.dipToPx and load asset images, so the shared
		// context must be set before any view is built.
		AppContext.context = activity.getApplicationContext();
	}

	@Test
	public void clearButtonShowsWithTextAndClearsIt() {
		ClearableInputView input = new ClearableInputView(activity, 0x7f0a0001);
		// Child 0 is not used here; child 1 is the clear button, hidden while the field is empty.
		ImageView clear = (ImageView) input.getChildAt(1);
		assertNotNull(clear.getBackground()); // uc_delete.png from the assets
		assertEquals(View.GONE, clear.getVisibility());

		input.getInputField().setText("abc");
		assertEquals(View.VISIBLE, clear.getVisibility());
		clear.performClick();
		assertEquals("", input.getInputField().getText().toString());
		assertEquals(View.GONE, clear.getVisibility());
	}

	@Test
	public void simpleButtonAppliesColoursShapeTextAndAction() throws Exception {
		SimpleButton button = new SimpleButton(activity);
		button.applyConfig(new JSONObject("{colorEnabled:'#112233',colorPressed:'#445566',"
				+ "borderColor:'#778899',btnShape:'back',text:'OK',btnAction:'close'}"));
		// back shape: fill and outline layers in the given colours, 4dp more left padding
		LayerDrawable back = (LayerDrawable) button.getBackground();
		assertEquals(Color.parseColor("#112233"), ((ShapeDrawable) back.getDrawable(0)).getPaint().getColor());
		assertEquals(Color.parseColor("#778899"), ((ShapeDrawable) back.getDrawable(1)).getPaint().getColor());
		assertEquals(Paint.Style.STROKE, ((ShapeDrawable) back.getDrawable(1)).getPaint().getStyle());
		// The back shape's height is 37dp minus 10 pixels, and its width is 1.5 times that height.
		// For example, if dipToPx(37) gives 37, the height is 27 and the width is (int) 40.5 = 40.
		int height = AppContext.dipToPx(37) - 10;
		assertEquals((int) (height * 1.5), back.getIntrinsicWidth());
		// The back shape gives 19dp of left padding, against 15dp for the rect shape checked
		// below.
		assertEquals(AppContext.dipToPx(19), button.getPaddingLeft());
		assertEquals("OK", button.getText().toString());
		assertEquals("close", button.getAction());

		// an unknown shape keeps the back shape; "rect" gives the pressed selector
		button.applyConfig(new JSONObject("{btnShape:'round'}"));
		assertTrue(button.isBackShape());
		button.applyConfig(new JSONObject("{btnShape:'rect'}"));
		StateListDrawable rect = (StateListDrawable) button.getBackground();
		// The test expects state drawable 0 to carry the enabled colour and state drawable 1 the
		// pressed colour.
		assertEquals(Color.parseColor("#112233"), ((GradientDrawable) rect.getStateDrawable(0)).getColors()[0]);
		assertEquals(Color.parseColor("#445566"), ((GradientDrawable) rect.getStateDrawable(1)).getColors()[0]);
		assertEquals(AppContext.dipToPx(15), button.getPaddingLeft());

		// disabling hides it
		button.setEnabled(false);
		assertEquals(View.GONE, button.getVisibility());
	}

	/** Records the bitmap the button paints and where. */
	private static class RecordingCanvas extends Canvas {
		Bitmap bitmap;
		float left;
		float top;

		@Override
		public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
			this.bitmap = bitmap;
			this.left = left;
			this.top = top;
		}
	}

	/**
	 * Calls onDraw directly on a fresh recording canvas, without a real drawing pass; the bounds
	 * come from the earlier layout call.
	 */
	private RecordingCanvas draw(BitmapButton button) {
		RecordingCanvas canvas = new RecordingCanvas();
		button.onDraw(canvas);
		return canvas;
	}

	@Test
	public void imageButtonPaintsTheBitmapOfItsStateAtItsAlignment() {
		// disabled 16px, normal 48px, pressed 24px images; loaded at 1.1 times the density
		BitmapButton button = new BitmapButton(activity, "ucgamesdk/images/uc_delete.png",
				"ucgamesdk/images/floater/uc_bubble.png",
				"ucgamesdk/images/floater/uc_menu_usercenter.png", true);
		// The expected pixel size is the image size × 1.1 × density, rounded by adding 0.5 and
		// truncating. At density 1 this gives 53 for 48px (52.8 + 0.5 = 53.3), 26 for 24px and 18
		// for 16px.
		int normal = (int) (48 * 1.1f * activity.getResources().getDisplayMetrics().density + 0.5f);
		int pressed = (int) (24 * 1.1f * activity.getResources().getDisplayMetrics().density + 0.5f);
		int disabled = (int) (16 * 1.1f * activity.getResources().getDisplayMetrics().density + 0.5f);
		// auto size: the larger of the normal and pressed bitmaps
		assertEquals(normal, button.getMaxWidth());
		assertEquals(normal, button.getMaxHeight());
		button.layout(0, 0, 100, 80);

		RecordingCanvas c = draw(button);
		assertEquals(normal, c.bitmap.getWidth());
		// At the default alignment the bitmap is centred. In a 100x80 box with a 53px bitmap, left
		// is (100 - 53) >> 1 = 23 and top is (80 - 53) >> 1 = 13.
		assertEquals((100 - normal) >> 1, (int) c.left);
		assertEquals((80 - normal) >> 1, (int) c.top);

		// Pressed with bottom alignment, the bitmap sits at left 0 and at top 80 minus its height,
		// for example 80 - 26 = 54.
		button.updateTouchState(true);
		button.setAlign(BitmapButton.ALIGN_BOTTOM);
		c = draw(button);
		assertEquals(pressed, c.bitmap.getWidth());
		assertEquals(0, (int) c.left);
		assertEquals(80 - pressed, (int) c.top);

		button.setEnabled(false);
		// Disabling switches to the disabled image, and enabling again goes back to the normal
		// one.
		assertEquals(disabled, draw(button).bitmap.getWidth());
		button.setEnabled(true);
		assertEquals(normal, draw(button).bitmap.getWidth());
	}

	@Test
	public void checkBoxDrawableStacksTheTickWhenChecked() {
		StateListDrawable box = DrawableUtils.createCheckBoxDrawable();
		box.setState(new int[] { android.R.attr.state_checked });
		Drawable checked = box.getCurrent();
		// When checked, the drawable is a layer stack whose layer 1 is the tick bitmap.
		BitmapDrawable tick = (BitmapDrawable) ((LayerDrawable) checked).getDrawable(1);
		assertNotNull(tick.getBitmap()); // uc_agreetick.png from the assets
		// An empty state set selects the unchecked shape, a plain GradientDrawable with no tick
		// layer.
		box.setState(new int[0]);
		assertTrue(box.getCurrent() instanceof GradientDrawable);
	}
}
