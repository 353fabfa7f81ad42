/*
 * Keeps the canvas width and height, taken at construction and replaced each time the platform
 * reports a size change.
 */
package unnamed;

public abstract class ResizableCanvas extends FullScreenGameCanvas {
    public int screenWidth = this.getWidth();
    public int screenHeight = this.getHeight();

    public final void sizeChanged(int width, int height) {
        this.screenWidth = width;
        this.screenHeight = height;
    }
}
