/*
 * Supplies a page-curl view with rendered page bitmaps, and turns touch gestures into page turns,
 * text selection, highlights, link jumps and screen-brightness changes for a book drawn by native
 * code. A single instance is built through createNewNativePageProvider. It renders each page
 * through NativeCalls into one of two static bitmaps that take turns, so the page on screen stays
 * intact while its neighbour is drawn. After each render the native side reports the page number,
 * which is written into ReadingInfo and shown by ReaderActivity. Layout changes run showPage to
 * size the bitmaps, clear current and set needsReinitialization, so the next getCurrent renders
 * from scratch.
 */
package gr.alverix.android.reader;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.tallelor.android.Settings;
import com.tallelor.android.activities.MediaViewerActivity;
import com.tallelor.android.util.Log;

import gr.alverix.android.reader.pagecurl.Marker;
import gr.alverix.android.reader.pagecurl.PageHighlights;
import gr.alverix.android.reader.pagecurl.PageProvider;

public class NativePageProvider implements PageProvider {

	
	/**
	 * Set by inverse, gotoPage and handleZoom; getCurrent consumes it once to choose
	 * initializeCurrentPage over getCurrentPage.
	 */
	private boolean needsReinitialization = false;
	/**
	 * Replaced by showPage's return value, which is this same object after its bitmap size and
	 * status are updated.
	 */
	private ReadingInfo readingInfo ;
	private ReaderActivity reader ;
	private ViewTouchListener touchlistener;

	/**
	 * Bitmaps handed to the curl view: previous is set on a forward turn, next on a backward turn,
	 * search or bookmark jump, each to the bitmap that was on screen before the new render.
	 */
	private Bitmap next ;
	private Bitmap previous ;
	private Bitmap current;
	private Bitmap magnified;
	
	/**
	 * Zoom divided by 5, recomputed in showPage and passed to every native render call.
	 */
	private double scaleZoom;
	
	private boolean inverse = false;
	/**
	 * Static, so the level outlives a replaced instance; forceBrighness maps it inversely onto the
	 * window brightness.
	 */
	private static int brightness;
	private static final int brightnessStep = 15; 
	/**
	 * -1 means the page count must be fetched again from native code.
	 */
	private int pages = -1;
	/**
	 * Static double buffer shared by all instances; freeMemory recycles both when an instance is
	 * replaced.
	 */
	private static Bitmap one;
	private static Bitmap two;
	// true when the bitmap handed out last was "two"
	private boolean useTwo = false;
	
	/**
	 * Selection points in screen coordinates; -1 marks a point as unset, and isInSelectionMode
	 * needs both start and end set.
	 */
	private double selectStartX = -1;
	private double selectStartY = -1;
	private double selectEndX = -1;
	private double selectEndY = -1;
	private double selectMoveX = -1;
	private double selectMoveY = -1;
	
	/**
	 * Bookmark positions of the selection edges parsed from the last highlight reply; when set
	 * they take precedence over a native point lookup.
	 */
	private String selectionStart = null;
	private String selectionEnd = null;
	/**
	 * Start position of the stored highlight found by the last hitHighlightedText call, read by
	 * doubletap.
	 */
	private String hitHighlightStart ;
	/**
	 * Raised after a double tap follows a link, and cleared by the first needsRefresh call that
	 * reports it.
	 */
	private boolean needsRefresh = false;
	
	private final static int highlightMinRefreshThreshold = 3;
	private final boolean checkTimeThreshold() {
		return true;
	}
	/**
	 * True when the point lies more than 3 pixels from the last recorded move point on either
	 * axis.
	 */
	private final boolean checkSpaceThreshold(float x, float y) {
		return Math.abs(x-selectMoveX)> highlightMinRefreshThreshold
				|| Math.abs(y-selectMoveY)>highlightMinRefreshThreshold;
	}

	/**
	 * The one live provider; a new one replaces it and frees the shared bitmaps.
	 */
	private static NativePageProvider instance = null;
	
	private NativePageProvider(final ReaderActivity reader, final ReadingInfo readingInfo, final Display display ) {
		Log.d(this,"NativePageProvider");
		this.reader = reader;
		this.readingInfo = readingInfo;
		this.touchlistener = new ViewTouchListener(display);
	}
	
	/**
	 * Frees the previous instance's static bitmaps before building the new one, so checkAndInit
	 * allocates fresh buffers at the new size on the first render.
	 */
	public static NativePageProvider createNewNativePageProvider(final ReaderActivity reader, final ReadingInfo readingInfo, final Display display ) {
		if (instance != null) {
			instance.freeMemory();
			instance = null;
			System.runFinalization();
			System.gc();
		}
		instance = new NativePageProvider(reader, readingInfo, display);
		return instance;
	}
	
