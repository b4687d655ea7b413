/*
 * Stand-in for GPUImage's GPUImageFilter, computed on the CPU: the plain filter leaves the image
 * as it is. Filters that work pixel by pixel override pixel; the others override apply.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageFilter {

	int[] apply(int[] pixels, int width, int height) {
		int[] out = new int[pixels.length];
		for (int i = 0; i < pixels.length; i++) {
			out[i] = pixel(pixels[i]);
		}
		return out;
	}

	int pixel(int color) {
		return color;
	}

	static int clamp(double value) {
		return (int) Math.max(0, Math.min(255, Math.round(value)));
	}

	static int channel(int color, int shift) {
		return (color >> shift) & 0xFF;
	}
}
