/*
 * Forwards pointer-indexed X and Y reads to the wrapped MotionEvent; wrap builds the instance, and
 * the protected constructor and field leave room for subclasses.
 */
package gr.alverix.android.reader.pagecurl;

import android.view.MotionEvent;

/**
 * A MotionEvent read by pointer index.
 */
public class WrapMotionEvent {
	protected MotionEvent event;

	protected WrapMotionEvent(MotionEvent event) {
		this.event = event;
	}

	public static WrapMotionEvent wrap(MotionEvent event) {
		return new WrapMotionEvent(event);
	}

	public float getX(int pointerIndex) {
		return event.getX(pointerIndex);
	}

	public float getY(int pointerIndex) {
		return event.getY(pointerIndex);
	}
}
