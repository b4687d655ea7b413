/*
 * Stand-in for GPUImage's GPUImageColorInvertFilter, on the CPU: 255 - c in each colour channel.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageColorInvertFilter extends GPUImageFilter {

	@Override
	int pixel(int color) {
		return color ^ 0x00FFFFFF;
	}
}
