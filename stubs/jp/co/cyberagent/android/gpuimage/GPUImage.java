/*
 * Stand-in for GPUImage's GPUImage: applies the current filter to a bitmap on the CPU.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

public class GPUImage {

	GPUImageFilter mFilter = new GPUImageFilter();

	/**
	 * A new bitmap: the current filter applied to the input.
	 */
	public Bitmap getBitmapWithFilterApplied(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		return Bitmap.createBitmap(mFilter.apply(pixels, width, height),
				width, height, Bitmap.Config.ARGB_8888);
	}
}
