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
		return 0;
	}

	public Point sum(Point p) {
		return this;
	}

	public Point sub(Point p) {
		return this;
	}

	public Point normalize() {
		return this;
	}

	public Point mult(float f) {
		return this;
	}
}
