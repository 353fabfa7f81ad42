package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font drawn from a PNG glyph sheet (not lcdui.Font). The colour comes from the sheet.
 * Metrics file: u8 faces; per face u8 height, u8 spacing, u16 n, n x (char c, u16 x, u16 y, u8 w);
 * glyph c is the sheet region (x, y, w, height). Anchors are the lcdui ones, VCENTER included.
 */
public final class Font {
	/**
	 * The same values as the lcdui Graphics anchor constants.
	 */
	private static final int HCENTER = 1, VCENTER = 2, LEFT = 4, RIGHT = 8, TOP = 16, BOTTOM = 32, BASELINE = 64;

	/** Registered faces: Integer id -> Object[] { Image, int[] { height, spacing }, char[] codes, short[] x, short[] y, byte[] w }. */
	private static Hashtable faces = new Hashtable();

	private Image sheet;
	private int height;
	private int spacing;
	private char[] codes; // sorted
	private short[] glyphX;
	private short[] glyphY;
	private byte[] glyphW;
	private Font[] fallbacks;

	/** Reads the faces of a metrics file and registers face k under ids[k]; a face without data is skipped. */
	public static void loadFont(int[] ids, String metricsPath, String imagePath) {
		// One sheet is shared by all faces of the metrics file.
		Image image = ResourceLoader2.loadImage(imagePath);
		try {
			DataInputStream in = ResourceLoader2.openResource(metricsPath);
			try {
				int count = in.readUnsignedByte();
				for (int k = 0; k < count; ++k) {
					int h = in.readUnsignedByte();
					int gap = in.readUnsignedByte();
					int n = in.readUnsignedShort();
					char[] c = new char[n];
					short[] x = new short[n];
					short[] y = new short[n];
					byte[] w = new byte[n];
					for (int i = 0; i < n; ++i) {
						c[i] = in.readChar();
						x[i] = (short) in.readUnsignedShort();
						y[i] = (short) in.readUnsignedShort();
						// The width is read unsigned and kept in a byte, so it is read back with &
						// 0xFF.
						w[i] = (byte) in.readUnsignedByte();
					}
					// indexOf does a binary search, so the codes must be sorted.
					sortGlyphs(c, x, y, w);
					// Faces beyond ids are still read, to move through the stream, but are not
					// registered.
					if (k < ids.length) {
						faces.put(new Integer(ids[k]), new Object[] { image, new int[] { h, gap }, c, x, y, w });
					}
				}
			} finally {
				// Closed even when parsing stops part-way.
				in.close();
			}
		} catch (Exception e) {
			// missing or short file: the faces read so far stay registered
		}
	}

	/**
	 * Insertion sort by code that keeps the four arrays in step.
	 */
	private static void sortGlyphs(char[] c, short[] x, short[] y, byte[] w) {
		for (int i = 1; i < c.length; ++i) {
			for (int j = i; j > 0 && c[j - 1] > c[j]; --j) {
				char tc = c[j]; c[j] = c[j - 1]; c[j - 1] = tc;
				short tx = x[j]; x[j] = x[j - 1]; x[j - 1] = tx;
				short ty = y[j]; y[j] = y[j - 1]; y[j - 1] = ty;
				byte tw = w[j]; w[j] = w[j - 1]; w[j - 1] = tw;
			}
		}
	}

	/** Binds to the face registered under id; an unknown id gives an empty face (nothing drawn, height 12). */
	public Font(int id) {
		Object[] face = (Object[]) faces.get(new Integer(id));
		if (face != null) {
			this.sheet = (Image) face[0];
			this.height = ((int[]) face[1])[0];
			this.spacing = ((int[]) face[1])[1];
			this.codes = (char[]) face[2];
			this.glyphX = (short[]) face[3];
			this.glyphY = (short[]) face[4];
			this.glyphW = (byte[]) face[5];
		} else {
			// Unknown face: no sheet, no glyphs, only a line height.
			this.height = 12;
			this.codes = new char[0];
		}
	}

	/** A character missing here is drawn with the first of these fonts that has it (one level). */
	public final void setFallbacks(Font[] fonts) {
		this.fallbacks = fonts;
	}

	public final int getHeight() {
		return this.height;
	}

