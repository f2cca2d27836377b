package gr.alverix.android.reader;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.tallelor.android.Settings;
import com.tallelor.android.activities.MediaViewerActivity;
import com.tallelor.evolio.R;

import gr.alverix.android.reader.pagecurl.PageHighlights;
import gr.alverix.android.reader.pagecurl.PageView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderActivityTest {
	static final String LOREM = String.join(" ", Collections.nCopies(150, "lorem ipsum"));
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	ReaderActivity a;
	PageView pv;
	ReadingInfo info;
	Bitmap shot;

	@Before
	public void reset() throws Exception {
		Settings.page_turn_normal = true;
		Settings.page_animation_active = true;
		Settings.slideMode = false;
		Field f = PageHighlights.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
	}

	void epub() throws Exception {
		File f = new File(tmp.getRoot(), "book.epub");
		ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f));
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
		pv = a.getPageView();
		info = a.getReadingInfo();
		frame();
	}

	// the host's part: run the looper, then draw the window
	void frame() {
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		View d = a.getWindow().getDecorView();
		d.draw(new Canvas(shot = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888)));
	}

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
		pv.dispatchTouchEvent(obtain(0, 0, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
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

	void click(int id) {
		a.findViewById(id).performClick();
		frame();
	}

	void type(int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	String count() {
		return ((TextView) a.findViewById(R.id.page_count)).getText().toString();
	}

	void page(int p) {
		assertEquals("page " + p + " of " + info.getMaxpages(), count());
		assertEquals(p - 1, info.getPage());
	}

	int pixels(int color) {
		int n = 0;
		for (int x = 0; x < shot.getWidth(); x++)
			for (int y = 0; y < shot.getHeight(); y++)
				n += shot.getPixel(x, y) == color ? 1 : 0;
		return n;
	}

	void pinch() {
		touch(ACTION_DOWN, 160, 200);
		touch(ACTION_POINTER_DOWN, 160, 200, 160, 300);
		touch(ACTION_MOVE, 160, 180, 160, 300);
		touch(ACTION_POINTER_UP, 160, 180, 160, 300);
		frame();
	}

	void select() {
		touch(ACTION_DOWN, 60, 100);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, a.findViewById(R.id.magnifier).getVisibility());
		touch(ACTION_MOVE, 200, 160);
		touch(ACTION_UP, 200, 160);
		frame();
	}

	int visible(int id) {
		return a.findViewById(id).getVisibility();
	}

	AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	Intent started() {
		return shadowOf(a).getNextStartedActivity();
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
		touch(ACTION_DOWN, 300, 200);
		touch(ACTION_UP, 300, 200);
		page(2);
		frame();
		tap(10, 200);
		page(1);
		touch(ACTION_DOWN, 160, 200);
		touch(ACTION_MOVE, 100, 200);
		touch(ACTION_UP, 100, 200);
		frame();
		page(2);
		Settings.page_turn_normal = false;
		Settings.page_animation_active = false;
		epub();
		tap(10, 200);
		page(2);
		tap(300, 200);
		page(1);
		touch(ACTION_DOWN, 160, 200);
		touch(ACTION_MOVE, 220, 200);
		touch(ACTION_UP, 220, 200);
		page(2);
	}

	@Test
	public void goesToPageFromControls() throws Exception {
		epub();
		type(R.id.page_number, "3");
		click(R.id.go_to_page);
		page(3);
		assertEquals(2, NativeCalls.getNativeCalls().getCurrentPage());
		type(R.id.page_number, "99");
		click(R.id.go_to_page);
		page(3);
	}

	@Test
	public void findsForwardAndBackward() throws Exception {
		epub();
		type(R.id.find_text, "zebra");
		click(R.id.find_forward);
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
		assertEquals(Color.BLACK, ((ColorDrawable) pv.getBackground()).getColor());
		assertEquals(Color.BLACK, shot.getPixel(160, 300));
		for (int i = 0; i < 20; i++)
			click(R.id.brightness_up);
		assertEquals(1f, a.getWindow().getAttributes().screenBrightness, 0.001);
		click(R.id.brightness_down);
		assertEquals(240 / 255f, a.getWindow().getAttributes().screenBrightness, 0.001);
		for (int i = 0; i < 20; i++)
			click(R.id.brightness_down);
		assertEquals(15 / 255f, a.getWindow().getAttributes().screenBrightness, 0.001);
	}

	@Test
	public void pinchZoomsAndZoomedPdfPans() throws Exception {
		epub();
		int n = info.getMaxpages();
		pinch();
		assertEquals(6, info.getZoom(), 0.01);
		assertTrue(info.getMaxpages() > n);
		page(1);
		pdf("p.pdf", LOREM);
		pinch();
		assertEquals(384, info.getBitmapWidth());
		assertEquals(564, info.getBitmapHeight());
		touch(ACTION_DOWN, 160, 300);
		touch(ACTION_MOVE, 160, 250);
		touch(ACTION_MOVE, 160, 200);
		touch(ACTION_UP, 160, 200);
		frame();
		assertEquals(564 - 470, info.getScroll());
	}

	@Test
	public void longTapSelectsAndMarkersChangeIt() throws Exception {
		epub();
		select();
		assertEquals(View.GONE, visible(R.id.magnifier));
		assertTrue(a.areMarkersVisible());
		assertEquals(NativeCalls.getNativeCalls().getText(60, 100, 200, 160), shadowOf(dialog()).getTitle());
		assertEquals(3, PageHighlights.getInstance().getHighlights().size());
		a.findViewById(R.id.end_marker).dispatchTouchEvent(obtain(0, 0, ACTION_MOVE, 8, 58, 0));
		assertEquals(5, PageHighlights.getInstance().getHighlights().size());
		dialog().dismiss();
		tap(150, 130);
		assertTrue(dialog().isShowing());
		tap(160, 350);
		assertFalse(a.areMarkersVisible());
		assertTrue(PageHighlights.getInstance().getHighlights().isEmpty());
	}

	@Test
	public void menuHighlightsNotesSharesAndCentreTap() throws Exception {
		epub();
		select();
		shadowOf(dialog()).clickOnItem(0);
		String[] h = info.getHighlights().get(0);
		frame();
		assertTrue(pixels(0xFFFFEE58) > 100);
		tap2(150, 130);
		assertEquals(h[2], shadowOf(dialog()).getTitle());
		assertEquals("Remove highlight", shadowOf(dialog()).getItems()[0]);
		shadowOf(dialog()).clickOnItem(1);
		type(R.id.note_text, "nice");
		click(R.id.save_note);
		assertEquals("nice", info.getNote(h[0], h[1]));
		tap2(150, 130);
		shadowOf(dialog()).clickOnItem(2);
		assertEquals(Intent.ACTION_CHOOSER, started().getAction());
		tap2(150, 130);
		shadowOf(dialog()).clickOnItem(1);
		int controls = visible(R.id.reading_controls);
		tap(160, 350);
		assertEquals(View.GONE, visible(R.id.note_editor));
		assertEquals(controls, visible(R.id.reading_controls));
		tap(160, 350);
		assertNotEquals(controls, visible(R.id.reading_controls));
		tap2(150, 130);
		shadowOf(dialog()).clickOnItem(0);
		assertTrue(info.getHighlights().isEmpty());
	}

	@Test
	public void doubleTapFollowsLinks() throws Exception {
		epub();
		tap2(100, 20);
		assertEquals("http://example.com/page", started().getDataString());
		tap2(100, 46);
		assertTrue(info.getPage() > 0);
		assertEquals("zebra", NativeCalls.getNativeCalls().getText(20, 20, 20, 20));
		pdf("demo.pdf", "[OPEN:clip.swf] " + LOREM);
		tap(60, 20);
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
		assertEquals(420, info.getBitmapHeight());
		page(1);
		click(R.id.reflow);
		assertEquals(470, info.getBitmapHeight());
		page(1);
		assertEquals(n, info.getMaxpages());
	}

	@Test
	public void fulfillAnswersTheRefusal() {
		Intent i = new Intent().putExtra("command", "fulfill").putExtra("filename", "temp.acsm");
		ReaderActivity r = Robolectric.buildActivity(ReaderActivity.class, i).create().get();
		assertTrue(r.isFinishing());
		assertEquals(ReaderActivity.RESULT_CODE, shadowOf(r).getResultCode());
		assertTrue(shadowOf(r).getResultIntent().getStringExtra("result").startsWith("ERROR"));
	}
}
