package imaging;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Blurs bitmaps for the profile backgrounds and AppUtils.blur: a box blur run three times
 * over the pixels, which comes close to a gaussian blur of the given radius.
 */
public class BlurRenderer {

	private static BlurRenderer instance;

	public static void init(Context context) {
		getInstance();
	}

	public static synchronized BlurRenderer getInstance() {
		if (instance == null) {
			instance = new BlurRenderer();
		}
		return instance;
	}

	/**
	 * A radius of 0 or less gives an unchanged copy.
	 */
	public Bitmap blur(Bitmap src, int radius) {
		Bitmap out = src.copy(Bitmap.Config.ARGB_8888, true);
		if (radius <= 0) {
			return out;
		}
		int w = out.getWidth(), h = out.getHeight();
		int[] pixels = new int[w * h];
		int[] tmp = new int[w * h];
		out.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int pass = 0; pass < 3; pass++) {
			boxBlur(pixels, tmp, w, h, radius, true);
			boxBlur(tmp, pixels, w, h, radius, false);
		}
		out.setPixels(pixels, 0, w, 0, 0, w, h);
		return out;
	}

	private void boxBlur(int[] in, int[] out, int w, int h, int r, boolean horizontal) {
		int lines = horizontal ? h : w, length = horizontal ? w : h;
		for (int line = 0; line < lines; line++) {
			for (int i = 0; i < length; i++) {
				int a = 0, red = 0, green = 0, blue = 0, n = 0;
				for (int k = Math.max(0, i - r); k <= Math.min(length - 1, i + r); k++) {
					int p = in[horizontal ? line * w + k : k * w + line];
					a += p >>> 24; red += (p >> 16) & 0xff; green += (p >> 8) & 0xff; blue += p & 0xff;
					n++;
				}
				out[horizontal ? line * w + i : i * w + line] = (a / n) << 24 | (red / n) << 16 | (green / n) << 8 | (blue / n);
			}
		}
	}
}
