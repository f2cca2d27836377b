/*
 * Defines what the page-curl view needs from its content source: bitmaps for the previous, current
 * and next page, handlers for taps, double taps and long-tap drags, navigation and bookmarks, and
 * the scroll, margin, refresh and resize information used when redrawing.
 */
package gr.alverix.android.reader.pagecurl;

import android.graphics.Bitmap;
import android.view.View;

public interface PageProvider {

    Bitmap initialize();

    void centerTap();

    boolean doubletap(float x, float y);

    boolean tap(float x, float y);

    boolean longTapStart(float x, float y);

    boolean longTapMove(float x, float y);

    boolean longTapEnd(float x, float y);

    boolean nextTap();

    boolean previousTap();

    boolean canMove();

    Bitmap getPrevious();

    Bitmap getCurrent();

    Bitmap getNext();

    void move();

    View.OnTouchListener getTouchListener();

    boolean hasTouchListener();

    boolean gotoBookmark(String bookmark);

    int getScroll();
    
    int getMargin();
    
    /** Return true if the page needs to be refreshed */
    boolean needsRefresh();

    void scaleChanged(int width, int height, int oldWidth, int oldHeight);
}
