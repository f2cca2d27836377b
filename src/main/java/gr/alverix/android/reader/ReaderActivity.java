/*
 * Reader screen built around a ReadingInfo and the NativePageProvider created from it. openBook
 * fills in sizes, zoom and margins, builds the provider, shows a page and hands the provider to
 * PageView. Later button handlers and menu choices change ReadingInfo or the provider and then
 * refresh PageView. Two marker images follow the ends of the PageHighlights selection and drag
 * them, and the static instance gives other classes the current reader.
 */
package gr.alverix.android.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallelor.android.Settings;
import com.tallelor.android.util.Log;
import com.tallelor.android.util.SocialSharing;
import com.tallelor.evolio.R;

import gr.alverix.android.reader.pagecurl.Marker;
import gr.alverix.android.reader.pagecurl.PageHighlights;
import gr.alverix.android.reader.pagecurl.PageView;

/**
 * Shows the book named by the extra "filename" through NativePageProvider and PageView, with the
 * reading controls, the selection markers, the magnifier and the note editor. With the extra
 * "command"="fulfill" it fulfils the ACSM named by "filename" and answers with RESULT_CODE.
 */
public class ReaderActivity extends Activity {
	/**
	 * Result code of the fulfil reply; the caller receives the reader's message in the result
	 * extra.
	 */
	public static final int RESULT_CODE = 1001;
	private static final int ZOOM = 5;
	private static final int EPUB_MARGIN = 10;
	// PageView draws the page from its top edge
	private static final int TOP_MARGIN = 0;
	/**
	 * Set by every onCreate, the fulfil path included, and cleared nowhere in this class, so
	 * getInstance returns the last reader created.
	 */
	private static ReaderActivity instance;
	private PageView pageView;
	private ReadingInfo readingInfo;
	private NativePageProvider provider;
	private TextView pageCount;
	private View readingControls;
	private View noteEditor;
	private EditText noteText;
	private ImageView startMarker;
	private ImageView endMarker;
	private ImageView magnifier;
	// {start, end, text} of the selection the note editor writes to
	private String[] noteSelection;

