package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class TimingOverlay extends Position {
	private int[][] timings;
	private int[] timingIndex;
	private long[] startTimes;
	private boolean[] enabled;
	private String[] labels;
	public Font font;

	public final void initCounters() {
		// There are sixteen counters, and each keeps its last 10 samples in a ring.
		this.timings = new int[16][10];
		this.timingIndex = new int[16];
		this.startTimes = new long[16];
		this.enabled = new boolean[16];
		this.labels = new String[16];

		for (int i = 0; i < 16; i++) {
			this.labels[i] = (i >= 10 ? "#10" : "#100") + i;
			this.addItem(this.labels[i]);
		}

	}

	public final void toggleCounter(String label) {
		for (int i = 0; i < this.labels.length; i++) {
			// Labels are compared by reference, so callers must pass the same String objects made
			// in initCounters.
			if (this.labels[i] == label) {
				this.enabled[i] = !this.enabled[i];
			}
		}

	}

	public final void startTiming(int counter) {
		this.startTimes[counter] = System.currentTimeMillis();
	}

	public final void stopTiming(int counter) {
		this.timings[counter][this.timingIndex[counter]] = (int) (System.currentTimeMillis() - this.startTimes[counter]);
		// The index wraps from 9 to 0, overwriting the oldest sample.
		this.timingIndex[counter] = this.timingIndex[counter] == 9 ? 0 : this.timingIndex[counter] + 1;
	}

	/** Draws the average time of each enabled counter, right-aligned, one row per counter. */
	public final void drawStats(Graphics graphics) {
		if (this.font != null) {
			int y = 0;
			int lineHeight = this.font.getHeight();
			int rowHeight = lineHeight + 2;
			int screenWidth = this.screenWidth;

			for (int counter = 0; counter < this.timings.length; counter++) {
				if (this.enabled[counter]) {
					int total = 0;
					int count = 0;

					for (int sample = 0; sample < this.timings[counter].length; sample++) {
						total += this.timings[counter][sample];
						// Zero samples are summed but not counted. For example, 4, 6 and eight
						// zeros give 10/2 = 5.
						if (this.timings[counter][sample] != 0) {
							count++;
						}
					}

					// With at most one nonzero sample the total is shown as is, which avoids
					// dividing by zero.
					if (count != 0 && count != 1) {
						total /= count;
					}

					char[] text = (counter + ":" + total).toCharArray();
					int width = this.font.charsWidth(text, 0, text.length) + 2;
					int x = screenWidth - width;
					// The clip keeps each row's drawing inside its own box at the right edge.
					graphics.setClip(x, y, width, rowHeight);
					graphics.setColor(0);
					graphics.fillRect(x, y, width, rowHeight);
					graphics.setColor(16777215);
					this.font.drawChars(graphics, text, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
					// The step matches rowHeight, so rows do not overlap.
					y += 2 + lineHeight;
				}
			}

		}
	}
}