	/**
	 * Clears both selection points, the move point and the cached edge bookmarks, ending any
	 * selection.
	 */
	private void resetPoints() {
		selectStartX = -1;
		selectStartY = -1;
		selectEndX = -1;
		selectEndY = -1;
		selectMoveX = -1;
		selectMoveY = -1;
		selectionStart = null;
		selectionEnd = null;
	}
	
	private boolean isInSelectionMode() {
		return selectStartX != -1
				&& selectStartY != -1
				&& selectEndX != -1 
				&& selectEndY != -1;
	}
	
	/**
	 * Returns the given bitmap when it already matches ReadingInfo's bitmap size, otherwise
	 * recycles it and allocates an ARGB_8888 bitmap of that size; showPage sets the size, so the
	 * first render after a layout change reallocates.
	 */
	private Bitmap checkAndInit(Bitmap reuse) {
		if (reuse == null) {
			Log.d("NativePageProvider","checkAndInit.new");
			System.gc();
			reuse = Bitmap.createBitmap(readingInfo.getBitmapWidth(),
														readingInfo.getBitmapHeight(),
														Bitmap.Config.ARGB_8888);
		} else {
			if (reuse.getWidth() != readingInfo.getBitmapWidth() ||
					reuse.getHeight() != readingInfo.getBitmapHeight()) {
				Log.d("NativePageProvider","checkAndInit.destroy.create.memory=" + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
				reuse.recycle();
				System.runFinalization();
				System.gc();
				reuse = Bitmap.createBitmap(readingInfo.getBitmapWidth(),
						readingInfo.getBitmapHeight(),
						Bitmap.Config.ARGB_8888);
 			}
		}
		return reuse;
	}

	public void freeMemory() {
		if (one != null) {
			one.recycle();
			one = null;
		}
		if (two != null) {
			two.recycle();
			two = null;
		}		
	}
	
	
	/**
	 * Flips useTwo and returns the other buffer, so consecutive renders alternate: with useTwo
	 * false this returns two, and the next call returns one.
	 */
	private Bitmap getNextBitmap() {
		Bitmap ret = null;
		if (useTwo) {
			useTwo = !useTwo;
			one = checkAndInit(one);
			Log.d("NativePageProvider","getBitmap.one");
			ret = one;
		} else{
			useTwo = !useTwo;
			two = checkAndInit(two);
			Log.d("NativePageProvider","getBitmap.two");
			ret =  two;
		}
		return ret;
	}
	
	/**
	 * Returns the bitmap handed out last, which holds the page now shown.
	 */
	private Bitmap getBitmap() {
		if (useTwo) {
			return two;
		} else{
			return one;
		}
	}

	public void canMove(boolean flag) {
		this.touchlistener.canMove(flag);
	}
	@Override
	public View.OnTouchListener getTouchListener() {
		return this.touchlistener;
	}
	@Override
	public boolean hasTouchListener() {
		return this.touchlistener != null;
	}

	/**
	 * Keeps the shown page as next, renders the bookmark into the other buffer, then stores the
	 * native page and re-lays out; current is cleared at the end, so the following getCurrent
	 * renders that page again.
	 */
	@Override
	public boolean gotoBookmark(String bmk) {
		resetPoints();
		next = getBitmap();  
		current = NativeCalls.getNativeCalls().getBookmark(readingInfo.getPage(),
                readingInfo.getFilename(),
                readingInfo.isPDF(),
                readingInfo.isInPdfReflowMode(),
                inverse, getNextBitmap(), 
                scaleZoom ,bmk);
		int p = NativeCalls.getNativeCalls().getCurrentPage();
		Log.d("gotoBookmark","gotoBookmark=" + bmk);
		this.readingInfo.setPage(p);
		readingInfo = showPage();
		reader.showPageCount(readingInfo);
		current = null;
		return true;
	}

	/**
	 * Searches forward or backward from the current position; on a hit the highlighted page
	 * becomes current, the old page becomes next, and the page number is taken from native code.
	 * Returns false when native code returns null.
	 */
	public boolean findText(String text, boolean backwars){
		resetPoints();
    Bitmap bitmap = null;
    Bitmap shown = getBitmap();
    if (backwars)
    {
      bitmap = NativeCalls.getNativeCalls().findAndHighlightBackwars(text, inverse, getNextBitmap());
    }
    else
    {
      bitmap = NativeCalls.getNativeCalls().findAndHighlight(text, inverse, getNextBitmap());
    }

    if (bitmap != null)
    {
      next = shown;
      current = bitmap;

      int p = NativeCalls.getNativeCalls().getCurrentPage();
      this.readingInfo.setPage(p);
      readingInfo = showPage();
      reader.showPageCount(readingInfo);

      return true;
    }
    return false;
	}
	
	@Override
	public boolean nextTap() {
		reader.setHighlightMarkersVisibility(false);
		reader.setMagnifierPosition(null, 0,0,false);
		resetPoints();
		previous = getBitmap();  
		this.current = NativeCalls.getNativeCalls().getNextPage(readingInfo.getPage(),
				readingInfo.getFilename(),
				readingInfo.isPDF(),
				readingInfo.isInPdfReflowMode(),
				inverse, getNextBitmap(), 
				scaleZoom);
		int p = NativeCalls.getNativeCalls().getCurrentPage();
		Log.d("nextTap","nextTap.page=" + p);
		this.readingInfo.setPage(p);
		reader.showPageCount(readingInfo);
		return true;
	}
	
	
	@Override
	public boolean previousTap() {
		reader.setHighlightMarkersVisibility(false);
		reader.setMagnifierPosition(null, 0,0,false);
		resetPoints();
		next = getBitmap();
		this.current = NativeCalls.getNativeCalls().getPreviousPage(readingInfo.getPage(),
				readingInfo.getFilename(),
				readingInfo.isPDF(),
				readingInfo.isInPdfReflowMode(),
				inverse,  getNextBitmap(),
				scaleZoom);
		int p = NativeCalls.getNativeCalls().getCurrentPage();
		Log.d("previousTap","previousTap.page=" + p);
		this.readingInfo.setPage(p);
		reader.showPageCount(readingInfo);
		return true;
	}

	@Override
	public Bitmap getCurrent() {
		Log.d(this,"getCurrent");
		if (current==null) {
			NativeCalls.getNativeCalls().addHighlights(readingInfo);
			if (this.needsReinitialization) {
				this.needsReinitialization = false;
				this.current =  NativeCalls.getNativeCalls().initializeCurrentPage(readingInfo.getPage(),
						readingInfo.getFilename(), 
						readingInfo.isPDF(),
						readingInfo.isInPdfReflowMode(),
						inverse, getNextBitmap(),
						scaleZoom);
			}else {
				this.current = NativeCalls.getNativeCalls().getCurrentPage(readingInfo.getPage(),
						readingInfo.getFilename(), 
						readingInfo.isPDF(),
						readingInfo.isInPdfReflowMode(),
						inverse, getNextBitmap(), 
						scaleZoom);
			}
			reader.setHighlightMarkersVisibility(false);
		} 
		return this.current;
	}

	@Override
	public Bitmap initialize() {
		Log.d(this,"initialize");
		NativeCalls.getNativeCalls().addHighlights(readingInfo);
		this.current = NativeCalls.getNativeCalls().initializeCurrentPage(readingInfo.getPage(), 
				readingInfo.getFilename(),
				readingInfo.isPDF(),
				readingInfo.isInPdfReflowMode(),
				inverse, getNextBitmap(), 
				scaleZoom);
		reader.setHighlightMarkersVisibility(false);
		return current;
	}

	@Override
	public Bitmap getPrevious() {
		return this.previous;
	}

	@Override
	public Bitmap getNext() {
		return this.next;
	}

	/**
	 * Forces the next getCurrent call to render again without re-initialization.
	 */
	public void refresh() {
		this.current = null;
	}
	
	/**
	 * Toggles night mode, which is passed to every later render; the page is re-laid out and fully
	 * re-initialized on the next getCurrent.
	 */
	public void inverse(){
		this.inverse = !this.inverse;
		readingInfo = showPage();
		reader.showPageCount(readingInfo);
		this.current = null;
		needsReinitialization = true;
	}
	public boolean nighMode(){
		return this.inverse;
	}

	public int getBrightness() {
		return brightness;
	}

	public void setBrightness(int brightness) {
		NativePageProvider.brightness = brightness;
	}

	/**
	 * 255 is the dimmest setting: forceBrighness then yields 15/255.
	 */
	public void brightnessReset() {
		NativePageProvider.brightness = 255;
	}
	/**
	 * Raises the stored value by 15, capped at 255, which dims the window.
	 */
	public void brightnessUp() {
		NativePageProvider.brightness+=brightnessStep;
		if (NativePageProvider.brightness > 255) {
			NativePageProvider.brightness = 255;
		}
		forceBrighness();
	}

	public void brightnessDown() {
		NativePageProvider.brightness-=brightnessStep;
		if (NativePageProvider.brightness < 0) {
			NativePageProvider.brightness = 0;
		}
		forceBrighness();
	}
	
	/**
	 * Window brightness is (255 - stored value) / 255 with a floor of 15: stored 0 gives 1.0,
	 * stored 200 gives 55/255, stored 255 gives 15/255.
	 */
	public void forceBrighness() {
    WindowManager.LayoutParams lp = this.reader.getWindow().getAttributes();
	lp.screenBrightness = Math.max((255 - NativePageProvider.brightness),15)/255.0f;
	this.reader.getWindow().setAttributes(lp);		
	}
	
	public void gotoPage(int page){
		Log.d("MyEbookswReaderActivity","gotoPage: " + page);
		// Only pages 0 to maxpages-1 are accepted; with 10 pages a request for page 10 keeps the
		// old page but still re-lays out and re-initializes it.
		if ((page > -1) && (page < readingInfo.getMaxpages())){
			this.readingInfo.setPage(page);
		}
		this.readingInfo = showPage();
		reader.showPageCount(readingInfo);
		this.current = null;
		this.needsReinitialization = true;

	}

	/**
	 * Cached until handleZoom resets it to -1. The native count is one too many when the filetype
	 * is 0, so every call returns it one less.
	 */
	public int getPages(){
	  int p = 0;      
    if (pages != -1) {
      p = pages;
    } else {
			    p =	NativeCalls.getNativeCalls().getPages(readingInfo.getScreenHeight(), 
		                                        readingInfo.getScreenWidth(),
		                                        "01.0",
		                                        readingInfo.getFilename());
			  // For example, a native count of 12 with filetype 0 is cached as 11; other filetypes
			  // keep 12.
			  pages = p-((this.readingInfo.getFiletype()==0)?1:0);
			  Log.d("getPages", "pages=" + pages);
      
    }
    return pages;
	}

	/**
	 * Drops the cached count so getPages asks native code again at the new zoom, then re-lays out
	 * and re-initializes the current page.
	 */
	public void handleZoom(double oldfactor) {
		pages = -1;
		this.readingInfo.setMaxpages(getPages());		
		Log.d("AlveRixReader","Pages =" + readingInfo.getMaxpages() +
				". Zoom=" + readingInfo.getZoom() + "(was:" + oldfactor + ")");
		this.readingInfo = showPage();
		reader.showPageCount(readingInfo);
		this.current = null;
		this.needsReinitialization = true;
	}
	
	@Override
	public void scaleChanged(int width, int height, int oldWidth, int oldHeigth ) {
		Log.d("scaleChanged","[" + oldWidth +"," + oldHeigth + "]=>[" + width + "," + height +"]");
		
		double oldfactor = readingInfo.getZoom();
		
		// Percent change of height, always positive: 400 to 500 gives 25, and 400 to 300 also
		// gives 25; the direction is applied below.
		float change = (height > oldHeigth)?( (height*100.0f)/oldHeigth)-100.0f :
			 100.0f-((height*100.0f)/oldHeigth); 
		Log.d("AlveRixReader","Zoom.change =" + change);
		float factor = 20f;
		Log.d("AlveRixReader","Zoom.factor =" + factor );
		// Each 20 percent moves the zoom by one step: 25 percent gives 1.25, which reflowed text
		// rounds up to 2 while PDFs keep 1.25.
		double constant = change / factor;
		if (!readingInfo.isPDF() || readingInfo.isInPdfReflowMode()) {
		   constant = Math.ceil(constant);
		}
		if (height>oldHeigth) {
			readingInfo.setZoom(oldfactor+constant);
		}else {
			readingInfo.setZoom(oldfactor-constant);
		}

		handleZoom(oldfactor);
	}
	
	/**
	 * Derives the render size from zoom and screen, pushes it to the touch listener and
	 * ReadingInfo, and records success as ReadingInfo's status; any exception is logged and stored
	 * as status false. Any selection is cleared first.
	 */
	public ReadingInfo showPage() {
		Log.d(this,readingInfo.toString());
		resetPoints();
		boolean ret = true;
		try{
			int renderHeight =0;
			int renderWidth = 0;
			// For example, zoom 5 gives scale 1.0 and zoom 6 gives 1.2.
			scaleZoom = (readingInfo.getZoom()/5.0);
			Log.d("NativePageProvider","scaleZoom=" + scaleZoom + " ,readingInfo.getZoom()=" + readingInfo.getZoom() + " ,ReadingInfo.ZOOMFACTOR=5");
			
			if (!readingInfo.isPDF() || readingInfo.isInPdfReflowMode()) {
				Log.d("showPage","showPage.ePub/Reflow");
		        // Reflowed text fills the screen minus the margin on both sides, plus 30 more
		        // pixels of height: a 480x800 screen with margin 10 gives 460x750 before rounding.
		        renderWidth = readingInfo.getScreenWidth()-readingInfo.getEPubMargin()*2;
			    renderHeight = readingInfo.getScreenHeight()-((readingInfo.getEPubMargin()*2))-30;

			    double factor = scaleZoom;
			    // smallest size that is a whole multiple of the scale and not below the available space
			    int h = (int)Math.floor(renderHeight/factor);
			    Log.d("", "h=" + h);
			    // Example: space 701 with scale 3 starts at h = 233, 233*3 = 699 is short, so h
			    // becomes 234 and the height becomes 702.
			    for (;Math.ceil(h*factor)< renderHeight;) {
			    	Log.d("", "h=" + h);
			    	h++;
			    }
			    Log.d("", "h=" + h);
			    Log.d("", Math.ceil(h*factor) + "=?=" + renderHeight);			     
			    
			    renderHeight= (int) Math.ceil(h*factor);
			    
			    h = (int)Math.floor(renderWidth/factor);
			    Log.d("", "w=" + h);
			    for (;Math.ceil(h*factor)< renderWidth;) {
			    	Log.d("", "w=" + h);
			    	h++;
			    }
			    Log.d("", "w=" + h);
			    Log.d("", Math.ceil(h*factor) + "=?=" + renderWidth);			     
			    
			    renderWidth= (int) Math.ceil(h*factor);

			}else if (readingInfo.isPDF()){ 
				Log.d("showPage","showPage.PDF");
				// PDF pages are scaled from the screen size and then swapped so the height is
				// never below the width: 800x480 at scale 1 becomes 480 wide, 800 high.
				renderWidth = (int) (readingInfo.getScreenWidth() * scaleZoom);
				renderHeight = (int) (readingInfo.getScreenHeight() * scaleZoom);
				int i;
				if (renderHeight < renderWidth ) {
					i = renderHeight;
					renderHeight = renderWidth;
					renderWidth = i;
				} 
			}
			Log.d("NativePageProvider","renderHeight=" + renderHeight + " ,renderWidth=" + renderWidth + " ,scaleZoom=" + scaleZoom);
			
			// The touch listener needs the bitmap size and the stored scroll offsets to bound
			// panning.
			touchlistener.setBitmapHeight(renderHeight);
			touchlistener.setBitmapWidth(renderWidth);
			touchlistener.setScrollRectX(readingInfo.getMargin());
			touchlistener.setScrollRectY(readingInfo.getScroll());

			readingInfo.setBitmapHeight(renderHeight);
			readingInfo.setBitmapWidth(renderWidth);
			reader.setMarginSlider(renderWidth);
		}catch(Exception ex){
			Log.e("AlveRixReader","Error showing " + ex.getMessage());
			ex.printStackTrace();
			ret = false;
		}
		readingInfo.setStatus(ret);
		return readingInfo;
	}

	@Override
	public void centerTap() {
		// Reading controls are toggled only when hideNoteEditor returns false; any selection
		// markers and the magnifier are hidden either way.
		if (!reader.hideNoteEditor()) {
			this.reader.showHideReadingControls();
		}
		reader.setHighlightMarkersVisibility(false);
		reader.setMagnifierPosition(null, 0,0,false);
	}

	@Override
	public void move() {
		readingInfo.setScroll( touchlistener.getScrollRectY());
		readingInfo.setMargin( touchlistener.getScrollRectX());
		reader.setHighlightMarkersVisibility(false);
	}

	@Override
	public int getMargin() {
		return readingInfo.getMargin();
	}

	@Override
	public int getScroll() {
		return readingInfo.getScroll();
	}

	@Override
	public boolean canMove() {
		return true;
	}
	

	@Override
	public boolean longTapStart(float x, float y) {
		resetPoints();
		Log.d(this, "NativePageProvider.longTapStart(" + x + ", " + y+")");
		if (reader.areMarkersVisible()) return false;
		selectStartX = x;
		selectStartY = y;
		showMagnifierAt((int)selectStartX,(int)selectStartY, 50);	
		return true;
	}

	@Override
	public boolean longTapMove(float x, float y) {
		Log.d(this, "NativePageProvider.longTapMove(" + x + ", " + y+")");
		if (reader.areMarkersVisible()) return false;
		if (selectionEndMove(x, y)) {
			Marker endM = PageHighlights.getInstance().getSelectionEnd();
			showMagnifierAt((int)endM.x,(int)endM.y, endM.getHeight());
			return true;
		}
		return false;
	}
	

	@Override
	public boolean longTapEnd(float x, float y) {
		Log.d(this, "NativePageProvider.longTapEnd(" + x + ", " + y+")");
		if (reader.areMarkersVisible()) return false;
		boolean ret = highlighSelectedText();
		reader.setMagnifierPosition(null,0,0, false);
		reader.positionStartMarker();
		reader.positionEndMarker();
		reader.setHighlightMarkersVisibility(true);
		String text = getSelectedText();
		String startP = getSelectionStart();
		String endP = getSelectionEnd();
		boolean isStored = readingInfo.highlightExists(startP, endP);
		Log.d(this, "NativePageProvider.longTapEnd.text=" + text);
		reader.setMagnifierPosition(null,0,0,false);
		reader.showSelectedTextMenu(text, isStored, startP, endP);
		return ret;
	}

	/**
	 * Moves one selection edge and redraws the highlight; the point is also kept as the move point
	 * for checkSpaceThreshold.
	 */
	public boolean selectionStartMove(float x, float y) {
		if (!checkTimeThreshold() && !checkSpaceThreshold(x,y)) return false;

		selectStartX = x;
		selectStartY = y;
		selectMoveX = x;
		selectMoveY = y;
		Log.d(NativePageProvider.class,"selectionStartMove.TRIGGERED");
		return highlighSelectedText();
	}	
	
	public boolean selectionEndMove(float x, float y) {
		if (!checkTimeThreshold() && !checkSpaceThreshold(x,y)) return false;
		selectEndX = x;
		selectEndY = y;
		selectMoveX = x;
		selectMoveY = y;
		Log.d(NativePageProvider.class,"selectionEndMove.TRIGGERED");
		return highlighSelectedText();

	}

	/**
	 * Copies an area around the touch into a 64x64 bitmap, created once and reused, and shows it
	 * at the raw screen point. The source point is lowered by half the line height; for PDFs it is
	 * first mapped into bitmap coordinates, and reflowed text subtracts the top margin.
	 */
	public void showMagnifierAt(int x,int y, int lineHeight) {
		if (magnified == null) {
			magnified = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888) ;
		}
		if (magnified != null) {
			if (readingInfo.isPDF() && !readingInfo.isInPdfReflowMode()) {
				if (readingInfo.isPDF()) {
					double fX = readingInfo.getBitmapWidth()/readingInfo.getScreenWidth();
					double fY = readingInfo.getBitmapHeight()/readingInfo.getScreenHeight();
					double eX = (this.getMargin()+x) * fX;
					double eY = (this.getScroll()+y) * fY;
					magnified = Util.getImageAtPosition(magnified, current, (int)eX, ((int)eY) + (lineHeight/2));
				}
			}else {
				magnified = Util.getImageAtPosition(magnified, current, x, y + (lineHeight/2)-readingInfo.getTopMargin());
			}
			reader.setMagnifierPosition(magnified,x,y,true);
		}
	}
	
