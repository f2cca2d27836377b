package gr.alverix.android.reader;

import android.view.Display;
import android.view.MotionEvent;
import android.view.View;

public class ViewTouchListener implements View.OnTouchListener {
	private int bitmapWidth;
	private int bitmapHeight;
	private int scrollRectX;
	private int scrollRectY;

	public ViewTouchListener(Display display) {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	public void canMove(boolean flag) {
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
