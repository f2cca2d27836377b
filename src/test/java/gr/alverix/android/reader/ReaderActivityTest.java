/*
 * Runs the reader screen end to end under Robolectric with native graphics, opening small books
 * written to a temporary folder and driving them with synthetic touch events. Each gesture is
 * followed by frame(), which idles the main looper and draws the window into shot, so assertions
 * can count pixels as well as read ReadingInfo, NativeCalls and the controls. The tests cover page
 * turns in both directions, going to a page, search, night mode and brightness, pinch zoom and
 * panning, selection with its menu and markers, links, media markers, PDF reflow,
 * highlight-rectangle parsing and page sizing. Settings and the PageHighlights singleton are
 * static, so reset restores them before every test.
 */
package gr.alverix.android.reader;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.*;
import android.webkit.WebView;
import android.widget.TextView;

import com.tallelor.android.Settings;
import com.tallelor.android.activities.MediaViewerActivity;
import com.tallelor.evolio.R;

import gr.alverix.android.reader.pagecurl.*;

import java.io.*;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderActivityTest {
	/**
	 * 300 words of filler, enough that each chapter spans several pages.
	 */
	static final String LOREM = String.join(" ", Collections.nCopies(150, "lorem ipsum"));
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	ReaderActivity a;
	ReadingInfo info;
	Bitmap shot;

	@Before
	public void reset() throws Exception {
		Settings.page_turn_normal = Settings.page_animation_active = true;
		Settings.slideMode = false;
		// Clears the singleton through reflection so each test gets a fresh PageHighlights.
		Field f = PageHighlights.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
	}

	void epub() throws Exception {
		File f = new File(tmp.getRoot(), "book.epub");
		ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f));
		// Chapter c0 opens with an external link and then a link to c1. c1 starts with the word
		// zebra, which the search and link tests look for.
		String[] c = {"<p><a href='http://example.com/page'>http://example.com/page</a></p><p><a href='c1.html'>onward to chapter two</a> " + LOREM,
				"<p>zebra " + LOREM};
		for (int i = 0; i < 2; i++) {
			z.putNextEntry(new ZipEntry("c" + i + ".html"));
			z.write(c[i].getBytes());
		}
		z.close();
		open(f);
	}

	void pdf(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), text.getBytes());
		open(f);
	}

	void open(File f) {
		a = Robolectric.buildActivity(ReaderActivity.class, new Intent().putExtra("filename", f.getPath())).setup().get();
		info = a.getReadingInfo();
		frame();
	}

	// the host's part: run the looper, then draw the window
	void frame() {
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		View d = a.getWindow().getDecorView();
		d.draw(new Canvas(shot = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/**
	 * Takes x,y pairs, one per pointer, and sends one MotionEvent to the page view with pointer
	 * ids 0, 1 and so on.
	 */
	void touch(int action, float... xy) {
		int n = xy.length / 2;
		PointerProperties[] pp = new PointerProperties[n];
		PointerCoords[] pc = new PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pp[i] = new PointerProperties();
			pp[i].id = i;
			pc[i] = new PointerCoords();
			pc[i].x = xy[2 * i];
			pc[i].y = xy[2 * i + 1];
		}
		a.getPageView().dispatchTouchEvent(obtain(0, 0, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	void tap(float x, float y) {
		touch(ACTION_DOWN, x, y);
		touch(ACTION_UP, x, y);
		frame();
	}

	void tap2(float x, float y) {
		tap(x, y);
		tap(x, y);
	}

	void drag(float x, float y, float... to) {
		touch(ACTION_DOWN, x, y);
		for (int i = 0; i < to.length; i += 2)
			touch(ACTION_MOVE, to[i], to[i + 1]);
		touch(ACTION_UP, to[to.length - 2], to[to.length - 1]);
		frame();
	}

	/**
	 * The first finger moves from y 200 to 180 while the second stays at 300, widening the gap
	 * from 100 to 120.
	 */
	void pinch() {
		touch(ACTION_DOWN, 160, 200);
		touch(ACTION_POINTER_DOWN, 160, 200, 160, 300);
		touch(ACTION_MOVE, 160, 180, 160, 300);
		touch(ACTION_POINTER_UP, 160, 180, 160, 300);
		frame();
	}

	/**
	 * Holds at (70,100) for a second so the long press fires and the magnifier shows, then drags
	 * to (200,150) to extend the selection.
	 */
	void select() {
		touch(ACTION_DOWN, 70, 100);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, visible(R.id.magnifier));
		touch(ACTION_MOVE, 200, 150);
		touch(ACTION_UP, 200, 150);
		frame();
	}

	void click(int id) {
		a.findViewById(id).performClick();
		frame();
	}

	void type(int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	int visible(int id) {
		return a.findViewById(id).getVisibility();
	}

	/**
	 * The label is one-based, while info.getPage() is zero-based.
	 */
	void page(int p) {
		assertEquals("page " + p + " of " + info.getMaxpages(), ((TextView) a.findViewById(R.id.page_count)).getText().toString());
		assertEquals(p - 1, info.getPage());
	}

	/**
	 * Counts the pixels of the last frame that exactly equal color.
	 */
	int pixels(int color) {
		int n = 0;
		for (int x = 0; x < shot.getWidth(); x++)
			for (int y = 0; y < shot.getHeight(); y++)
				n += shot.getPixel(x, y) == color ? 1 : 0;
		return n;
	}

	ShadowAlertDialog menu() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
	}

	Intent started() {
		return shadowOf(a).getNextStartedActivity();
	}

	float brightness() {
		return a.getWindow().getAttributes().screenBrightness * 255;
	}

	NativePageProvider provider(int width, int height, double zoom, int bitmapWidth, int bitmapHeight) {
		ReadingInfo r = new ReadingInfo(info.getFilename());
		r.setScreenWidth(width);
		r.setScreenHeight(height);
		r.setEPubMargin(11);
		r.setZoom(zoom);
		NativePageProvider p = NativePageProvider.createNewNativePageProvider(a, r, a.getWindowManager().getDefaultDisplay());
		assertSame(r, p.showPage());
		assertEquals(bitmapWidth, r.getBitmapWidth());
		assertEquals(bitmapHeight, r.getBitmapHeight());
		return p;
	}

	@Test
	public void openingDrawsFirstPageAndCount() throws Exception {
		epub();
		page(1);
		assertTrue(info.getMaxpages() > 2);
		assertTrue(pixels(Color.BLACK) > 100);
		assertEquals("book", Settings.lastBookTitle);
		for (int i = 0; i < info.getMaxpages(); i++)
			tap(300, 200);
		page(info.getMaxpages());
	}

	@Test
	public void tapsAndDragsTurnPages() throws Exception {
		epub();
		// No frame() is run here, so the page index and label must already change on the touch
		// itself, before the looper runs.
		touch(ACTION_DOWN, 300, 200);
		touch(ACTION_UP, 300, 200);
		page(2);
		frame();
		tap(10, 200);
		page(1);
		drag(160, 200, 100, 200);
		page(2);
		// a centre press held past a tap's time leaves the page in front
		Bitmap before = shot;
		touch(ACTION_DOWN, 160, 200);
		Thread.sleep(600);
		touch(ACTION_UP, 160, 200);
		frame();
		assertTrue(shot.sameAs(before));
		// With reversed turning and no animation, the left edge goes forward, the right edge goes
		// back, and a drag to the right turns forward.
		Settings.page_turn_normal = Settings.page_animation_active = false;
		epub();
		tap(10, 200);
		page(2);
		tap(300, 200);
		page(1);
		drag(160, 200, 220, 200);
		page(2);
	}

	@Test
	public void goesToPageFromControls() throws Exception {
		epub();
		type(R.id.page_number, "3");
		click(R.id.go_to_page);
		page(3);
		assertEquals(2, NativeCalls.getNativeCalls().getCurrentPage());
		// A page beyond the count is ignored and the reader stays on page 3.
		type(R.id.page_number, "99");
		click(R.id.go_to_page);
		page(3);
	}

	@Test
	public void findsForwardAndBackward() throws Exception {
		epub();
		type(R.id.find_text, "zebra");
		click(R.id.find_forward);
		// A hit moves to the page holding zebra, past page 2, and marks it. A miss leaves the page
		// unchanged, and searching backward for onward returns to page 1.
		assertEquals(NativeCalls.getNativeCalls().getCurrentPage(), info.getPage());
		assertTrue(info.getPage() > 2);
		page(info.getPage() + 1);
		assertTrue(pixels(0xFFFF9900) > 100);
		int p = info.getPage();
		type(R.id.find_text, "nothing");
		click(R.id.find_forward);
		assertEquals(p, info.getPage());
		type(R.id.find_text, "onward");
		click(R.id.find_backward);
		page(1);
	}

	@Test
	public void nightModeAndBrightness() throws Exception {
		epub();
		assertEquals(Color.WHITE, shot.getPixel(160, 300));
		click(R.id.night_mode);
		assertEquals(Color.BLACK, ((ColorDrawable) a.getPageView().getBackground()).getColor());
		assertEquals(Color.BLACK, shot.getPixel(160, 300));
		for (int i = 0; i < 20; i++)
			click(R.id.brightness_up);
		// Twenty steps up reach the 255 cap and one step down gives 240, so each step is 15;
		// twenty steps down stop at 15, not zero.
		assertEquals(255, brightness(), 0.1);
		click(R.id.brightness_down);
		assertEquals(240, brightness(), 0.1);
		for (int i = 0; i < 20; i++)
			click(R.id.brightness_down);
		assertEquals(15, brightness(), 0.1);
	}

	@Test
	public void pinchZoomsAndZoomedPdfPans() throws Exception {
		epub();
		int n = info.getMaxpages();
		pinch();
		// Pinch sets zoom to 6 and repaginates the epub into more pages; on the PDF it enlarges
		// the page bitmap to 384 by 564.
		assertEquals(6, info.getZoom(), 0.01);
		assertTrue(info.getMaxpages() > n);
		page(1);
		pdf("p.pdf", LOREM);
		pinch();
		assertEquals(384, info.getBitmapWidth());
		assertEquals(564, info.getBitmapHeight());
		drag(160, 300, 160, 250, 160, 200);
		// A 100-pixel upward drag would overshoot, so scroll stops at the bitmap height less 470:
		// 564 - 470 = 94.
		assertEquals(564 - 470, info.getScroll());
	}

	@Test
	public void longTapSelectsAndMarkersChangeIt() throws Exception {
		epub();
		select();
		assertEquals(View.GONE, visible(R.id.magnifier));
		assertTrue(a.areMarkersVisible());
		assertEquals(NativeCalls.getNativeCalls().getText(70, 100, 200, 150), menu().getTitle());
		List<ShapeDrawable> boxes = PageHighlights.getInstance().getHighlights();
		assertEquals(3, boxes.size());
		// the boxes lie over the words under the finger (70 is near the end of a word), where the page is drawn
		assertTrue(boxes.get(0).getBounds().contains(70, 100) && boxes.get(2).getBounds().contains(200, 150));
		// Moving the end marker by (8, 58) in its own coordinates extends the selection from three
		// boxes to five.
		a.findViewById(R.id.end_marker).dispatchTouchEvent(obtain(0, 0, ACTION_MOVE, 8, 58, 0));
		assertEquals(5, PageHighlights.getInstance().getHighlights().size());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// A tap inside the selection brings back its menu; a tap elsewhere hides the markers and
		// empties the boxes.
		tap(150, 130);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		tap(160, 350);
		assertFalse(a.areMarkersVisible());
		assertTrue(PageHighlights.getInstance().getHighlights().isEmpty());
	}

	@Test
	public void menuHighlightsNotesSharesAndCentreTap() throws Exception {
		epub();
		select();
		// Item 0 stores a highlight entry h. h[0] and h[1] key its note, and h[2] is its text,
		// which becomes the title of the menu when it reopens.
		menu().clickOnItem(0);
		String[] h = info.getHighlights().get(0);
		frame();
		assertTrue(pixels(0xFFFFEE58) > 100);
		tap2(150, 130);
		assertEquals(h[2], menu().getTitle());
		assertEquals("Remove highlight", menu().getItems()[0]);
		menu().clickOnItem(1);
		type(R.id.note_text, "nice");
		click(R.id.save_note);
		assertEquals("nice", info.getNote(h[0], h[1]));
		tap2(150, 130);
		menu().clickOnItem(2);
		assertEquals(Intent.ACTION_CHOOSER, started().getAction());
		tap2(150, 130);
		// While the note editor is open, the first centre tap only closes it and leaves the
		// reading controls as they were; only the next centre tap toggles them.
		menu().clickOnItem(1);
		int controls = visible(R.id.reading_controls);
		tap(160, 350);
		assertEquals(View.GONE, visible(R.id.note_editor));
		assertEquals(controls, visible(R.id.reading_controls));
		tap(160, 350);
		assertNotEquals(controls, visible(R.id.reading_controls));
		tap2(150, 130);
		menu().clickOnItem(0);
		assertTrue(info.getHighlights().isEmpty());
	}

	@Test
	public void doubleTapFollowsLinks() throws Exception {
		epub();
		// y 20 lies on the external link, which starts a view intent. y 46 lies on the internal
		// link, which jumps into chapter two, whose first word is zebra.
		tap2(100, 20);
		assertEquals("http://example.com/page", started().getDataString());
		tap2(100, 46);
		assertTrue(info.getPage() > 0);
		assertEquals("zebra", NativeCalls.getNativeCalls().getText(20, 20, 20, 20));
		// A single tap on the [OPEN:clip.swf] marker opens the media viewer without toggling the
		// controls, and the viewer loads the file from the app's assets.
		pdf("demo.pdf", "[OPEN:clip.swf] " + LOREM);
		int controls = visible(R.id.reading_controls);
		tap(60, 20);
		assertEquals(controls, visible(R.id.reading_controls));
		Intent i = started();
		assertEquals(MediaViewerActivity.class.getName(), i.getComponent().getClassName());
		MediaViewerActivity m = Robolectric.buildActivity(MediaViewerActivity.class, i).setup().get();
		WebView w = (WebView) ((ViewGroup) m.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("file:///android_asset/clip.swf", shadowOf(w).getLastLoadedUrl());
	}

	@Test
	public void pdfSwitchesToReflowAndBack() throws Exception {
		pdf("p.pdf", LOREM);
		int n = info.getMaxpages();
		click(R.id.reflow);
		assertTrue(info.isInPdfReflowMode());
		// Reflow shrinks the page bitmap from 470 to 420. Switching back restores it and keeps the
		// first page and the original count.
		assertEquals(420, info.getBitmapHeight());
		page(1);
		click(R.id.reflow);
		assertEquals(470, info.getBitmapHeight());
		page(1);
		assertEquals(n, info.getMaxpages());
	}

	@Test
	public void highlightRectsMarkersAndSelection() throws Exception {
		epub();
		PageHighlights h = PageHighlights.getInstance();
		// A bare string is rejected, but one with the ={1|9} suffix or the two extra numbers is
		// accepted. The last number moves boxes up by its value: with 10 the first box spans
		// (30,10)-(60,20), with 0 it spans (30,20)-(60,30).
		String r = "{(10,20,30,10) (0,40,50,10)}";
		assertFalse(h.parseRectsString(null));
		assertTrue(h.parseRectsString(r + "={1|9}"));
		assertFalse(h.parseRectsString(r));
		assertTrue(h.parseRectsString(r, 0, 10));
		assertEquals(new Rect(30, 10, 60, 20), h.getHighlights().get(0).getBounds());
		assertTrue(h.parseRectsString(r, 0, 0));
		assertEquals(new Rect(30, 20, 60, 30), h.getHighlights().get(0).getBounds());
		// the page view drawn on its own canvas, its highlights over the page
		a.getPageView().draw(new Canvas(shot = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
		assertTrue(pixels(0xFFB3B3B3) > 50);
		// The selection runs from the first box's left edge, x 30, to the second box's right edge,
		// (70,40). A point between the lines such as (5,35) counts, but a point left of the start,
		// right of the end, or below the last line does not.
		assertEquals(30, h.getSelectionStart().x, 0);
		assertEquals(70, h.getSelectionEnd().x, 0);
		assertEquals(40, h.getSelectionEnd().y, 0);
		assertTrue(h.isSelection(40, 25) && h.isSelection(60, 45) && h.isSelection(5, 35));
		assertFalse(h.isSelection(25, 25) || h.isSelection(75, 45) || h.isSelection(5, 55));
		Settings.page_turn_normal = false;
		// With reversed turning the ends swap sides: the start sits at the first box's right edge,
		// 60, and the end at the second box's left edge, 20.
		assertTrue(h.parseRectsString(r + " "));
		assertEquals(60, h.getSelectionStart().x, 0);
		assertEquals(20, h.getSelectionEnd().x, 0);
		// A box with only two numbers is rejected.
		assertFalse(h.parseRectsString("{(1,2)}"));
	}

	@Test
	public void showPageSizesAndPageCountCache() throws Exception {
		epub();
		// Each provider must size the bitmap for the given screen and zoom, and getPages must give
		// the same count when called twice.
		NativePageProvider p = provider(320, 470, 7.5, 299, 419);
		int n = p.getPages();
		assertEquals(n, p.getPages());
		pdf("p.pdf", LOREM);
		p = provider(470, 320, 5, 320, 470);
		n = p.getPages();
		assertEquals(n, p.getPages());
	}

	@Test
	public void linkOnZoomedPdfNeedsABrowser() throws Exception {
		pdf("p.pdf", "a\nb\nc\nd\ne\nf\ng\nh\ni\nj\nhttp://example.com/far");
		pinch();
		ShadowApplication app = shadowOf(a.getApplication());
		// With activity checking on and no browser to resolve the link, nothing is started; with
		// it off, the link's view intent goes out.
		app.checkActivities(true);
		tap2(100, 328);
		assertNull(started());
		app.checkActivities(false);
		tap2(100, 328);
		assertEquals("http://example.com/far", started().getDataString());
	}

	@Test
	public void fulfillAnswersTheRefusal() {
		// A fulfill command with an ACSM file finishes at once with RESULT_CODE and a result that
		// starts with ERROR.
		Intent i = new Intent().putExtra("command", "fulfill").putExtra("filename", "temp.acsm");
		ReaderActivity r = Robolectric.buildActivity(ReaderActivity.class, i).create().get();
		assertTrue(r.isFinishing());
		assertEquals(ReaderActivity.RESULT_CODE, shadowOf(r).getResultCode());
		assertTrue(shadowOf(r).getResultIntent().getStringExtra("result").startsWith("ERROR"));
	}
}