	@Override
	public boolean tap(float x, float y) {
		Log.d(this,"tap");
		if (hitSelectedText(x,y)) {
			String text = getSelectedText();
			String startP = getSelectionStart();
			String endP = getSelectionEnd();
			boolean isStored = readingInfo.highlightExists(startP, endP);
			Log.d(this, "NativePageProvider.tap.text=" + text);
			reader.setMagnifierPosition(null,0,0,false);
			reader.showSelectedTextMenu(text, isStored, startP, endP);
			return true;
		} else if (!hitDemoLink(x,y)) {
			if (isInSelectionMode()) {
				reader.setHighlightMarkersVisibility(false);
				reader.setMagnifierPosition(null,0,0,false);			
				resetPoints();
			}
			return false;
		}
		
		return true;
	}

	@Override
	public boolean doubletap(float x, float y) {
		Log.d(this,"doubletap");
		if (hitLink(x,y)) {
			Log.d(this,"hitInternalLink(x,y)=true");
			needsRefresh  = true;
			return true;
		} else 
		if (hitHighlightedText(x,y)) {
				Log.d(this,"hitHighlightedText=" + hitHighlightStart);
		        String hltEnd = readingInfo.getHighlightEnd(hitHighlightStart); 
				String text = readingInfo.getHighlightText(hitHighlightStart, hltEnd);
				reader.showSelectedTextMenu(text, true, hitHighlightStart, hltEnd);
				reader.setHighlightMarkersVisibility(false);
				return true;
		}		
		return false;
	}
	/**
	 * Reports a pending refresh once, then clears it.
	 */
	@Override
	public boolean needsRefresh() {
		
		boolean ret = this.needsRefresh;
		this.needsRefresh = false;
		return ret;
	}
	