	private int indexOf(char c) {
		int lo = 0, hi = this.codes.length - 1;
		while (lo <= hi) {
			// >>> 1 keeps the midpoint from going negative on large sums.
			int mid = (lo + hi) >>> 1;
			char m = this.codes[mid];
			if (m < c) {
				lo = mid + 1;
			} else if (m > c) {
				hi = mid - 1;
			} else {
				return mid;
			}
		}
		return -1;
	}

	/** The font that draws c (this, a fallback, or for an unknown char this with '?'), or null. */
	private Font fontFor(char c) {
		// Fallbacks are asked directly through indexOf, so their own fallbacks are never used.
		if (indexOf(c) >= 0) {
			return this;
		}
		if (this.fallbacks != null) {
			for (int i = 0; i < this.fallbacks.length; ++i) {
				if (this.fallbacks[i] != null && this.fallbacks[i].indexOf(c) >= 0) {
					return this.fallbacks[i];
				}
			}
		}
		return null;
	}

	/** Advance of c without the spacing; unknown characters take the width of '?'. */
	private int glyphWidth(char c) {
		Font f = fontFor(c);
		if (f == null) {
			// A missing '?' or a control character takes no width, which also ends the recursion.
			if (c == '?' || c < ' ') {
				return 0;
			}
			return glyphWidth('?');
		}
		return f.glyphW[f.indexOf(c)] & 0xFF;
	}

	public final int charsWidth(char[] s, int off, int len) {
		if (s == null || len <= 0) {
			return 0;
		}
		int w = 0;
		// Each glyph adds its width plus spacing, and one spacing is taken off at the end. Widths
		// 5 and 6 with spacing 1 give 12.
		for (int i = off; i < off + len; ++i) {
			w += glyphWidth(s[i]) + this.spacing;
		}
		// The measure uses this font's spacing for every glyph, the same spacing drawChars
		// advances by.
		return w - this.spacing;
	}

	public final int charsWidth(char[] s) { return s == null ? 0 : charsWidth(s, 0, s.length); }

	/**
	 * Draws s[off, off+len) at (x, y) placed by an lcdui anchor; 0 means LEFT | TOP, other bits are ignored.
	 * A null Graphics draws nothing (ListItemRenderer.drawCheckbox measures that way).
	 */
	public final void drawChars(Graphics g, char[] s, int off, int len, int x, int y, int anchor) {
		if (g == null || s == null || len <= 0) {
			return;
		}
		// Bits that are not anchors are dropped.
		anchor &= HCENTER | VCENTER | LEFT | RIGHT | TOP | BOTTOM | BASELINE;
		if ((anchor & HCENTER) != 0) {
			x -= charsWidth(s, off, len) / 2;
		} else if ((anchor & RIGHT) != 0) {
			x -= charsWidth(s, off, len);
		}
		if ((anchor & VCENTER) != 0) {
			y -= this.height / 2;
		} else if ((anchor & BOTTOM) != 0) {
			y -= this.height;
		} else if ((anchor & BASELINE) != 0) {
			// The baseline is taken at 3/4 of the height: height 12 moves the text up 9.
			y -= this.height * 3 / 4;
		}
		for (int i = off; i < off + len; ++i) {
			char c = s[i];
			Font f = fontFor(c);
			// A missing control character draws nothing but still advances by the spacing.
			if (f == null && c >= ' ' && c != '?') {
				c = '?';
				f = fontFor(c);
			}
			int w = 0;
			if (f != null) {
				int k = f.indexOf(c);
				w = f.glyphW[k] & 0xFF;
				if (f.sheet != null && w > 0) {
					// a fallback glyph of another height is centred on this line
					int top = y + (this.height - f.height) / 2;
					g.drawRegion(f.sheet, f.glyphX[k], f.glyphY[k], w, f.height, 0, x, top, Graphics.TOP | Graphics.LEFT);
				}
			}
			// The advance uses this font's spacing, even for a fallback glyph.
			x += w + this.spacing;
		}
	}

	public final void drawChars(Graphics g, char[] s, int x, int y, int anchor) {
		if (s != null) drawChars(g, s, 0, s.length, x, y, anchor);
	}

	public final void drawString(Graphics g, String s, int x, int y, int anchor) {
		if (s != null) drawChars(g, s.toCharArray(), x, y, anchor);
	}
}
