/*
 * Plain state holder that ReaderActivity fills and passes to the page provider: mostly getters and
 * setters, plus a highlight list and a note map keyed by a highlight's start and end bookmarks.
 * Highlights are matched by string equality of those bookmarks, and removing a highlight also
 * drops its note.
 */
package gr.alverix.android.reader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The open book's state: file, page, sizes, zoom, pan offsets and the reader's highlights and notes.
 */
public class ReadingInfo {
	private String filename;
	private boolean pdfReflow;
	/**
	 * Counted from 0; ReaderActivity adds 1 for display.
	 */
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
	// notes by "start|end" of their highlight
	private final Map<String, String> notes = new HashMap<String, String>();

	public ReadingInfo(String filename) {
		this.filename = filename;
	}

	public String getFilename() {
		return filename;
	}

	public String getLastPathComponent() {
		// Text after the last slash; a name with no slash is returned whole.
		return filename.substring(filename.lastIndexOf('/') + 1);
	}

	public boolean isPDF() {
		// Case-insensitive: BOOK.PDF counts as a PDF.
		return filename.toLowerCase().endsWith(".pdf");
	}

	public boolean isInPdfReflowMode() {
		return pdfReflow;
	}

	public void setPdfReflowMode(boolean pdfReflow) {
		this.pdfReflow = pdfReflow;
	}

	/** 0 ePub, 1 PDF. */
	public int getFiletype() {
		return isPDF() ? 1 : 0;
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
		// Returns the live list, so changes made through it change this object's highlights.
		return highlights;
	}

	private String[] findHighlight(String start, String end) {
		// Returns the first entry whose start matches and, unless end is null, whose end matches
		// too. With a null end, the first highlight starting at that bookmark is taken whatever
		// its end.
		for (String[] h : highlights) {
			if (h[0].equals(start) && (end == null || h[1].equals(end))) {
				return h;
			}
		}
		return null;
	}

	public boolean highlightExists(String start, String end) {
		return findHighlight(start, end) != null;
	}

	public String getHighlightEnd(String start) {
		String[] h = findHighlight(start, null);
		return h == null ? null : h[1];
	}

	public String getHighlightText(String start, String end) {
		String[] h = findHighlight(start, end);
		return h == null ? null : h[2];
	}

	public void addHighlight(String start, String end, String text) {
		// Appends even when the same start and end are already stored, so duplicates are possible.
		highlights.add(new String[] {start, end, text});
	}

	public void removeHighlight(String start, String end) {
		// Only the first matching entry is removed. When none matches, remove(null) finds nothing,
		// since no entry is null, yet the note under the same key is still dropped.
		highlights.remove(findHighlight(start, end));
		notes.remove(start + "|" + end);
	}

	public String getNote(String start, String end) {
		// The key is start, a bar, then end: start a with end b gives a|b.
		return notes.get(start + "|" + end);
	}

	public void setNote(String start, String end, String note) {
		notes.put(start + "|" + end, note);
	}

	@Override
	public String toString() {
		return "ReadingInfo[" + filename + " page=" + page + "/" + maxpages + " zoom=" + zoom + " reflow=" + pdfReflow
				+ " screen=" + screenWidth + "x" + screenHeight + " bitmap=" + bitmapWidth + "x" + bitmapHeight
				+ " margin=" + margin + " scroll=" + scroll + " status=" + status + "]";
	}
}
