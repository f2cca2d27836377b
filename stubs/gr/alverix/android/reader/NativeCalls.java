package gr.alverix.android.reader;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.tallelor.android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for the bridge to the native page renderer and DRM engine, a C library that can't be had.
 * It lays out the book's own text (an ePub's XHTML in spine order with its tags stripped, any other
 * file as plain text) in lines over pages of the bitmap's size, draws a page with a Canvas and
 * answers from that layout. A bookmark is the decimal index of a word in the whole book; word boxes
 * are bitmap coordinates of the current page, "{(x,y,w,h) ...}={start|end}", one box per line, y
 * being the line top.
 */
public class NativeCalls {
	private static NativeCalls nativeCalls;

	private static final Pattern TAG = Pattern.compile("<(/?)([\\w:]+)([^>]*)>|<[^>]*>");
	private static final Pattern BLOCK = Pattern.compile("p|div|br|h\\d|li|tr|hr|ul|ol|dd|dt|pre|table|blockquote|section");
	private static final Pattern ENTITY = Pattern.compile("&(?:#(\\d+)|#[xX]([0-9a-fA-F]+)|(amp|lt|gt|quot|apos|nbsp));");
	private static final List<String> ENTITIES = Arrays.asList("amp", "lt", "gt", "quot", "apos", "nbsp");

	private final Map<String, Book> books = new HashMap<String, Book>();
	private final Map<String, Layout> layouts = new HashMap<String, Layout>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ReadingInfo readingInfo;
	private Layout lay;
	private int page;
	private int hitStart = -1;
	private int hitEnd = -1;

	public static NativeCalls getNativeCalls() {
		if (nativeCalls == null) {
			nativeCalls = new NativeCalls();
		}
		return nativeCalls;
	}

	/** The words of a book, each with the line or page break before it and its link. */
	private static class Book {
		final List<String> words = new ArrayList<String>();
		final List<String> links = new ArrayList<String>();
		final List<Integer> breaks = new ArrayList<Integer>(); // 0 none, 1 new line, 2 new page
		final Map<String, Integer> anchors = new HashMap<String, Integer>();
		String flat; // lower case words joined by one space, for find
		int[] offsets; // where each word starts in flat
		int brk = 2;
		boolean glue;
		String link;

		void text(String t) {
			t = decode(t);
			String[] w = t.trim().split("\\s+");
			for (int i = 0; i < w.length; i++) {
				if (w[i].length() == 0) continue;
				if (i == 0 && glue && brk == 0 && !Character.isWhitespace(t.charAt(0))) {
					words.set(words.size() - 1, words.get(words.size() - 1) + w[0]);
					continue;
				}
				words.add(w[i]);
				links.add(link);
				breaks.add(brk);
				brk = 0;
			}
			glue = t.length() > 0 && !words.isEmpty() ? !Character.isWhitespace(t.charAt(t.length() - 1)) : glue;
		}

		void html(String name, String s) {
			anchors.put(name, words.size());
			brk = 2;
			link = null;
			s = s.replaceAll("(?is)<(head|style|script)\\b.*?</\\1\\s*>|<!--.*?-->", " ");
			Matcher m = TAG.matcher(s);
			int pos = 0;
			while (m.find()) {
				text(s.substring(pos, m.start()));
				pos = m.end();
				if (m.group(2) == null) continue;
				String tag = m.group(2).toLowerCase(Locale.US);
				if (BLOCK.matcher(tag).matches()) brk = Math.max(brk, 1);
				if (m.group(1).length() > 0) {
					if (tag.equals("a")) link = null;
					continue;
				}
				String id = attr(m.group(3), "id");
				if (id != null) anchors.put(name + "#" + id, words.size());
				String href = attr(m.group(3), "href");
				if (tag.equals("a") && href != null) {
					link = href.startsWith("http") ? href : href.startsWith("#") ? name + href : href.substring(href.lastIndexOf('/') + 1);
				}
			}
			text(s.substring(pos));
		}

		/** Turns in-book links into the bookmark of their target and builds the text for find. */
		void finish() {
			StringBuilder b = new StringBuilder();
			offsets = new int[words.size()];
			for (int i = 0; i < words.size(); i++) {
				String l = links.get(i);
				if (l != null && !l.startsWith("http")) {
					Integer target = anchors.get(l);
					links.set(i, target == null ? null : String.valueOf(target));
				}
				offsets[i] = b.length();
				b.append(words.get(i).toLowerCase(Locale.US)).append(' ');
			}
			flat = b.toString();
		}
	}

	/** Where the words of a book fall for one bitmap size and scale. */
	private static class Layout {
		String filename;
		double scale;
		Book book;
		float size;
		float lineHeight;
		float[] x;
		float[] y;
		float[] w;
		int[] pageOf;
		int[] start; // first word of each page, then the word count
		int pages;
	}

