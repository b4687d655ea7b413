/*
 * Stand-in for GPUImage's GPUImageGaussianBlurFilter, on the CPU: a Gaussian of radius
 * 4 x blur size pixels across, then down; none at size 0. Edge pixels repeat outside the image.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Color;

import java.util.Arrays;

public class GPUImageGaussianBlurFilter extends GPUImageFilter {

	private float blurSize = 1.0f;

	public void setBlurSize(float blurSize) {
		this.blurSize = blurSize;
	}

	@Override
	int[] apply(int[] pixels, int width, int height) {
		int radius = Math.round(4 * blurSize);
		if (radius <= 0) {
			return pixels.clone();
		}
		double[] weights = new double[2 * radius + 1];
		double sum = 0;
		for (int i = -radius; i <= radius; i++) {
			weights[i + radius] = Math.exp(-2.0 * i * i / (radius * radius));
			sum += weights[i + radius];
		}
		for (int i = 0; i < weights.length; i++) {
			weights[i] /= sum;
		}
		return pass(pass(pixels, width, height, 1, 0, weights), width, height,
				0, 1, weights);
	}

	private static int[] pass(int[] pixels, int width, int height, int dx,
			int dy, double[] weights) {
		int radius = weights.length / 2;
		int[] out = new int[pixels.length];
		double[] rgb = new double[3];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				Arrays.fill(rgb, 0);
				for (int i = -radius; i <= radius; i++) {
					int sx = Math.min(Math.max(x + i * dx, 0), width - 1);
					int sy = Math.min(Math.max(y + i * dy, 0), height - 1);
					int c = pixels[sy * width + sx];
					for (int k = 0; k < 3; k++) {
						rgb[k] += weights[i + radius] * channel(c, 16 - 8 * k);
					}
				}
				out[y * width + x] = Color.argb(channel(pixels[y * width + x], 24),
						clamp(rgb[0]), clamp(rgb[1]), clamp(rgb[2]));
			}
		}
		return out;
	}
}
