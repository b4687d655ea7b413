/*
 * Lets the user pick an image with an ACTION_GET_CONTENT request, decodes what comes back into the
 * static bmp and then starts CropImage, which reads that field. A cancelled pick returns early, so
 * bmp and the screen stay as they were. An exception while opening or reading the stream is
 * printed, and CropImage is not started.
 */
package photo.pencil.sketch;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;

import java.io.InputStream;

public class StartActivity extends Activity implements View.OnClickListener {

	// The picked photo, which CropImage shows.
	public static Bitmap bmp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start_activity);
		findViewById(R.id.pickB).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
		pick.setType("image/*");
		startActivityForResult(pick, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK returns here, before data is read, so a cancelled pick
		// never opens the crop screen.
		if (resultCode != RESULT_OK) {
			return;
		}
		try {
			// The stream comes from the content resolver, so the same code reads a gallery content
			// Uri or a file Uri like the one the tests send back.
			InputStream in = getContentResolver().openInputStream(data.getData());
			bmp = BitmapFactory.decodeStream(in);
			in.close();
			// bmp is set before this start because CropImage takes the photo from that static
			// field, not from the Intent.
			startActivity(new Intent(getApplicationContext(), CropImage.class));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
