/*
 * Stand-in for GPUImage's GPUImageView: no OpenGL. It holds the image and the filter and
 * computes each capture on the CPU. It touches no view state, so background threads may call it.
 */
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class GPUImageView extends FrameLayout {

	public Size mForceSize = null;
	private final GPUImage mGPUImage = new GPUImage();
	private Bitmap mImage;

	public GPUImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GPUImage getGPUImage() {
		return mGPUImage;
	}

	public void setFilter(GPUImageFilter filter) {
		mGPUImage.mFilter = filter;
	}

	public void setImage(Bitmap bitmap) {
		mImage = bitmap;
	}

	/**
	 * The image with the current filter applied, scaled to mForceSize when that is set.
	 */
	public Bitmap capture() throws InterruptedException {
		// This stub runs on any thread; GPUImage's capture throws on the UI thread.
		Bitmap result = mGPUImage.getBitmapWithFilterApplied(mImage);
		if (mForceSize == null) {
			return result;
		}
		return Bitmap.createScaledBitmap(result, mForceSize.width,
				mForceSize.height, true);
	}

	public static class Size {
		int width, height;

		public Size(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}
}
