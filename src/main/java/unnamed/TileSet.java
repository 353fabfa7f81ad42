package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** One PNG tile sheet of a TileMap: keeps the PNG bytes and decodes them once, on first use. */
public final class TileSet {
	private byte[] png;
	private Image image;
	private int references;

	public TileSet(byte[] png) {
		this.png = png;
	}

	public final void addReference() {
		++this.references;
	}

	public final void ensureLoaded() {
		if (this.image == null && this.png != null) {
			try {
				this.image = Image.createImage(this.png, 0, this.png.length);
			} catch (Exception e) {
				this.image = null;
			}
			// decoded (or unusable): the bytes are no longer needed
			this.png = null;
		}
	}

	/** Draws the region (sx, sy, w, h) of the sheet at (x, y), top-left, with a Sprite.TRANS_* transform. */
	public final void drawRegion(Graphics g, int sx, int sy, int w, int h, int transform, int x, int y) {
		this.ensureLoaded();
		Image img = this.image;
		if (img == null) {
			return;
		}
		g.drawRegion(img, sx, sy, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
