/*
 * Helpers for the reader: a magnifier image cut from a page bitmap, and the larger side of the
 * main activity's display.
 */
package gr.alverix.android.reader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Display;

import com.tallelor.android.DigiBooksApplication;

public class Util {
	private static final int MAGNIFY = 2;

	/**
	 * Draws the part of src around (x,y) into dest, enlarged MAGNIFY times.
	 */
	public static Bitmap getImageAtPosition(Bitmap dest, Bitmap src, int x, int y) {
		// Source half-sizes: a 200x100 dest gives w=50 and h=25, so a 100x50 area around (x,y) is
		// stretched to 200x100. Parts outside src stay white.
		int w = dest.getWidth() / (2 * MAGNIFY);
		int h = dest.getHeight() / (2 * MAGNIFY);
		Canvas canvas = new Canvas(dest);
		canvas.drawColor(Color.WHITE);
		canvas.drawBitmap(src, new Rect(x - w, y - h, x + w, y + h), new Rect(0, 0, dest.getWidth(), dest.getHeight()), null);
		return dest;
	}

	public static int getMaxScreenDimension() {
		Display display = DigiBooksApplication.getMainActivity().getWindowManager().getDefaultDisplay();
		return Math.max(display.getWidth(), display.getHeight());
	}
}
