/*
 * Keeps the translucent highlight rectangles for the current page and derives start and end
 * selection markers from them. A rect string is stripped and split by parseRectsString, which
 * clears the old state and calls addRect for each rectangle; addRect shifts each rectangle by the
 * page view's margin. getSelectionStart and getSelectionEnd compute both markers lazily from all
 * shapes and cache them until the next clear or addRect. isSelection reads only the cached
 * markers, so it returns false until one of those getters has run after the last change. A single
 * shared instance holds this state for all callers.
 */
package gr.alverix.android.reader.pagecurl;

import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;

import com.tallelor.android.Settings;
import com.tallelor.android.util.Log;

import gr.alverix.android.reader.ReaderActivity;

import java.util.ArrayList;
import java.util.List;

public class PageHighlights {

    /**
     * Paint alpha on the 0–255 scale, so 76 is about 30% opacity.
     */
    private static final int ALPHA = 76;
    /**
     * Color 0 has black RGB; setAlpha in addRect then replaces its zero alpha, giving translucent
     * black.
     */
    private static final int COLOR = 0;
    /**
     * Inputs of the last accepted parse, compared so that an identical request is skipped.
     */
    private String previousRects = "";
    private int previousMargin;
    private int previousScrollY;
    private List<ShapeDrawable> shapes = new ArrayList<ShapeDrawable>();
    /**
     * Created on the first getInstance call and shared afterwards.
     */
    private static PageHighlights instance; 
    public static PageHighlights getInstance() {
        if (instance == null) {
            instance = new PageHighlights();
        }
        return instance;
    }
    private PageHighlights() {}
    /**
     * Markers are dropped too, so they are recomputed from whatever shapes are added next.
     */
    public void clear() {
        shapes.clear();
        selectionStart = null;
        selectionEnd = null;
    }

    /**
     * The left edge is shifted by the page view's current margin, e.g. x=10 with margin 20 gives
     * bounds 30 to 30+w. Cached markers are reset because a new shape can change the extremes.
     */
    public void addRect(int x, int y, int w, int h) {
        ShapeDrawable shape = new ShapeDrawable(new RectShape());
        shape.getPaint().setColor(COLOR);
        shape.getPaint().setAlpha(ALPHA);
        int margin = ReaderActivity.getInstance().getPageView().getMargin();
        int l = x +  margin;
        shape.setBounds(l,y,l+w,y+h);
        shapes.add(shape);
        selectionStart = null;
        selectionEnd = null;
    }

    /**
     * Null means the markers have not been computed since the shapes last changed.
     */
    private Marker selectionStart;
    private Marker selectionEnd;
    
    public Marker getSelectionStart() {
        if (null != selectionStart) {
            return selectionStart;
        } else {
            findSelectionMarkers();
            return selectionStart;
        }
    }

    public Marker getSelectionEnd() {
        if (null != selectionEnd) {
            return selectionEnd;
        } else {
            findSelectionMarkers();
            return selectionEnd;
        }
    }

    /**
     * Both markers start at sentinel extremes so the first shape always replaces them; with no
     * shapes they keep those values and height 0. In normal mode start takes the left edge of the
     * leftmost shape on the topmost row, and end takes the right edge of the rightmost shape on
     * the bottom row. Example: (10,100)-(50,120) and (0,140)-(30,160) give start (10,100,h20) and
     * end (30,140,h20).
     */
    private void findSelectionMarkers() {
        selectionStart = new Marker(Integer.MAX_VALUE, Integer.MAX_VALUE,0);
        selectionEnd = new Marker(Integer.MIN_VALUE, Integer.MIN_VALUE,0);
        // normal page turn style
        if (Settings.page_turn_normal) {
            for (ShapeDrawable shape : shapes) {
                //startTop
                if (shape.getBounds().top < selectionStart.y) {
                    selectionStart.set(shape.getBounds().left, shape.getBounds().top, shape.getBounds().bottom - shape.getBounds().top);
                } else if (shape.getBounds().top == selectionStart.y && shape.getBounds().left < selectionStart.x) {
                    selectionStart.set(shape.getBounds().left, shape.getBounds().top, shape.getBounds().bottom - shape.getBounds().top);
                }
                //end
                if (shape.getBounds().top > selectionEnd.y) {
                    selectionEnd.set(shape.getBounds().right, shape.getBounds().top, shape.getBounds().bottom - shape.getBounds().top);
                } else if (shape.getBounds().top == selectionEnd.y && shape.getBounds().right > selectionEnd.x) {
                    selectionEnd.set(shape.getBounds().right, shape.getBounds().top, shape.getBounds().bottom - shape.getBounds().top);
                }
            }
        } else {
            // inverted page style
            for (ShapeDrawable shape : shapes) {
                //startTop
                if (shape.getBounds().top < selectionStart.y) {
                    selectionStart.set(shape.getBounds().right, shape.getBounds().top, shape.getBounds().bottom - shape.getBounds().top);
                } else if (shape.getBounds().top == selectionStart.y && shape.getBounds().right > selectionStart.x) {
                    selectionStart.set(shape.getBounds().right, shape.getBounds().top, shape.getBounds().bottom - shape.getBounds().top);
                }
                //end
                if (shape.getBounds().top > selectionEnd.y) {
                    selectionEnd.set(shape.getBounds().left, shape.getBounds().top, shape.getBounds().bottom - shape.getBounds().top);
                } else if (shape.getBounds().top == selectionEnd.y && shape.getBounds().left < selectionEnd.x) {
                    selectionEnd.set(shape.getBounds().left, shape.getBounds().top, shape.getBounds().bottom - shape.getBounds().top);
                }
            }
        }
    }
    