	private static String attr(String tag, String name) {
		Matcher m = Pattern.compile("\\b" + name + "\\s*=\\s*[\"']([^\"']*)").matcher(tag);
		return m.find() ? m.group(1) : null;
	}

	private static String decode(String t) {
		if (t.indexOf('&') < 0) return t;
		StringBuffer sb = new StringBuffer();
		Matcher m = ENTITY.matcher(t);
		while (m.find()) {
			String r = m.group(1) != null ? new String(Character.toChars(Integer.parseInt(m.group(1))))
					: m.group(2) != null ? new String(Character.toChars(Integer.parseInt(m.group(2), 16)))
					: "&<>\"'\u00a0".substring(ENTITIES.indexOf(m.group(3)), ENTITIES.indexOf(m.group(3)) + 1);
			m.appendReplacement(sb, Matcher.quoteReplacement(r));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}

	private Book book(String filename) {
		Book b = books.get(filename);
		if (b != null) return b;
		b = new Book();
		try {
			if (filename.toLowerCase(Locale.US).endsWith(".epub")) {
				ZipFile zip = new ZipFile(filename);
				List<String> names = new ArrayList<String>();
				for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
					names.add(e.nextElement().getName());
				}
				Collections.sort(names);
				List<String> order = new ArrayList<String>();
				for (String n : names) {
					if (!n.endsWith(".opf")) continue;
					String opf = read(zip.getInputStream(zip.getEntry(n)));
					String dir = n.substring(0, n.lastIndexOf('/') + 1);
					Map<String, String> items = new HashMap<String, String>();
					Matcher m = Pattern.compile("<item\\b[^>]*>").matcher(opf);
					while (m.find()) items.put(attr(m.group(), "id"), dir + attr(m.group(), "href"));
					m = Pattern.compile("<itemref\\b[^>]*>").matcher(opf);
					while (m.find()) {
						String href = items.get(attr(m.group(), "idref"));
						if (href != null && zip.getEntry(href) != null) order.add(href);
					}
				}
				if (order.isEmpty()) {
					for (String n : names) if (n.toLowerCase(Locale.US).matches(".*\\.x?html?")) order.add(n);
				}
				for (String n : order) {
					b.html(n.substring(n.lastIndexOf('/') + 1), read(zip.getInputStream(zip.getEntry(n))));
				}
				zip.close();
			} else {
				for (String line : read(new FileInputStream(filename)).split("\n")) {
					b.text(line);
					b.brk = Math.max(b.brk, 1);
				}
			}
		} catch (IOException e) {
			Log.e(this, "NativeCalls.book: " + filename + ": " + e.getMessage());
		}
		b.finish();
		books.put(filename, b);
		return b;
	}

	private Layout layout(String filename, int width, int height, double scale) {
		String key = filename + "|" + width + "x" + height + "|" + scale;
		Layout l = layouts.get(key);
		if (l != null) return l;
		l = new Layout();
		l.filename = filename;
		l.scale = scale;
		l.book = book(filename);
		int n = l.book.words.size();
		l.size = (float) (18 * Resources.getSystem().getDisplayMetrics().density * scale);
		l.lineHeight = l.size * 1.4f;
		paint.setTextSize(l.size);
		float pad = l.size / 2;
		float space = paint.measureText(" ");
		l.x = new float[n];
		l.y = new float[n];
		l.w = new float[n];
		l.pageOf = new int[n];
		List<Integer> starts = new ArrayList<Integer>();
		starts.add(0);
		float x = pad;
		float y = pad;
		for (int i = 0; i < n; i++) {
			float w = paint.measureText(l.book.words.get(i));
			int brk = l.book.breaks.get(i);
			if (i > 0 && (brk > 0 || x + w > width - pad)) {
				x = pad;
				y += l.lineHeight;
			}
			if (i > 0 && (brk == 2 || y + l.lineHeight > height - pad)) {
				y = pad;
				starts.add(i);
			}
			l.x[i] = x;
			l.y[i] = y;
			l.w[i] = w;
			l.pageOf[i] = starts.size() - 1;
			x += w + space;
		}
		l.pages = starts.size();
		starts.add(n);
		l.start = new int[starts.size()];
		for (int i = 0; i < l.start.length; i++) l.start[i] = starts.get(i);
		layouts.put(key, l);
		return l;
	}

