package photo.pencil.sketch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Reaches each screen as the app does, playing the gallery's part, and runs its tasks in order. */
class Screens {

	/**
	 * AsyncTask work is queued here instead of running at once, so each test decides when it runs.
	 */
	static final List<Runnable> tasks = new ArrayList<>();

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Each background step runs on a worker thread, as on a device; its failure is the test's. */
	static void runTasks() {
		idle();
		while (!tasks.isEmpty()) {
			// The tasks run one at a time. join rethrows a task's failure, and idling between
			// tasks lets each result reach the main thread before the next task starts.
			CompletableFuture.runAsync(tasks.remove(0)).join();
			idle();
		}
	}

	/** A photo whose left half is one colour and right half another, saved as a PNG. */
	static File photo(int width, int height, int left, int right) throws Exception {
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++)
				b.setPixel(x, y, x < width / 2 ? left : right);
		File f = File.createTempFile("photo", ".png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent i = shadowOf(from).getNextStartedActivity();
		T a = Robolectric.buildActivity(type, i).setup().get();
		runTasks();
		return a;
	}

	static StartActivity start() {
		// The queue is cleared first so tasks left from an earlier test never run.
		tasks.clear();
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		return Robolectric.buildActivity(StartActivity.class).setup().get();
	}

	static CropImage crop(File photo) {
		return pick(start(), photo);
	}

	/** Presses the pick button and answers the request with the photo, as the gallery does. */
	static CropImage pick(StartActivity s, File photo) {
		s.findViewById(R.id.pickB).performClick();
		Intent pick = shadowOf(s).getNextStartedActivity();
		// receiveResult delivers the picked photo to onActivityResult just as a picker would.
		shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		return next(s, CropImage.class);
	}

	static MainActivity sketch(File photo) {
		CropImage c = crop(photo);
		c.findViewById(R.id.doneB).performClick();
		return next(c, MainActivity.class);
	}

	/** A finger put on the view, moved by dx, dy and lifted, a frame passing after each step. */
	static void drag(View v, float dx, float dy) {
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
			float f = action == MotionEvent.ACTION_DOWN ? 0 : 1;
			// The down event is at 200, 200, and the move and up events are offset by dx, dy. Only
			// the difference matters to the drag.
			v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 200 + f * dx, 200 + f * dy, 0));
			idle();
		}
	}

	/** The drawable resource that the view's background was made from. */
	static int background(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	static Bitmap shown(Activity a, int id) {
		return ((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap();
	}
}