	// extracts the start and end bookmark positions from "...={start|end}"
	private void parseRectEdgeBookmarks(String rects ) {
		// Example: "x={s1|e1}" yields start "s1" and end "e1". Replies without '=' leave the
		// cached edges as they were.
		if (rects != null && rects.contains("=")) {
			String rectpart = rects.substring(rects.indexOf("=")+1);
			selectionStart = rectpart.substring(rectpart.indexOf("{")+1, rectpart.indexOf("|"));
			selectionEnd = rectpart.substring(rectpart.indexOf("|")+1, rectpart.indexOf("}"));
		}	
	}
	
	/**
	 * Asks native code for the rectangles covering the selection, caches the edge bookmarks from
	 * the reply and lets PageHighlights parse them. For PDFs each point is shifted by margin and
	 * scroll, then scaled: margin 100, scroll 200, point (50, 30) and factors 2 give (300, 460).
	 * The margin and scroll also go to PageHighlights.
	 */
	private boolean highlighSelectedText() {
		boolean ret;
		if (!readingInfo.isPDF() || readingInfo.isInPdfReflowMode()) {
			String rects = NativeCalls.getNativeCalls().getHighlightRects(selectStartX,selectStartY,selectEndX,selectEndY);
			parseRectEdgeBookmarks(rects);
			ret = PageHighlights.getInstance().parseRectsString(rects);
		}else if (readingInfo.isPDF()) {  
			double fX = readingInfo.getBitmapWidth()/readingInfo.getScreenWidth();
			double fY = readingInfo.getBitmapHeight()/readingInfo.getScreenHeight();
			double sX = (this.getMargin()+selectStartX) * fX;
			double sY = (this.getScroll()+ selectStartY) * fY;
			double eX = (this.getMargin()+selectEndX) * fX;
			double eY = (this.getScroll()+selectEndY) * fY;

			String rects = NativeCalls.getNativeCalls().getHighlightRects(sX,sY,eX,eY);
			parseRectEdgeBookmarks(rects);
			ret = PageHighlights.getInstance().parseRectsString(rects, this.getMargin(), this.getScroll());
		} else {
			ret = false;
		}
		return ret;
	}
	

	
	/**
	 * Returns the text between the selection points, using the same coordinate mapping as
	 * highlighSelectedText.
	 */
	private String getSelectedText() {
		String ret;
		if (!readingInfo.isPDF() || readingInfo.isInPdfReflowMode()) {
			ret =  NativeCalls.getNativeCalls().getText(selectStartX,selectStartY,selectEndX,selectEndY);
		}else if (readingInfo.isPDF()) {  
			double fX = readingInfo.getBitmapWidth()/readingInfo.getScreenWidth();
			double fY = readingInfo.getBitmapHeight()/readingInfo.getScreenHeight();
			double sX = (this.getMargin()+selectStartX) * fX;
			double sY = (this.getScroll()+ selectStartY) * fY;
			double eX = (this.getMargin()+selectEndX) * fX;
			double eY = (this.getScroll()+selectEndY) * fY;

			ret =  NativeCalls.getNativeCalls().getText(sX,sY,eX,eY);
		}  else {
			ret =  "";
		}
		return ret;
	}
	/**
	 * Prefers the edge bookmark cached from the last highlight reply, and asks native code for the
	 * position under the start point only when none is cached.
	 */
	private String getSelectionStart() {
		String ret;
		if (selectionStart != null) {
			ret =  selectionStart;
		}else if (!readingInfo.isPDF() || readingInfo.isInPdfReflowMode()) {
			ret =  NativeCalls.getNativeCalls().getBookmarkPositionFromPoint(selectStartX,selectStartY);
		}else if (readingInfo.isPDF()) {  
			double fX = readingInfo.getBitmapWidth()/readingInfo.getScreenWidth();
			double fY = readingInfo.getBitmapHeight()/readingInfo.getScreenHeight();
			double sX = (this.getMargin()+selectStartX) * fX;
			double sY = (this.getScroll()+ selectStartY) * fY;

			ret =  NativeCalls.getNativeCalls().getBookmarkPositionFromPoint(sX,sY);
		}  else {
			ret =  "";
		}
		return ret;
	}
	private String getSelectionEnd() {
		String ret;
		if (selectionEnd != null) {
			ret =  selectionEnd;
		}else if (!readingInfo.isPDF() || readingInfo.isInPdfReflowMode()) {
			ret =  NativeCalls.getNativeCalls().getBookmarkPositionFromPoint(selectEndX,selectEndY);
		}else if (readingInfo.isPDF()) {  
			double fX = readingInfo.getBitmapWidth()/readingInfo.getScreenWidth();
			double fY = readingInfo.getBitmapHeight()/readingInfo.getScreenHeight();
			double eX = (this.getMargin()+selectEndX) * fX;
			double eY = (this.getScroll()+selectEndY) * fY;

			ret =  NativeCalls.getNativeCalls().getBookmarkPositionFromPoint(eX,eY);
		}  else {
			ret =  "";
		}
		return ret;
	}
	
