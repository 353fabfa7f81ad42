/*
 * Full-screen game canvas that keeps key events, and whose flushFrame requests a repaint and waits
 * until it has been painted.
 */
package unnamed;

import javax.microedition.lcdui.game.GameCanvas;

public abstract class FullScreenGameCanvas extends GameCanvas {
    public FullScreenGameCanvas() {
        super(false);
        this.setFullScreenMode(true);
    }

    public final void flushFrame() {
        this.repaint();
        this.serviceRepaints();
    }
}
