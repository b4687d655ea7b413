/*
 * Checks StartActivity's pick. An OK answer is decoded into StartActivity.bmp and CropImage is
 * started; a cancelled one leaves bmp null, starts nothing and keeps the screen open.
 */
package photo.pencil.sketch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	@Test
	public void pickedPhotoIsDecodedAndCropOpens() throws Exception {
		StartActivity s = Screens.start();
		s.findViewById(R.id.pickB).performClick();
		// The pick is started for a result and asks only for images.
		Intent pick = shadowOf(s).getNextStartedActivityForResult().intent;
		assertEquals("image/*", pick.getType());
		shadowOf(s).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(Screens.photo(60, 40, Color.RED, Color.BLUE))));
		// The bottom-right pixel is blue, so the whole PNG was decoded, not just its start.
		assertEquals(60, StartActivity.bmp.getWidth());
		assertEquals(Color.BLUE, StartActivity.bmp.getPixel(59, 39));
		assertEquals(CropImage.class.getName(),
				shadowOf(s).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void cancelledPickLeavesTheStartScreen() {
		StartActivity s = Screens.start();
		// bmp is static and may hold an earlier test's photo, so it is cleared before the
		// cancelled pick is checked.
		StartActivity.bmp = null;
		s.findViewById(R.id.pickB).performClick();
		shadowOf(s).receiveResult(shadowOf(s).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertNull(StartActivity.bmp);
		assertNull(shadowOf(s).getNextStartedActivity());
		assertFalse(s.isFinishing());
	}
}
