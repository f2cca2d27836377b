/*
 * Keeps a clamped scroll offset that callers read through getScrollRectX and getScrollRectY.
 * Callers set the bitmap size, and canMove(false) freezes the offset while the finger positions
 * keep updating.
 */
package gr.alverix.android.reader;

import android.view.Display;
import android.view.MotionEvent;
import android.view.View;

/**
 * Pans a page bitmap larger than the display: a drag moves the scroll rect opposite to the finger,
 * kept within the part of the bitmap that the display does not show.
 */
public class ViewTouchListener implements View.OnTouchListener {
	private final Display display;
	private boolean canMove = true;
	private float lastX;
	private float lastY;
	private int bitmapWidth;
	private int bitmapHeight;
	private int scrollRectX;
	private int scrollRectY;

	public ViewTouchListener(Display display) {
		this.display = display;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean moved = false;
		// Masking drops the pointer index bits before the action is compared.
		if (canMove && (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
			int x = within(scrollRectX - (int) (event.getX() - lastX), bitmapWidth - display.getWidth());
			int y = within(scrollRectY - (int) (event.getY() - lastY), bitmapHeight - display.getHeight());
			moved = x != scrollRectX || y != scrollRectY;
			scrollRectX = x;
			scrollRectY = y;
		}
		// Recorded on every event, DOWN included, so the first move is measured from the touch
		// point and turning movement back on causes no jump.
		lastX = event.getX();
		lastY = event.getY();
		return moved;
	}

	private static int within(int value, int max) {
		// With bitmap width 1200 and display width 800 the limit is 400: offset 390 and a 30 px
		// leftward drag give 420, clamped to 400. A bitmap narrower than the display gives a
		// negative limit and offset 0.
		return Math.max(0, Math.min(value, max));
	}

	public void canMove(boolean flag) {
		this.canMove = flag;
	}

	public void setBitmapWidth(int bitmapWidth) {
		this.bitmapWidth = bitmapWidth;
	}

	public void setBitmapHeight(int bitmapHeight) {
		this.bitmapHeight = bitmapHeight;
	}

	public int getScrollRectX() {
		return scrollRectX;
	}

	public void setScrollRectX(int scrollRectX) {
		this.scrollRectX = scrollRectX;
	}

	public int getScrollRectY() {
		return scrollRectY;
	}

	public void setScrollRectY(int scrollRectY) {
		this.scrollRectY = scrollRectY;
	}
}
