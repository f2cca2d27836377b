package gr.alverix.android.reader;

import android.app.Activity;
import android.graphics.Bitmap;

import gr.alverix.android.reader.pagecurl.PageView;

public class ReaderActivity extends Activity {
	public static final int RESULT_CODE = 1001;
	private static ReaderActivity instance;
	private PageView pageView;
	private ReadingInfo readingInfo;

	public static ReaderActivity getInstance() {
		return instance;
	}

	public PageView getPageView() {
		return pageView;
	}

	public ReadingInfo getReadingInfo() {
		return readingInfo;
	}

	public void showPageCount(ReadingInfo info) {
	}

	public void setHighlightMarkersVisibility(boolean visible) {
	}

	public boolean areMarkersVisible() {
		return false;
	}

	public void positionStartMarker() {
	}

	public void positionEndMarker() {
	}

	public void setMagnifierPosition(Bitmap bitmap, int x, int y, boolean visible) {
	}

	public void setMarginSlider(int width) {
	}

	public boolean hideNoteEditor() {
		return false;
	}

	public void showHideReadingControls() {
	}

	public void showSelectedTextMenu(String text, boolean isStored, String start, String end) {
	}
}
