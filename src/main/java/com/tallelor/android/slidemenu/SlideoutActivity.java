package com.tallelor.android.slidemenu;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.MeasureSpec;

/**
 * Keeps a picture of a view of the screen and how far MenuActivity moves it aside.
 */
public class SlideoutActivity {
	static Bitmap picture;
	static int width;

	public static void prepare(Activity activity, int viewId, int width) {
		View view = activity.findViewById(viewId);
		// A view not laid out yet is measured to the display.
		if (view.getWidth() == 0 || view.getHeight() == 0) {
			DisplayMetrics dm = activity.getResources().getDisplayMetrics();
			view.measure(MeasureSpec.makeMeasureSpec(dm.widthPixels, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(dm.heightPixels, MeasureSpec.EXACTLY));
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		}
		picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(picture));
		SlideoutActivity.width = width;
	}
}
