package gr.alverix.android.reader.pagecurl;

import android.view.MotionEvent;

public class WrapMotionEvent {
	protected MotionEvent event;

	protected WrapMotionEvent(MotionEvent event) {
		this.event = event;
	}

	public static WrapMotionEvent wrap(MotionEvent event) {
		return new WrapMotionEvent(event);
	}

	public float getX(int pointerIndex) {
		return 0;
	}

	public float getY(int pointerIndex) {
		return 0;
	}
}
