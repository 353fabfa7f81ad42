/*
 * Static helpers for rectangles stored as int[4] holding x, y, width and height; newRect returns
 * an all-zero one.
 */
package unnamed;

public final class Rect {

	private Rect() {
	}

	public static final int[] newRect() {
		return new int[4];
	}

	public static final int[] rectOf(int x, int y, int w, int h) {
		return new int[] { x, y, w, h };
	}

	public static final int centerX(int[] rect) {
		// Halving by shift rounds down: x 10 with width 5 gives 12.
		int center = rect[0] + (rect[2] >> 1);
		return center;
	}
	public static final int centerY(int[] rect) {
		int center = rect[1] + (rect[3] >> 1);
		return center;
	}
	public static final int left(int[] rect) {
		return rect[0];
	}
	public static final int top(int[] rect) {
		return rect[1];
	}	
	public static final int right(int[] rect) {
		int right = rect[0] + rect[2];
		return right;
	}
	public static final int bottom(int[] rect) {
		int bottom = rect[1] + rect[3];
		return bottom;	
	}
	/**
	 * Touching edges count as overlapping, but a rectangle with zero or negative width or height
	 * never intersects anything.
	 */
	public static boolean intersects(int[] rect, int[] rect2) {
		if (rect[0] > rect2[0] + rect2[2] || rect[0] + rect[2] < rect2[0] || rect[1] > rect2[1] + rect2[3] || rect[1] + rect[3] < rect2[1]) {
			return false;
		}
		return rect[2] > 0 && rect[3] > 0 && rect2[2] > 0 && rect2[3] > 0;
	}

	public static final void clearRect(int[] rect) {
		for (int i = 0; i < 4; i++) {
			rect[i] = 0;	
		}
	}
    
    
}
