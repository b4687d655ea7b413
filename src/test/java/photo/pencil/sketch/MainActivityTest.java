/*
 * Drives MainActivity through the whole app flow on a two-colour 60 x 40 photo. It checks what
 * each effect button, slider, the toggle, save, share, back and the ad listener produce. Screens
 * queues the app's background tasks, and press and slide run that queue before reading the
 * ImageView's bitmap, so each check sees the finished effect. call reaches MainActivity's private
 * blend and scaling helpers by reflection.
 */
package photo.pencil.sketch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.SeekBar;

import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Each row is a button id and the hover drawable it must show once pressed; 0 skips that
	 * check, as for b1.
	 */
	static final int[][] BLACK_AND_WHITE = { { R.id.b1, 0 }, { R.id.b3, R.drawable.soft_pencilhover },
			{ R.id.bfine_pencil, R.drawable.fine_pencilhover }, { R.id.bpencilSpecia, R.drawable.sepia_pencilhover },
			{ R.id.bpencilzig_zag, R.drawable.jikjack_pencilhover },
			{ R.id.bpencilCrayonVertical, R.drawable.sample_sketchover },
			{ R.id.bpencilMoneyOld, R.drawable.old_bw_pencilhover }, { R.id.bpencilDotted, R.drawable.crayon_sketchover },
			{ R.id.bPencil_Hard, R.drawable.hard_pencilhover },
			{ R.id.bPencilBlackBoard, R.drawable.blackboard_sketchhover },
			{ R.id.bPencilOilPaint, R.drawable.oil_paint_bw_hover } };

	/**
	 * A third element of 1 marks the water effects, whose left and right samples must come out
	 * equal.
	 */
	static final int[][] COLOUR = { { R.id.bColorPencilDefault, R.drawable.color_sketchover },
			{ R.id.bColorCrayonCross, R.drawable.jicjackhover }, { R.id.bColorSketchDotted, R.drawable.dottedhover },
			{ R.id.bColorCrayonVertical, R.drawable.waxhover }, { R.id.bColorSpecia, R.drawable.sepiahover },
			{ R.id.bColorSketchSharp, R.drawable.sketch_2hover }, { R.id.bColorSketchSmooth, R.drawable.smoothover },
			{ R.id.bColorHard, R.drawable.hardhover }, { R.id.bColorOilPaint, R.drawable.oil_painthover },
			{ R.id.bColorBoard, R.drawable.blackboardhover }, { R.id.bColorWaterAzulado, R.drawable.effect_1hover, 1 },
			{ R.id.bColorWaterRojizo, R.drawable.effect_2hover, 1 },
			{ R.id.bColorWaterAcroIRIS, R.drawable.effect_3hover, 1 } };

	MainActivity m;

	private void open(int left, int right) throws Exception {
		m = Screens.sketch(Screens.photo(60, 40, left, right));
	}

	private Bitmap shown() {
		return Screens.shown(m, R.id.imageviewUniversalPencil);
	}

	private Bitmap press(int id) {
		m.findViewById(id).performClick();
		Screens.runTasks();
		return shown();
	}

	/**
	 * The app reacts when the slider is released, so after setProgress the listener's
	 * onStopTrackingTouch is called by hand.
	 */
	private Bitmap slide(int id, int progress) {
		SeekBar bar = m.findViewById(id);
		bar.setProgress(progress);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		Screens.runTasks();
		return shown();
	}

	/**
	 * left and right sample the middle of each half of the picture, one point in each colour of
	 * the test photo.
	 */
	private static int left(Bitmap b) {
		return b.getPixel(b.getWidth() / 4, b.getHeight() / 2);
	}

	private static int right(Bitmap b) {
		return b.getPixel(b.getWidth() * 3 / 4, b.getHeight() / 2);
	}

	/** Presses each effect, checking its hover background, a new picture of the fitted size and its colours. */
	private void pressEach(int[][] effects, boolean colour) {
		for (int[] e : effects) {
			Bitmap before = shown(), b = press(e[0]);
			assertNotSame(before, b);
			// Every effect's output must have the fitted size that MainActivity computed for the
			// view.
			assertEquals(m.fittedSize.x, b.getWidth());
			assertEquals(m.fittedSize.y, b.getHeight());
			if (e[1] != 0)
				assertEquals(e[1], Screens.background(m.findViewById(e[0])));
			for (int p : new int[] { left(b), right(b) }) {
				// A colour result must stay reddish, as both test photos are; a black and white
				// one must have equal channels.
				if (colour)
					assertTrue(Color.red(p) > Color.blue(p));
				else
					assertTrue(Color.red(p) == Color.green(p) && Color.green(p) == Color.blue(p));
			}
			if (e.length > 2)
				assertEquals(left(b), right(b));
		}
	}

	/**
	 * Decodes the saved file, checks that it is a JPEG the size of RelativeImageViews, and checks
	 * for red 20 px left of centre and blue 20 px right of it.
	 */
	private File savedJpeg(File f) throws Exception {
		BitmapFactory.Options o = new BitmapFactory.Options();
		byte[] jpeg = Files.readAllBytes(f.toPath());
		Bitmap b = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, o);
		assertEquals("image/jpeg", o.outMimeType);
		View v = m.findViewById(R.id.RelativeImageViews);
		assertEquals(v.getWidth(), b.getWidth());
		assertEquals(v.getHeight(), b.getHeight());
		assertTrue(Color.red(b.getPixel(b.getWidth() / 2 - 20, b.getHeight() / 2)) > 200);
		assertTrue(Color.blue(b.getPixel(b.getWidth() / 2 + 20, b.getHeight() / 2)) > 200);
		return f;
	}

	/**
	 * listFiles gives null when the folder does not exist, which saveNoWritesNothing relies on.
	 */
	private File[] saved() {
		return new File(Environment.getExternalStorageDirectory(), "PencilSketch").listFiles();
	}

	@Test
	public void openingShowsTheCropFittedAndMakesTheBaseLayers() throws Exception {
		open(Color.RED, Color.BLUE);
		// The first dialog shown is the progress dialog, and it must be dismissed once the tasks
		// have run.
		assertEquals("Sketching . . .", shadowOf((android.app.ProgressDialog) ShadowDialog.getShownDialogs().get(0)).getMessage());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		Bitmap b = shown();
		assertEquals(CropImage.crWidth, b.getWidth());
		// The shown picture is scaled to crWidth, with its height in proportion, within 1 for
		// rounding.
		assertEquals(CropImage.bGen.getHeight() * CropImage.crWidth / CropImage.bGen.getWidth(), b.getHeight(), 1);
		assertEquals(Color.RED, left(b));
		assertEquals(Color.BLUE, right(b));
		// Red's grayscale is 0.2125 * 255 = 54.19, so 54; bmpB is its inverse, 255 - 54 = 201;
		// bmpD is black.
		assertEquals(Color.rgb(54, 54, 54), left(m.bmpA));
		assertEquals(Color.rgb(201, 201, 201), left(m.bmpB));
		assertEquals(Color.BLACK, left(m.bmpD));
	}

	@Test
	public void blackAndWhiteEffectsEachShowANewGrayPicture() throws Exception {
		open(Color.RED, Color.BLUE);
		Bitmap soft = press(R.id.b3);
		press(R.id.b1);
		// b1 with the lower slider at 0 must give exactly the soft pencil picture.
		assertTrue(soft.sameAs(slide(R.id.seekbarLower, 0)));
		// Hard pencil dodges the gray, 54, against its blurred copy darkened to 14: 54 * 256 / 241.
		assertEquals(Color.rgb(57, 57, 57), left(press(R.id.bPencil_Hard)));
		pressEach(BLACK_AND_WHITE, false);
	}

	@Test
	public void colourEffectsEachShowANewColourPicture() throws Exception {
		// Two close orange-reds, so red stays above blue in every colour effect.
		open(Color.rgb(197, 100, 39), Color.rgb(200, 103, 42));
		m.findViewById(R.id.toggle).performClick();
		pressEach(COLOUR, true);
	}

	@Test
	public void colourOilKeepsABrightChannelInItsByte() throws Exception {
		open(Color.rgb(240, 60, 60), Color.rgb(240, 60, 60));
		m.findViewById(R.id.toggle).performClick();
		// A 240 red pushed brighter must stop at 255, not wrap past the byte.
		assertEquals(255, Color.red(left(press(R.id.bColorOilPaint))));
	}

	@Test
	public void releasingASliderRerunsTheEffectWithItsValue() throws Exception {
		open(Color.RED, Color.BLUE);
		Bitmap hard = press(R.id.bPencil_Hard);
		Bitmap blurred = slide(R.id.seekbarUpper, 10);
		assertFalse(hard.sameAs(blurred));
		// The two sliders act separately: the upper one changes the hard pencil result, and then
		// the lower one changes it again.
		assertFalse(blurred.sameAs(slide(R.id.seekbarLower, 100)));
	}

	@Test
	public void slidersScaleTheirValuesAndEachEffectKeepsItsFloor() throws Exception {
		open(Color.RED, Color.BLUE);
		press(R.id.bPencil_Hard);
		// Each effect maps slider values in its own way: hard pencil keeps 45 on the upper slider
		// but lifts 2 on the lower to 10, b1 gives 2 for 29 and 50 for 7, and fine pencil gives 1
		// for 9.
		slide(R.id.seekbarUpper, 45);
		assertEquals(45, m.gaussfloat, 0);
		slide(R.id.seekbarLower, 2);
		assertEquals(10, m.sharpfloat, 0);
		press(R.id.b1);
		slide(R.id.seekbarLower, 29);
		assertEquals(2, m.sharpfloat, 0);
		slide(R.id.seekbarUpper, 7);
		assertEquals(50, m.gaussfloat, 0);
		press(R.id.bfine_pencil);
		slide(R.id.seekbarLower, 9);
		assertEquals(1, m.sharpfloat, 0);
	}

	@Test
	public void toggleSwitchesBetweenTheColourAndBlackAndWhitePanels() throws Exception {
		open(Color.RED, Color.BLUE);
		View colour = m.findViewById(R.id.ColorLinearLayout), black = m.findViewById(R.id.BlackLinearLayout);
		m.findViewById(R.id.toggle).performClick();
		assertEquals(View.VISIBLE, colour.getVisibility());
		assertEquals(View.GONE, black.getVisibility());
		m.findViewById(R.id.toggle).performClick();
		assertEquals(View.GONE, colour.getVisibility());
		assertEquals(View.VISIBLE, black.getVisibility());
	}

	@Test
	public void saveYesWritesTheShownPictureAsAJpeg() throws Exception {
		open(Color.RED, Color.BLUE);
		m.findViewById(R.id.saveB).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Save", shadowOf(d).getTitle());
		// Yes writes one JPEG into PencilSketch and shows the toast; the looper is idled so that
		// the write and the toast have happened.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.idle();
		assertEquals(1, saved().length);
		savedJpeg(saved()[0]);
		assertEquals("Sketch Saved in PencilSketch Folder", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void saveNoWritesNothing() throws Exception {
		open(Color.RED, Color.BLUE);
		m.findViewById(R.id.saveB).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Screens.idle();
		// With No, the folder is never made, so listFiles is null.
		assertNull(saved());
	}

	@Test
	public void shareSavesAndOffersTheJpeg() throws Exception {
		open(Color.RED, Color.BLUE);
		m.findViewById(R.id.ShareB).performClick();
		// Share saves the JPEG first, then offers it in a chooser around an ACTION_SEND whose
		// stream is that file's Uri.
		Intent chooser = shadowOf(m).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpg", send.getType());
		assertEquals("See This Cool Android App", send.getStringExtra(Intent.EXTRA_SUBJECT));
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(Uri.fromFile(savedJpeg(saved()[0])), uri);
	}

	@Test
	public void backReturnsToTheCropScreen() throws Exception {
		open(Color.RED, Color.BLUE);
		m.findViewById(R.id.backSketchaPhoto).performClick();
		assertTrue(m.isFinishing());
	}

	@Test
	public void anAdIsRequestedAtStartAndAfterEachClose() throws Exception {
		open(Color.RED, Color.BLUE);
		InterstitialAd ad = m.mInterstitialAd;
		// requests counts loadAd calls: one at start, and one more after the listener's
		// onAdClosed.
		assertEquals(1, ad.requests);
		ad.listener.onAdClosed();
		assertEquals(2, ad.requests);
	}

	/**
	 * Invokes the first declared method with that name on an activity that is built but not
	 * created, which suffices for helpers that only do maths.
	 */
	private static Object call(String name, Object... args) throws Exception {
		for (Method x : MainActivity.class.getDeclaredMethods())
			if (x.getName().equals(name)) {
				x.setAccessible(true);
				return x.invoke(Robolectric.buildActivity(MainActivity.class).get(), args);
			}
		throw new NoSuchMethodException(name);
	}

	@Test
	public void blendMaths() throws Exception {
		assertEquals(165, call("colordodgePenE", 100, 100));
		assertEquals(255, call("colordodgePenE", 100, 155));
		assertEquals(255, call("colordodgePenE", 0, 255));
		assertEquals(120, call("colordodgePreE", 130, 60));
		assertEquals(60, call("colordodgePreE", 50, 60));
		assertEquals(156, call("colordodgeBBE", 200, 100));
		assertEquals(232, call("colordodgeBBE", 200, 200));
		// clamp keeps results in 0..255.
		assertEquals(255, new MainActivity().clamp(300));
		assertEquals(0, new MainActivity().clamp(-5));
		Bitmap base = Bitmap.createBitmap(new int[] { Color.rgb(100, 200, 0), Color.RED }, 2, 1, Bitmap.Config.ARGB_8888);
		Bitmap layer = Bitmap.createBitmap(new int[] { Color.rgb(200, 100, 255), 0 }, 2, 1, Bitmap.Config.ARGB_8888);
		// The second layer pixel is 0, fully transparent, and the base pixel comes through
		// unchanged.
		Bitmap out = (Bitmap) call("overlay", base, layer);
		assertEquals(Color.rgb(156, 189, 0), out.getPixel(0, 0));
		assertEquals(Color.RED, out.getPixel(1, 0));
	}

	@Test
	public void scalingFitsTheAxisWithTheSmallerRatio() throws Exception {
		// Each axis ratio is the crop size over the bitmap size; the smaller one wins. 1000 / 400
		// = 2.5 and 500 / 400 = 1.25, so 400 x 400 grows to 500 x 500; 500 / 400 = 1.25 and 1000 /
		// 200 = 5, so 400 x 200 becomes 500 x 250.
		CropImage.crWidth = 1000;
		CropImage.crHeight = 500;
		assertEquals(new Point(500, 500), call("scalingGpuImageView", Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
		CropImage.crWidth = 500;
		CropImage.crHeight = 1000;
		assertEquals(new Point(500, 250), call("scalingGpuImageView", Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)));
	}
}
