package photo.pencil.sketch;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGaussianBlurFilter;
import jp.co.cyberagent.android.gpuimage.GPUImagePixelationFilter;

/**
 * Only the Gaussian blur and pixelation filters are changed; any other filter is left untouched.
 */
public class GPUImageFilterTools {

	/**
	 * Sets a filter's one strength from a seek-bar style value: blur size value / 100 for the
	 * Gaussian blur, blocks of 1 + 99 * value / 100 pixels for pixelation. The other filters have
	 * nothing to adjust.
	 */
	public static class FilterAdjuster {

		private final GPUImageFilter filter;

		public FilterAdjuster(GPUImageFilter filter) {
			this.filter = filter;
		}

		public void adjust(int value) {
			if (filter instanceof GPUImageGaussianBlurFilter) {
				((GPUImageGaussianBlurFilter) filter).setBlurSize(value / 100f);
			} else if (filter instanceof GPUImagePixelationFilter) {
				((GPUImagePixelationFilter) filter).setPixel(1 + 99 * value / 100f);
			}
		}
	}
}
