package gr.alverix.android.reader;

import android.graphics.Bitmap;

public class Util {
	public static Bitmap getImageAtPosition(Bitmap dest, Bitmap src, int x, int y) {
		return dest;
	}

	public static int getMaxScreenDimension() {
		return 0;
	}
}