	public static ReaderActivity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		String filename = getIntent().getStringExtra("filename");
		// The fulfil command is handled before any layout: the native message goes back as the
		// result and the activity finishes, leaving every view field, readingInfo and provider
		// null.
		if ("fulfill".equals(getIntent().getStringExtra("command"))) {
			String message = NativeCalls.getNativeCalls().fulfill(filename);
			Log.d(this, "fulfill: " + message);
			setResult(RESULT_CODE, new Intent().putExtra("result", message));
			finish();
			return;
		}
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.reader);
		pageView = (PageView) findViewById(R.id.page_view);
		pageCount = (TextView) findViewById(R.id.page_count);
		readingControls = findViewById(R.id.reading_controls);
		noteEditor = findViewById(R.id.note_editor);
		noteText = (EditText) findViewById(R.id.note_text);
		startMarker = (ImageView) findViewById(R.id.start_marker);
		endMarker = (ImageView) findViewById(R.id.end_marker);
		magnifier = (ImageView) findViewById(R.id.magnifier);
		startMarker.setOnTouchListener(markerDrag);
		endMarker.setOnTouchListener(markerDrag);
		// Without a filename nothing opens, so readingInfo and provider stay null while the
		// handlers below use them.
		if (filename != null) {
			openBook(filename);
		}
	}

	private void openBook(String filename) {
		Log.d(this, "openBook: " + filename);
		Display display = getWindowManager().getDefaultDisplay();
		readingInfo = new ReadingInfo(filename);
		readingInfo.setScreenWidth(display.getWidth());
		readingInfo.setScreenHeight(display.getHeight());
		readingInfo.setZoom(ZOOM);
		readingInfo.setEPubMargin(EPUB_MARGIN);
		readingInfo.setTopMargin(TOP_MARGIN);
		findViewById(R.id.reflow).setVisibility(readingInfo.isPDF() ? View.VISIBLE : View.GONE);
		provider = NativePageProvider.createNewNativePageProvider(this, readingInfo, display);
		provider.showPage();
		readingInfo.setMaxpages(provider.getPages());
		pageView.initialize(provider, Settings.page_turn_normal, Settings.page_animation_active);
		showPageCount(readingInfo);
		String title = readingInfo.getLastPathComponent();
		// Keeps the file name up to its last dot: /books/My.Book.epub gives My.Book. A name whose
		// only dot is its first character, such as .epub, is kept whole.
		Settings.lastBookTitle = title.lastIndexOf('.') > 0 ? title.substring(0, title.lastIndexOf('.')) : title;
		SocialSharing.toPostOrNotToPost(this, null);
		SocialSharing.toTweetOrNotToTweet(this);
	}

	public PageView getPageView() {
		return pageView;
	}

	public ReadingInfo getReadingInfo() {
		return readingInfo;
	}

	public void showPageCount(ReadingInfo info) {
		// ReadingInfo counts pages from 0 and the label from 1: page 0 of 120 is shown as 1 and
		// 120 through the page_count format.
		pageCount.setText(getString(R.string.page_count, info.getPage() + 1, info.getMaxpages()));
	}

	/**
	 * Hiding the markers also drops the selection's highlight rects from the page.
	 */
	public void setHighlightMarkersVisibility(boolean visible) {
		startMarker.setVisibility(visible ? View.VISIBLE : View.GONE);
		endMarker.setVisibility(visible ? View.VISIBLE : View.GONE);
		if (!visible) {
			PageHighlights.getInstance().clear();
		}
	}

	public boolean areMarkersVisible() {
		// Reads only the start marker; in this class both markers' visibility changes together, in
		// setHighlightMarkersVisibility.
		return startMarker.getVisibility() == View.VISIBLE;
	}

	// A marker's centre sits on the middle of the selection's first or last line, at its edge.
	private void positionMarker(View view, Marker m) {
		// For a marker at x=200, y=300 with height 40, the view goes to (200 - MARGIN, 320 -
		// MARGIN).
		view.setX(m.x - Marker.MARGIN);
		view.setY(m.y + m.getHeight() / 2 - Marker.MARGIN);
	}

	public void positionStartMarker() {
		positionMarker(startMarker, PageHighlights.getInstance().getSelectionStart());
	}

	public void positionEndMarker() {
		positionMarker(endMarker, PageHighlights.getInstance().getSelectionEnd());
	}

	private final View.OnTouchListener markerDrag = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only ACTION_MOVE moves the selection, but true is returned for every action, so the
			// marker keeps receiving the rest of the gesture after ACTION_DOWN.
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				// the finger in page coordinates, as PageView hands them to the provider
				float x = v.getX() + event.getX();
				float y = v.getY() + event.getY() - readingInfo.getTopMargin();
				// The provider's move call reports whether the selection changed; only then is the
				// page redrawn and both markers placed again from PageHighlights.
				if (v == startMarker ? provider.selectionStartMove(x, y) : provider.selectionEndMove(x, y)) {
					pageView.refresh();
					positionStartMarker();
					positionEndMarker();
				}
			}
			return true;
		}
	};

	public void setMagnifierPosition(Bitmap bitmap, int x, int y, boolean visible) {
		// The bitmap is read only when visible, so a hide call may pass null. Example: a 200x100
		// bitmap at x=500, y=400 gets its left edge at 400 and its top at 300 - MARGIN, centred
		// above the point.
		if (visible) {
			magnifier.setImageBitmap(bitmap);
			magnifier.setX(x - bitmap.getWidth() / 2);
			magnifier.setY(y - bitmap.getHeight() - Marker.MARGIN);
		}
		magnifier.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Pages pan by dragging (ViewTouchListener): the reader has no margin slider to set.
	 */
	public void setMarginSlider(int width) {
	}

	/**
	 * @return whether the note editor was up
	 */
	public boolean hideNoteEditor() {
		if (noteEditor.getVisibility() == View.VISIBLE) {
			noteEditor.setVisibility(View.GONE);
			return true;
		}
		return false;
	}

	public void showHideReadingControls() {
		readingControls.setVisibility(readingControls.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	public void showSelectedTextMenu(final String text, final boolean isStored, final String start, final String end) {
		// The order of items fixes the which values handled below: 0 toggles the highlight, 1
		// opens the note, 2 email, 3 SMS, 4 Twitter, and any other value the last share item. The
		// first label depends on isStored.
		String[] items = {getString(isStored ? R.string.remove_highlight : R.string.highlight), getString(R.string.note),
				getString(R.string.email), getString(R.string.share_sms), getString(R.string.share_twitter),
				getString(R.string.share_facebook)};
		new AlertDialog.Builder(this).setTitle(text).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.d(this, "showSelectedTextMenu: " + which);
				if (which == 0) {
					// A stored selection is removed together with its note, while a new one is
					// appended with its text. Both paths refresh the provider and then the view,
					// as saveNote does.
					if (isStored) {
						readingInfo.removeHighlight(start, end);
					} else {
						readingInfo.addHighlight(start, end, text);
					}
					provider.refresh();
					pageView.refresh();
				} else if (which == 1) {
					// Kept for saveNote, which the editor calls later. The editor opens with any
					// note already stored under the same start and end.
					noteSelection = new String[] {start, end, text};
					noteText.setText(readingInfo.getNote(start, end));
					noteEditor.setVisibility(View.VISIBLE);
				} else if (which == 2) {
					SocialSharing.email(Settings.lastBookTitle, text, ReaderActivity.this);
				} else if (which == 3) {
					SocialSharing.sms(text, ReaderActivity.this);
				} else if (which == 4) {
					SocialSharing.twitter(text, ReaderActivity.this);
				} else {
					SocialSharing.fbCheckIfYouCanPostAndPost(text, ReaderActivity.this);
				}
			}
		}).show();
	}

	/** A note makes its selection a stored highlight. */
	public void saveNote(View v) {
		// Needed because addHighlight appends without looking for an existing entry, so a note on
		// a highlighted selection would otherwise add it twice. Relies on noteSelection having
		// been set by the note item of the selection menu.
		if (!readingInfo.highlightExists(noteSelection[0], noteSelection[1])) {
			readingInfo.addHighlight(noteSelection[0], noteSelection[1], noteSelection[2]);
		}
		readingInfo.setNote(noteSelection[0], noteSelection[1], noteText.getText().toString());
		hideNoteEditor();
		provider.refresh();
		pageView.refresh();
	}

	public void nightMode(View v) {
		provider.inverse();
		pageView.inverse();
		pageView.refresh();
	}

	// The provider keeps brightness inverted (higher is darker): its brightnessDown brightens.
	public void brightnessUp(View v) {
		provider.brightnessDown();
	}

	public void brightnessDown(View v) {
		provider.brightnessUp();
	}

	public void findForward(View v) {
		find(false);
	}

	public void findBackward(View v) {
		find(true);
	}

	private void find(boolean backwards) {
		provider.findText(((EditText) findViewById(R.id.find_text)).getText().toString(), backwards);
		pageView.refresh();
	}

	public void gotoPage(View v) {
		String number = ((EditText) findViewById(R.id.page_number)).getText().toString();
		// An empty box does nothing. A typed 12 goes to provider page 11, because the field counts
		// from 1 and the provider from 0.
		if (number.length() > 0) {
			provider.gotoPage(Integer.parseInt(number) - 1);
			pageView.refresh();
		}
	}

	/** Switches a PDF between its fixed pages and reflowed text, laid out anew. */
	public void reflow(View v) {
		readingInfo.setPdfReflowMode(!readingInfo.isInPdfReflowMode());
		provider.handleZoom(readingInfo.getZoom());
		pageView.refresh();
	}
}