	/**
	 * Only an active selection can be hit; for PDFs the tap is mapped into bitmap coordinates
	 * before PageHighlights tests it.
	 */
	private boolean hitSelectedText(double x, double y) {
		boolean ret = false;
		if (isInSelectionMode()) {
			if (!readingInfo.isPDF() || readingInfo.isInPdfReflowMode()) {
				ret =  PageHighlights.getInstance().isSelection((int)x,(int)y);
			}else if (readingInfo.isPDF()) {  
				double fX = readingInfo.getBitmapWidth()/readingInfo.getScreenWidth();
				double fY = readingInfo.getBitmapHeight()/readingInfo.getScreenHeight();
				double pX = (this.getMargin()+x) * fX;
				double pY = (this.getScroll()+y) * fY;
				ret =  PageHighlights.getInstance().isSelection((int)pX,(int)pY);
			}
		}
		return ret;
	}
	/**
	 * Native code returns the start position of a stored highlight under the point; any non-empty
	 * reply counts as a hit and is kept in hitHighlightStart.
	 */
	private boolean hitHighlightedText(double x, double y) {
		Log.d(this,"hitHighlightedText(" + x + "," + y+")");
		String ret = "";
		if (!readingInfo.isPDF() || readingInfo.isInPdfReflowMode()) {
			ret =  NativeCalls.getNativeCalls().getHighlight(x,y);
		}else if (readingInfo.isPDF()) {  
			double fX = readingInfo.getBitmapWidth()/readingInfo.getScreenWidth();
			double fY = readingInfo.getBitmapHeight()/readingInfo.getScreenHeight();
			double pX = (this.getMargin()+x) * fX;
			double pY = (this.getScroll()+y) * fY;
			ret =  NativeCalls.getNativeCalls().getHighlight(pX,pY);
		}
		if (ret != null && ret.length()>0) {
			Log.d(this,"hitHighlightedText=" + ret );
			hitHighlightStart = ret;
			return true; 
		}
		return false;
	}
	
