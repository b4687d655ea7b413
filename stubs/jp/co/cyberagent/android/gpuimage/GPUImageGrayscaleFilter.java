/*
 * Stand-in for GPUImage's GPUImageGrayscaleFilter, on the CPU: luminance
 * 0.2125 R + 0.7154 G + 0.0721 B in every channel.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Color;

public class GPUImageGrayscaleFilter extends GPUImageFilter {

	@Override
	int pixel(int color) {
		int l = clamp(0.2125 * Color.red(color) + 0.7154 * Color.green(color)
				+ 0.0721 * Color.blue(color));
		return Color.argb(Color.alpha(color), l, l, l);
	}
}
