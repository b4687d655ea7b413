/*
 * Stand-in for GPUImage's GPUImagePixelationFilter, on the CPU: square blocks that many pixels
 * wide take the colour of their first pixel.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImagePixelationFilter extends GPUImageFilter {

	private float pixel = 1;

	public void setPixel(float pixel) {
		this.pixel = pixel;
	}

	@Override
	int[] apply(int[] pixels, int width, int height) {
		int[] out = new int[pixels.length];
		for (int y = 0; y < height; y++) {
			int sy = (int) (Math.floor(y / pixel) * pixel);
			for (int x = 0; x < width; x++) {
				out[y * width + x] = pixels[sy * width
						+ (int) (Math.floor(x / pixel) * pixel)];
			}
		}
		return out;
	}
}