	/**
	 * Only PDF files that Settings marks as demo files are checked. A link starting with "OPEN:"
	 * or "[OPEN:", in any case, names an asset taken after the first ':' and before ']' when
	 * present, so "[OPEN:clip]" gives "clip"; it opens in MediaViewerActivity.
	 */
	private boolean hitDemoLink(double x, double y) {
	  final String filename = readingInfo.getFilename();
	  if (Settings.IS_DEMO_FILE(filename) && readingInfo.isPDF())
	  {
      double fX = readingInfo.getBitmapWidth()/readingInfo.getScreenWidth();
      double fY = readingInfo.getBitmapHeight()/readingInfo.getScreenHeight();
      double pX = (this.getMargin()+x) * fX;
      double pY = (this.getScroll()+y) * fY;

      String link = NativeCalls.getNativeCalls().getHitLink(pX, pY);
      if (link !=null){
        Log.d(this,"hitLink=" + link );
        if (link.toUpperCase().startsWith("[OPEN:") || link.toUpperCase().startsWith("OPEN:"))
        {
          Intent i;
          String swf;
          if (link.contains("]"))
          {
            swf = link.substring(link.indexOf(":") + 1, link.indexOf("]"));
          }
          else
          {
            swf = link.substring(link.indexOf(":") + 1);
          }
          Log.d(this, "swf=" + swf);
          i = new Intent().setClass(ReaderActivity.getInstance(), MediaViewerActivity.class);
          i.putExtra("file_name", "file:///android_asset/" + swf);
          ReaderActivity.getInstance().startActivity(i);
          return true;
        }
      }
	  }
	  return false;
	}
	
