/*
 * Checks the crop screen on a 60 x 40 photo whose left half is red and right half blue. It covers
 * how the photo and selection box are laid out, rotating and flipping, moving and resizing the box
 * inside the photo, the orientation toggle, and how Done cuts the boxed part into CropImage.bGen
 * before MainActivity starts. Each test gets a new CropImage through Screens.crop, which makes the
 * pick the way StartActivity does.
 */
package photo.pencil.sketch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CropImageTest {

	CropImage c;
	View image, main, box;

	@Before
	public void open() throws Exception {
		// oriclickcount is a static field of CropImage, so it is zeroed before each test;
		// otherwise a count left by an earlier test would carry into the new screen.
		CropImage.oriclickcount = 0;
		c = Screens.crop(Screens.photo(60, 40, Color.RED, Color.BLUE));
		image = c.findViewById(R.id.cropImage);
		main = c.findViewById(R.id.RelativeLayoutcropImage);
		// The selection box is the second child of frameRelativeLayout; its getLeft and getTop
		// give its place over the photo.
		box = ((ViewGroup) c.findViewById(R.id.frameRelativeLayout)).getChildAt(1);
	}

	private void press(int id) {
		c.findViewById(id).performClick();
	}

	@Test
	public void photoFillsTheViewWithACentredBox() {
		assertSame(StartActivity.bmp, Screens.shown(c, R.id.cropImage));
		assertEquals(main.getWidth(), image.getWidth());
		assertEquals(main.getHeight(), image.getHeight());
		// The box is half the smaller side of the image view wide, and its height keeps the main
		// layout's aspect ratio: for a 480 x 800 layout, w is 240 and the height is (int) (240 *
		// 800 / 480.0) = 400.
		int w = Math.min(image.getWidth(), image.getHeight()) / 2;
		assertEquals(w, box.getWidth());
		assertEquals((int) (w * main.getHeight() / (float) main.getWidth()), box.getHeight());
		// A tolerance of 1 allows for the rounding when odd sizes are halved.
		assertEquals(image.getWidth() / 2, box.getLeft() + box.getWidth() / 2, 1);
		assertEquals(image.getHeight() / 2, box.getTop() + box.getHeight() / 2, 1);
		assertEquals(R.drawable.selection, Screens.background(box));
	}

	@Test
	public void theBoxIsSizedOnceLaidOutWhenTheTasksFinishFirst() {
		// A second CropImage runs its queued tasks after create but before it is laid out, so its
		// box must be sized once layout happens; its frame and box must match those of the
		// normally opened screen.
		ActivityController<CropImage> early = Robolectric.buildActivity(CropImage.class).create();
		Screens.runTasks();
		early.start().resume().visible();
		Screens.idle();
		View frame = early.get().findViewById(R.id.frameRelativeLayout);
		assertEquals(main.getWidth(), frame.getWidth());
		assertEquals(box.getWidth(), ((ViewGroup) frame).getChildAt(1).getWidth());
	}

	@Test
	public void rotateStepsBy90AndWrapsAfter270() {
		// Four presses go round the full turn, back to 0.
		for (float r : new float[] { 90, 180, 270, 0 }) {
			press(R.id.rotate90B);
			assertEquals(r, image.getRotation(), 0);
		}
	}

	@Test
	public void flipMirrorsOnTheFirstPressAboutTheScreensVerticalAxis() {
		// Unrotated, a flip turns the view about Y; after a 90-degree rotation it turns about X
		// instead, so the mirror stays about the screen's vertical axis.
		press(R.id.flipB);
		assertEquals(180, image.getRotationY(), 0);
		press(R.id.flipB);
		assertEquals(0, image.getRotationY(), 0);
		press(R.id.rotate90B);
		press(R.id.flipB);
		assertEquals(180, image.getRotationX(), 0);
	}

	@Test
	public void draggingTheBoxMovesIt() {
		int left = box.getLeft(), top = box.getTop();
		Screens.drag(box.findViewById(R.id.pictureTest), -30, 20);
		assertEquals(left - 30, box.getLeft());
		assertEquals(top + 20, box.getTop());
	}

	@Test
	public void dragStopsAtEachEdgeOfThePhoto() {
		View handle = box.findViewById(R.id.pictureTest);
		int right = image.getWidth() - box.getWidth(), bottom = image.getHeight() - box.getHeight();
		// Each row is dx, dy, then the expected left and top; -1 means that coordinate must not
		// change. Each drag goes far past one or two edges, and the box must stop flush against
		// them.
		int[][] moves = { { -1000, 0, 0, -1 }, { 0, -1000, -1, 0 }, { 1000, 0, right, -1 },
				{ 0, 1000, -1, bottom }, { -1000, 1000, 0, bottom }, { 1000, -1000, right, 0 } };
		for (int[] m : moves) {
			int left = box.getLeft(), top = box.getTop();
			Screens.drag(handle, m[0], m[1]);
			assertEquals(m[2] < 0 ? left : m[2], box.getLeft());
			assertEquals(m[3] < 0 ? top : m[3], box.getTop());
		}
	}

	@Test
	public void draggingTheHandleResizesTheBox() {
		int w = box.getWidth(), h = box.getHeight(), left = box.getLeft(), top = box.getTop();
		// The resize handle moves only the bottom-right corner, so the top-left stays where it
		// was.
		Screens.drag(box.findViewById(R.id.handlerCrop), 40, 30);
		assertEquals(w + 40, box.getWidth());
		assertEquals(h + 30, box.getHeight());
		assertEquals(left, box.getLeft());
		assertEquals(top, box.getTop());
	}

	@Test
	public void resizeKeepsTheMinimumAndTheCornerInsideThePhoto() {
		View handle = box.findViewById(R.id.handlerCrop);
		// The smallest box is 100 wide, with its height scaled by the main layout's aspect ratio,
		// the same rule as the starting size.
		int least = (int) (100 * main.getHeight() / (float) main.getWidth());
		Screens.drag(handle, -1000, -1000);
		assertEquals(100, box.getWidth());
		assertEquals(least, box.getHeight());
		// A drag that would push the corner past the photo's edge is refused as a whole rather
		// than clipped, so the size stays at the minimum.
		Screens.drag(handle, 1000, 0);
		Screens.drag(handle, 0, 1000);
		assertEquals(100, box.getWidth());
		assertEquals(least, box.getHeight());
	}

	@Test
	public void orientationButtonSwitchesBetweenTheTwo() {
		// The button switches the requested orientation between 7 and 6, and its background shows
		// the other choice.
		assertEquals(7, c.getRequestedOrientation());
		press(R.id.Orientation_button);
		assertEquals(6, c.getRequestedOrientation());
		assertEquals(R.drawable.vertical, Screens.background(c.findViewById(R.id.Orientation_button)));
		press(R.id.Orientation_button);
		assertEquals(7, c.getRequestedOrientation());
		assertEquals(R.drawable.horizontal, Screens.background(c.findViewById(R.id.Orientation_button)));
	}

	@Test
	public void doneCutsTheBoxedPartAndOpensTheSketchScreen() {
		// The box sits centred on the red/blue split, so the cut's top-left pixel is red and its
		// bottom-right pixel blue. crWidth and crHeight record the main layout's size for the next
		// screen, and the resize handle is visible again afterwards.
		press(R.id.doneB);
		Bitmap cut = CropImage.bGen;
		assertEquals(box.getWidth(), cut.getWidth());
		assertEquals(box.getHeight(), cut.getHeight());
		assertEquals(Color.RED, cut.getPixel(0, 0));
		assertEquals(Color.BLUE, cut.getPixel(cut.getWidth() - 1, cut.getHeight() - 1));
		assertEquals(main.getWidth(), CropImage.crWidth);
		assertEquals(main.getHeight(), CropImage.crHeight);
		assertEquals(View.VISIBLE, box.findViewById(R.id.handlerCrop).getVisibility());
		assertEquals(MainActivity.class.getName(),
				shadowOf(c).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backReturnsToTheStartScreen() {
		// croplayout acts as the back button and finishes this screen.
		press(R.id.croplayout);
		assertTrue(c.isFinishing());
	}
}
