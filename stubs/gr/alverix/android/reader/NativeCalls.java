package gr.alverix.android.reader;

import android.graphics.Bitmap;

public class NativeCalls {
	private static NativeCalls nativeCalls;

	public static NativeCalls getNativeCalls() {
		if (nativeCalls == null) {
			nativeCalls = new NativeCalls();
		}
		return nativeCalls;
	}

	public Bitmap initializeCurrentPage(int page, String filename, boolean isPDF, boolean pdfReflow, boolean inverse, Bitmap bitmap,
			double scaleZoom) {
		return bitmap;
	}

	public Bitmap getCurrentPage(int page, String filename, boolean isPDF, boolean pdfReflow, boolean inverse, Bitmap bitmap,
			double scaleZoom) {
		return bitmap;
	}

	public Bitmap getNextPage(int page, String filename, boolean isPDF, boolean pdfReflow, boolean inverse, Bitmap bitmap,
			double scaleZoom) {
		return bitmap;
	}

	public Bitmap getPreviousPage(int page, String filename, boolean isPDF, boolean pdfReflow, boolean inverse, Bitmap bitmap,
			double scaleZoom) {
		return bitmap;
	}

	public Bitmap getBookmark(int page, String filename, boolean isPDF, boolean pdfReflow, boolean inverse, Bitmap bitmap,
			double scaleZoom, String bookmark) {
		return bitmap;
	}

	public int getCurrentPage() {
		return 0;
	}

	public int getPages(int screenHeight, int screenWidth, String version, String filename) {
		return 0;
	}

	public Bitmap findAndHighlight(String text, boolean inverse, Bitmap bitmap) {
		return null;
	}

	public Bitmap findAndHighlightBackwars(String text, boolean inverse, Bitmap bitmap) {
		return null;
	}

	public void addHighlights(ReadingInfo readingInfo) {
	}

	public String getHighlightRects(double startX, double startY, double endX, double endY) {
		return null;
	}

	public String getText(double startX, double startY, double endX, double endY) {
		return null;
	}

	public String getBookmarkPositionFromPoint(double x, double y) {
		return null;
	}

	public String getHighlight(double x, double y) {
		return null;
	}

	public String getLink(double x, double y) {
		return null;
	}

	public String getHitLink(double x, double y) {
		return null;
	}

	/**
	 * Adobe's activation server is a licence server that can't be had: this stand-in always refuses.
	 */
	public String activate(String adobeId, String password) {
		return "ERROR: activation refused: the activation server can't be reached";
	}

	/**
	 * Adobe's content server is a licence server that can't be had: this stand-in always refuses.
	 */
	public String fulfill(String acsmPath) {
		return "ERROR: fulfilment refused: the content server can't be reached";
	}
}