	/**
	 * Links starting with "http", in any case, open through an ACTION_VIEW intent, and a failure
	 * to start it returns false; any other non-null link is treated as a bookmark and jumped to.
	 */
	private boolean hitLink(double x, double y) {
		String link = null;
		if (!readingInfo.isPDF() || readingInfo.isInPdfReflowMode()) {
			Log.d(this,"hitLink.R(" + x + "," + y+")");
			link = NativeCalls.getNativeCalls().getLink(x,y);
		}else if (readingInfo.isPDF()) {  
			double fX = readingInfo.getBitmapWidth()/readingInfo.getScreenWidth();
			double fY = readingInfo.getBitmapHeight()/readingInfo.getScreenHeight();
			double pX = (this.getMargin()+x) * fX;
			double pY = (this.getScroll()+y) * fY;
			Log.d(this,"hitLink.P(" + pX + "," + pY+") from (" + x + "," + y+")");
			link =  NativeCalls.getNativeCalls().getLink(pX,pY);
		} 
		Log.d(this,"hitLink=" + link);
		if (link != null && link.toLowerCase().startsWith("http")) {
//			open browser intent
			Intent  browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			try{
				reader.startActivity(browserIntent);
				return true;
			}catch(Exception ex){
				//browser not found
			}
			return false;
		}else if (link != null){
			this.gotoBookmark(link);
			return true;
		}else {
			return false;
		}
	}
}