    /**
     * True when y lies strictly between the bottom of the start row and the top of the end row, or
     * within the start row right of start.x, or within the end row left of end.x; points exactly
     * on an edge give false.
     */
    public boolean isSelection(int x, int y) {
        Log.d(this, "isSelection");
        //Check whether the point lies between the selection markers
        if (selectionStart!=null && selectionEnd!=null) {
            if ((selectionStart.y + selectionStart.getHeight() < y && y < selectionEnd.y) ||
                (selectionStart.x < x && selectionStart.y < y && y< selectionStart.y + selectionStart.getHeight()) ||
                (x < selectionEnd.x && selectionEnd.y < y && y < selectionEnd.y + selectionEnd.getHeight())) {
                Log.d(this, "isSelection=true");
                return true;
            }
        }
        return false;
    } 
    
    /**
     * Returns the internal list itself, so changes made by a caller affect later marker
     * computation.
     */
    public List<ShapeDrawable> getHighlights() {
        return shapes;
    }

    /** Parse a rect positions String
     * @param rectsString The rect String in the form {(x,y,w,h) (x,y,w,h) ...}
     */
    public boolean parseRectsString(String rectsString) {
        return parseRectsString(rectsString, 0, 0);
    }

    /** Parse a rect positions String
     * The rect String in the form {(x,y,w,h) (x,y,w,h) ...}
     * @param rectsString The rect String
     * @param margin Left margin the rects are based on
     * @param scrollY Vertical scroll offset the rects are based on
     */
    public boolean parseRectsString(String rectsString, int margin, int scrollY) {
        // An unchanged string at the same margin and scroll is skipped, so the rects are not rebuilt
        // on every call.
        if ((null == rectsString) || (rectsString.equals(previousRects) && margin == previousMargin && scrollY == previousScrollY)) {
            return false;
        }
        if (rectsString.contains("=")) {
            // cut off everything from the first '='
            rectsString = rectsString.substring(0, rectsString.indexOf("="));
        }
        // The cache is stored before parsing, so a string that fails is not reparsed for the same
        // margin and scroll.
        previousRects = rectsString;
        previousMargin = margin;
        previousScrollY = scrollY;
        clear();
        try {
            // Example: "{(1,2,3,4) (5,6,7,8)}" becomes "1,2,3,4)(5,6,7,8" after the first three
            // replacements, then "1,2,3,4 5,6,7,8".
            rectsString = rectsString.replace("{(", "");
            rectsString = rectsString.replace(")}", "");
            rectsString = rectsString.replace(" ", "");
            rectsString = rectsString.replace(")(", " ");
            for (String r : rectsString.split(" ")) {
                String[] e = r.split(",");
                // Subtracting the given margin here and adding the page view margin in addRect
                // moves x from the string's margin to the current one.
                int x = Integer.parseInt(e[0]) - margin;
                // Converts from scrolled coordinates to view coordinates, e.g. y=500, scrollY=400,
                // top margin 30 gives 130.
                int y = Integer.parseInt(e[1]) - scrollY + ReaderActivity.getInstance().getReadingInfo().getTopMargin();
                int w = Integer.parseInt(e[2]);
                int h = Integer.parseInt(e[3]);
                addRect(x, y, w, h);
            }
        } catch (Exception e) {
            Log.e(this, "PageHighlights.parseRectsString:ERROR: " + rectsString);
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
