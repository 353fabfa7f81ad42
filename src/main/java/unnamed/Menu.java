/*
 * Base game loop. `run` repeats until running is false. Each pass handles any selection typed on
 * the keypad, then calls commitState and onTick, which is synchronized with paint so the two never
 * overlap. It then calls flushFrame and suspendTask, and waits until getDelay milliseconds have
 * passed since the last wake-up. `paint` draws the subclass content and then up to three overlay
 * rows: frame rate, free memory and total memory. The first two items registered in the
 * constructor toggle these rows.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class Menu extends UrlLauncher {
    private int frames;
    private long lastTickTime;
    // overlay lines: frame rate, free memory, total memory
    private char[][] lines = new char[3][];
    /**
     * -1 means no selection is pending; onKeyEvent sets it and the run loop consumes it.
     */
    private int selectedIndex = -1;
    /**
     * Length of the longest item, which caps how many digits the typed buffer accepts.
     */
    private int maxLength = 0;
    private StringBuffer typed;
    private Vector items = new Vector();
    public Font font;

    public Menu() {
        super();
        this.initState();
        this.addItem("#7377");
        this.addItem("#2006");
        this.running = true;
    }

    public abstract int getDelay();

    public final void addItem(String item) {
        this.items.addElement(item);
        this.maxLength = Math.max(item.length(), this.maxLength);
    }
    public abstract void onSelect(String item);

    public final void onKeyEvent(int keyCode) {
        // '#' starts a fresh buffer, so every code has to begin with it.
        if (keyCode == Canvas.KEY_POUND)
            this.typed = new StringBuffer();

        if (this.typed != null) {
            // Digits are appended until the buffer reaches maxLength, and '*' and '#' are always
            // appended; any other key drops the buffer. Each key code is appended as a char, so
            // pressing #, 7, 3, 7, 7 builds "#7377", which matches item 0.
            if (((this.typed.length() >= this.maxLength) || (keyCode < Canvas.KEY_NUM0)
                    || (keyCode > Canvas.KEY_NUM9)) && ((keyCode != Canvas.KEY_STAR) && (keyCode != Canvas.KEY_POUND))) {
                this.typed = null;
                return;
            }

            this.typed.append((char) keyCode);
            int index;
            if ((index = this.items.indexOf(this.typed.toString())) != -1) {
                this.typed = null;
                this.selectedIndex = index;
            }
        }
    }

    public final synchronized void paint(Graphics g) {
        this.drawContent(g);
        // The overlay appears only when the frame-rate row or the total-memory row is on and a
        // font is set.
        if (((this.lines[0] != null) || (this.lines[2] != null))
                && (this.font != null)) {
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            int rowHeight = this.font.getHeight() + 1, y = 0;
            for (int row = 0; row < 3; row++) {
                char[] line;
                if ((line = this.lines[row]) != null) {
                    int width = this.font.charsWidth(line, 0, line.length);
                    g.setColor(0xff00ff);
                    g.fillRect(0, y, width, rowHeight);
                    g.setColor(0);
                    this.font.drawChars(g, line, 0, line.length, 0, y, Graphics.TOP | Graphics.LEFT);
                }
                // The row position advances even for empty rows, so each row keeps a fixed place.
                y += rowHeight;
            }
        }
    }

    public abstract void drawContent(Graphics g);

    public final void run() {
        this.initState();
        this.lastTickTime = System.currentTimeMillis();
        int framesThisSecond = 0;
        long secondStart = System.currentTimeMillis();
        while (this.running) {
            if (this.selectedIndex != -1) {
                // Item 0 toggles the frame-rate row; item 1 toggles both memory rows together; any
                // other item goes to onSelect. "N/A" stays in a row until its first refresh.
                if (this.selectedIndex == 0)
                    this.lines[0] = (this.lines[0] == null) ? "N/A"
                            .toCharArray() : null;
                else if (this.selectedIndex == 1)
                    this.lines[2] = this.lines[1] = (this.lines[2] == null) ? "N/A"
                            .toCharArray() : null;
                else
                    this.onSelect((String) this.items
                            .elementAt(this.selectedIndex));
                this.selectedIndex = -1;
            }
            boolean isFirst = true;
            this.commitState();
            int delay = getDelay();
            this.runTick(delay);
            this.flushFrame();
            this.frames++;
            framesThisSecond++;
            this.suspendTask();
            do {
                long currentTime = System.currentTimeMillis();
                // For example, with delay 50 and 20 ms elapsed, the loop sleeps 30 ms and then
                // recomputes. Once the result is zero or less, it records the wake time and
                // updates the overlay.
                int sleepTime = (int) (delay - (currentTime - this.lastTickTime));
                if (isFirst) {
                    // On the first pass the loop always sleeps at least 1 ms, even when the tick
                    // overran its delay.
                    sleepTime = Math.max(1, sleepTime);
                    isFirst = false;
                }
                if (sleepTime > 0)
                    try {
                        Thread.sleep(sleepTime);
                    } catch (Exception exception) {
                    }
                else {
                    this.lastTickTime = currentTime;
                    char[][] overlay = this.lines;
                    // The count shown is the number of frames since the previous refresh, taken
                    // once more than 1000 ms have passed.
                    if ((currentTime - secondStart) > 1000L) {
                        secondStart = currentTime;
                        if (overlay[0] != null)
                            overlay[0] = Integer.toString(framesThisSecond).toCharArray();
                        framesThisSecond = 0;
                    }
                    if (overlay[2] != null) {
                        overlay[2] = Integer.toString(
                                (int) Runtime.getRuntime().totalMemory())
                                .toCharArray();
                        overlay[1] = Integer.toString(
                                (int) Runtime.getRuntime().freeMemory())
                                .toCharArray();
                    }
                    break;
                }
            } while (true);
        }
        // Once running is false, the task is stopped and the MIDlet is told it was destroyed, if
        // an instance exists.
        this.stopTask();
        if (GameMidlet.getInstance() != null)
            ((MIDlet) GameMidlet.getInstance()).notifyDestroyed();
    }

    /**
     * Being synchronized on this, like paint, keeps onTick from running in the middle of a
     * repaint.
     */
    private synchronized void runTick(int dt) {
        this.onTick(dt);
    }
    public abstract void onTick(int deltaTime);
}
