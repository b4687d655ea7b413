/*
 * Stand-in for GPUImage's GPUImageLookupFilter, on the CPU. The table is 512 x 512, 8 x 8
 * squares of 64 x 64: blue picks the square, red the column in it and green the row.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.graphics.Color;

public class GPUImageLookupFilter extends GPUImageFilter {

	private final int[] table = new int[512 * 512];

	public void setBitmap(Bitmap bitmap) {
		bitmap.getPixels(table, 0, 512, 0, 0, 512, 512);
	}

	@Override
	int pixel(int color) {
		// Uses the nearest square only, unlike GPUImage, which blends two squares.
		int square = level(Color.blue(color));
		int x = square % 8 * 64 + level(Color.red(color));
		int y = square / 8 * 64 + level(Color.green(color));
		return table[y * 512 + x] & 0x00FFFFFF | color & 0xFF000000;
	}

	private static int level(int value) {
		return (value * 63 + 127) / 255;
	}
}