	private static int number(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private String[] highlightOf(int word) {
		if (readingInfo != null) {
			for (String[] h : readingInfo.getHighlights()) {
				if (number(h[0]) <= word && word <= number(h[1])) return h;
			}
		}
		return null;
	}

	/** The find hit in orange, highlights in yellow. */
	private int background(int word) {
		return hitStart <= word && word <= hitEnd ? 0xFFFF9900 : highlightOf(word) != null ? 0xFFFFEE58 : 0;
	}

	private Bitmap draw(Bitmap bitmap, boolean inverse) {
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(inverse ? Color.BLACK : Color.WHITE);
		paint.setTextSize(lay.size);
		int end = lay.start[page + 1];
		for (int i = lay.start[page]; i < end; i++) {
			int bg = background(i);
			if (bg != 0) {
				// reaches over the space to the next word of the same mark on the line
				boolean joined = i + 1 < end && lay.y[i + 1] == lay.y[i] && background(i + 1) == bg;
				paint.setColor(inverse ? bg ^ 0x00FFFFFF : bg);
				canvas.drawRect(lay.x[i], lay.y[i], joined ? lay.x[i + 1] : lay.x[i] + lay.w[i], lay.y[i] + lay.lineHeight, paint);
			}
			paint.setColor(inverse ? Color.WHITE : Color.BLACK);
			canvas.drawText(lay.book.words.get(i), lay.x[i], lay.y[i] + (lay.lineHeight - lay.size) / 2 - paint.ascent(), paint);
		}
		return bitmap;
	}

	private Bitmap show(int page, String filename, boolean inverse, Bitmap bitmap, double scaleZoom) {
		lay = layout(filename, bitmap.getWidth(), bitmap.getHeight(), scaleZoom);
		this.page = Math.max(0, Math.min(page, lay.pages - 1));
		hitStart = -1;
		hitEnd = -1;
		return draw(bitmap, inverse);
	}

	public Bitmap initializeCurrentPage(int page, String filename, boolean isPDF, boolean pdfReflow, boolean inverse, Bitmap bitmap,
			double scaleZoom) {
		return show(page, filename, inverse, bitmap, scaleZoom);
	}

	public Bitmap getCurrentPage(int page, String filename, boolean isPDF, boolean pdfReflow, boolean inverse, Bitmap bitmap,
			double scaleZoom) {
		return show(page, filename, inverse, bitmap, scaleZoom);
	}

	public Bitmap getNextPage(int page, String filename, boolean isPDF, boolean pdfReflow, boolean inverse, Bitmap bitmap,
			double scaleZoom) {
		return show(page + 1, filename, inverse, bitmap, scaleZoom);
	}

	public Bitmap getPreviousPage(int page, String filename, boolean isPDF, boolean pdfReflow, boolean inverse, Bitmap bitmap,
			double scaleZoom) {
		return show(page - 1, filename, inverse, bitmap, scaleZoom);
	}

	public Bitmap getBookmark(int page, String filename, boolean isPDF, boolean pdfReflow, boolean inverse, Bitmap bitmap,
			double scaleZoom, String bookmark) {
		Layout l = layout(filename, bitmap.getWidth(), bitmap.getHeight(), scaleZoom);
		int word = Math.min(number(bookmark), l.pageOf.length - 1);
		return show(word < 0 ? page : l.pageOf[word], filename, inverse, bitmap, scaleZoom);
	}

	public int getCurrentPage() {
		return page;
	}

	private static int fit(int size, double factor) {
		int h = (int) Math.floor(size / factor);
		while (Math.ceil(h * factor) < size) h++;
		return (int) Math.ceil(h * factor);
	}

	/**
	 * Lays the book out for the bitmap size NativePageProvider.showPage computes from the screen
	 * size, margins and zoom of the open book's ReadingInfo; without one, for the last page size.
	 * NativePageProvider.getPages takes one page off an ePub's count, so this, like the engine,
	 * counts an ePub one page more than it lays out.
	 */
	public int getPages(int screenHeight, int screenWidth, String version, String filename) {
		return pageCount(screenHeight, screenWidth, filename) + (filename.toLowerCase(Locale.US).endsWith(".pdf") ? 0 : 1);
	}

	private int pageCount(int screenHeight, int screenWidth, String filename) {
		ReadingInfo ri = readingInfo;
		if ((ri == null || !filename.equals(ri.getFilename())) && ReaderActivity.getInstance() != null) {
			ri = ReaderActivity.getInstance().getReadingInfo();
		}
		if (ri != null && filename.equals(ri.getFilename()) && ri.getZoom() > 0) {
			double s = ri.getZoom() / 5.0;
			if (ri.isPDF() && !ri.isInPdfReflowMode()) {
				int w = (int) (screenWidth * s);
				int h = (int) (screenHeight * s);
				return layout(filename, Math.min(w, h), Math.max(w, h), s).pages;
			}
			return layout(filename, fit(screenWidth - ri.getEPubMargin() * 2, s), fit(screenHeight - ri.getEPubMargin() * 2 - 30, s), s).pages;
		}
		if (lay != null && lay.book == book(filename)) return lay.pages;
		return layout(filename, screenWidth, screenHeight - 30, 1.0).pages;
	}

	/** Searches from the page after the current one (backwards: before it) and shows the hit. */
	private Bitmap find(String text, boolean backwards, boolean inverse, Bitmap bitmap) {
		if (lay == null) return null;
		Layout l = layout(lay.filename, bitmap.getWidth(), bitmap.getHeight(), lay.scale);
		Book b = l.book;
		page = Math.min(page, l.pages - 1);
		String q = text.trim().toLowerCase(Locale.US).replaceAll("\\s+", " ");
		int from = backwards ? l.start[page] : l.start[Math.min(page + 1, l.pages)];
		if (q.length() == 0 || from == (backwards ? 0 : b.offsets.length)) return null;
		int i = backwards ? b.flat.lastIndexOf(q, b.offsets[from] - 1) : b.flat.indexOf(q, b.offsets[from]);
		if (i < 0) return null;
		int s = Arrays.binarySearch(b.offsets, i);
		int e = Arrays.binarySearch(b.offsets, i + q.length() - 1);
		hitStart = s < 0 ? -s - 2 : s;
		hitEnd = e < 0 ? -e - 2 : e;
		lay = l;
		page = l.pageOf[hitStart];
		return draw(bitmap, inverse);
	}

	public Bitmap findAndHighlight(String text, boolean inverse, Bitmap bitmap) {
		return find(text, false, inverse, bitmap);
	}

	public Bitmap findAndHighlightBackwars(String text, boolean inverse, Bitmap bitmap) {
		return find(text, true, inverse, bitmap);
	}

	public void addHighlights(ReadingInfo readingInfo) {
		this.readingInfo = readingInfo;
	}

	/**
	 * The word whose box holds the point (exact) or else the nearest one, on the current page. An
	 * ePub's or reflowed PDF's point is the page view's, any other a point of the bitmap.
	 */
	private int wordAt(double px, double py, boolean exact) {
		int best = -1;
		double bestD = Double.MAX_VALUE;
		if (lay == null || px == -1 || py == -1) return -1;
		if (readingInfo != null && (!readingInfo.isPDF() || readingInfo.isInPdfReflowMode()) && ReaderActivity.getInstance() != null) {
			// such a point is the page view's: the bitmap is drawn from the page view's margin
			px -= ReaderActivity.getInstance().getPageView().getMargin();

		}
		for (int i = lay.start[page]; i < lay.start[page + 1]; i++) {
			double dx = Math.max(0, Math.max(lay.x[i] - px, px - lay.x[i] - lay.w[i]));
			double dy = Math.max(0, Math.max(lay.y[i] - py, py - lay.y[i] - lay.lineHeight));
			double d = dy * 1e6 + dx;
			if (d < bestD && (!exact || d == 0)) {
				best = i;
				bestD = d;
			}
		}
		return best;
	}

	public String getHighlightRects(double startX, double startY, double endX, double endY) {
		int a = wordAt(startX, startY, false);
		int b = wordAt(endX, endY, false);
		if (a < 0 || b < 0) return null;
		if (a > b) {
			int t = a;
			a = b;
			b = t;
		}
		StringBuilder s = new StringBuilder("{");
		int first = a;
		for (int i = a; i <= b; i++) {
			if (i == b || lay.y[i + 1] != lay.y[i]) {
				s.append(first == a ? "(" : " (").append((int) lay.x[first]).append(',').append((int) lay.y[i]).append(',')
						.append((int) (lay.x[i] + lay.w[i] - lay.x[first])).append(',').append((int) lay.lineHeight).append(')');
				first = i + 1;
			}
		}
		return s.append("}={").append(a).append('|').append(b).append('}').toString();
	}

	public String getText(double startX, double startY, double endX, double endY) {
		int a = wordAt(startX, startY, false);
		int b = wordAt(endX, endY, false);
		if (a < 0 || b < 0) return null;
		StringBuilder s = new StringBuilder();
		for (int i = Math.min(a, b); i <= Math.max(a, b); i++) {
			s.append(s.length() > 0 ? " " : "").append(lay.book.words.get(i));
		}
		return s.toString();
	}

	public String getBookmarkPositionFromPoint(double x, double y) {
		int i = wordAt(x, y, false);
		return i < 0 ? null : String.valueOf(i);
	}

	public String getHighlight(double x, double y) {
		int i = wordAt(x, y, true);
		String[] h = i < 0 ? null : highlightOf(i);
		return h == null ? null : h[0];
	}

	public String getLink(double x, double y) {
		int i = wordAt(x, y, true);
		if (i < 0) return null;
		String link = lay.book.links.get(i);
		String word = lay.book.words.get(i);
		if (link == null && (word.startsWith("http://") || word.startsWith("https://") || word.toUpperCase(Locale.US).startsWith("[OPEN:"))) {
			link = word;
		}
		return link;
	}

	public String getHitLink(double x, double y) {
		return getLink(x, y);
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
