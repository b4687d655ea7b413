package photo.pencil.sketch;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric, its host here: mvn -q test -Dtest=Launcher -Dphoto=FILE. The
 * gallery's answer is the given photo; Done is pressed on the crop screen. Each screen is written
 * to target/screens/ as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void run() throws Exception {
		String photo = System.getProperty("photo");
		// Fails at once unless the property names a readable file.
		assertTrue("Give the photo to open: -Dphoto=<an image file>", photo != null && new File(photo).isFile());
		StartActivity start = Screens.start();
		save(start, "1-start");
		CropImage crop = Screens.pick(start, new File(photo));
		save(crop, "2-crop");
		crop.findViewById(R.id.doneB).performClick();
		save(Screens.next(crop, MainActivity.class), "3-sketch");
	}

	/**
	 * Draws the whole window into a bitmap the size of the decor view and writes it out as a PNG.
	 */
	private static void save(Activity a, String name) throws Exception {
		View d = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888);
		d.draw(new Canvas(b));
		new File("target/screens").mkdirs();
		// Try-with-resources closes the file even if compress throws. PNG is lossless, so the
		// quality argument of 100 has no effect.
		try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
