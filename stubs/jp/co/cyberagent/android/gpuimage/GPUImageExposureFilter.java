/*
 * Stand-in for GPUImage's GPUImageExposureFilter, on the CPU: c * 2^exposure, clamped.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Color;

public class GPUImageExposureFilter extends GPUImageFilter {

	private final double factor;

	public GPUImageExposureFilter(float exposure) {
		factor = Math.pow(2, exposure);
	}

	@Override
	int pixel(int color) {
		return Color.argb(Color.alpha(color), clamp(Color.red(color) * factor),
				clamp(Color.green(color) * factor), clamp(Color.blue(color) * factor));
	}
}
