/*
 * Stand-in for GPUImage's GPUImageSharpenFilter, on the CPU: centre * (1 + 4s) - s * each of the
 * four neighbours, clamped; the edge pixels stand in for neighbours outside the image.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Color;

public class GPUImageSharpenFilter extends GPUImageFilter {

	private final float sharpness;

	public GPUImageSharpenFilter(float sharpness) {
		this.sharpness = sharpness;
	}

	@Override
	int[] apply(int[] pixels, int width, int height) {
		int[] out = new int[pixels.length];
		int[] rgb = new int[3];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int c = pixels[y * width + x];
				int l = pixels[y * width + Math.max(x - 1, 0)];
				int r = pixels[y * width + Math.min(x + 1, width - 1)];
				int u = pixels[Math.max(y - 1, 0) * width + x];
				int d = pixels[Math.min(y + 1, height - 1) * width + x];
				for (int k = 0; k < 3; k++) {
					int s = 16 - 8 * k;
					rgb[k] = clamp(channel(c, s) * (1 + 4 * sharpness) - sharpness
							* (channel(l, s) + channel(r, s) + channel(u, s) + channel(d, s)));
				}
				out[y * width + x] = Color.argb(channel(c, 24), rgb[0], rgb[1], rgb[2]);
			}
		}
		return out;
	}
}
