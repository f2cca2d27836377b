package gr.alverix.android.reader;

import java.util.ArrayList;
import java.util.List;

public class ReadingInfo {
	private String filename;
	private int page;
	private int maxpages;
	private int screenWidth;
	private int screenHeight;
	private int bitmapWidth;
	private int bitmapHeight;
	private double zoom;
	private int ePubMargin;
	private int topMargin;
	private int margin;
	private int scroll;
	private boolean status;
	// each entry is {start bookmark, end bookmark, text}
	private final List<String[]> highlights = new ArrayList<String[]>();

	public ReadingInfo(String filename) {
		this.filename = filename;
	}

	public String getFilename() {
		return filename;
	}

	public String getLastPathComponent() {
		return filename.substring(filename.lastIndexOf('/') + 1);
	}

	public boolean isPDF() {
		return false;
	}

	public boolean isInPdfReflowMode() {
		return false;
	}

	public int getFiletype() {
		return 0;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getMaxpages() {
		return maxpages;
	}

	public void setMaxpages(int maxpages) {
		this.maxpages = maxpages;
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public void setScreenWidth(int screenWidth) {
		this.screenWidth = screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	public void setScreenHeight(int screenHeight) {
		this.screenHeight = screenHeight;
	}

	public int getBitmapWidth() {
		return bitmapWidth;
	}

	public void setBitmapWidth(int bitmapWidth) {
		this.bitmapWidth = bitmapWidth;
	}

	public int getBitmapHeight() {
		return bitmapHeight;
	}

	public void setBitmapHeight(int bitmapHeight) {
		this.bitmapHeight = bitmapHeight;
	}

	public double getZoom() {
		return zoom;
	}

	public void setZoom(double zoom) {
		this.zoom = zoom;
	}

	public int getEPubMargin() {
		return ePubMargin;
	}

	public void setEPubMargin(int ePubMargin) {
		this.ePubMargin = ePubMargin;
	}

	public int getTopMargin() {
		return topMargin;
	}

	public void setTopMargin(int topMargin) {
		this.topMargin = topMargin;
	}

	public int getMargin() {
		return margin;
	}

	public void setMargin(int margin) {
		this.margin = margin;
	}

	public int getScroll() {
		return scroll;
	}

	public void setScroll(int scroll) {
		this.scroll = scroll;
	}

	public List<String[]> getHighlights() {
		return highlights;
	}

	public boolean highlightExists(String start, String end) {
		return false;
	}

	public String getHighlightEnd(String start) {
		return null;
	}

	public String getHighlightText(String start, String end) {
		return null;
	}
}
