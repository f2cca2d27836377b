/*
 * Holds a point plus an integer height, so a marker can be placed at one corner of a highlight
 * rectangle and span that rectangle's height.
 */
package gr.alverix.android.reader.pagecurl;

public class Marker extends Point {
    
    public static final int MARGIN = 8;
    /**
     * Height in the same units as the coordinates; zero until a rectangle is set.
     */
    private int height;

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
    
    public Marker(float x, float y, int h) {
        super(x, y);
        this.height = h;
    }

    public void set(float x, float y, int h) {
        super.set(x, y);
        this.height = h;
    }
}
