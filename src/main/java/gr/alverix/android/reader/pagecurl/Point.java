/*
 * Float 2D vector: sum, sub, mult and normalize return new points and leave this one unchanged,
 * while set and the public fields mutate it.
 */
package gr.alverix.android.reader.pagecurl;

public class Point {
	public float x;
	public float y;

	public Point() {
	}

	public Point(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public void set(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public float distance(Point p) {
		return sub(p).length();
	}

	private float length() {
		return (float) Math.sqrt(x * x + y * y);
	}

	public Point sum(Point p) {
		return new Point(x + p.x, y + p.y);
	}

	public Point sub(Point p) {
		return new Point(x - p.x, y - p.y);
	}

	public Point normalize() {
		// For (0,0) the length is 0, the factor is infinite and both results are NaN.
		return mult(1 / length());
	}

	public Point mult(float f) {
		return new Point(x * f, y * f);
	}
}
