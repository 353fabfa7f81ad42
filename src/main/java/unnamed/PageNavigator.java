/*
 * Holds paged text in SlotStore slots. Slot 0 is an int[10] state, slot 1 the pages, slot 2 one
 * int per page, slot 3 per-page indexes, slots 4 and 5 a label and a hint, slot 6 lines and slot 7
 * a payload. In the state array, entry 2 is the current page and entry 7 a line position. `init`
 * must run before any page method. In mode 2, navigation moves one line at a time; in any other
 * mode it moves by whole pages and wraps around.
 */
package unnamed;

public final class PageNavigator extends SlotStore {

    public PageNavigator() {
        super(8);
        setSlot(0, new int[10]);
    }

    public final void init(int pages) {
        // Each page starts with no lines, so getTotalLines is 0 until setPage fills the pages.
        setSlot(1, new char[pages][0][0]);
        setSlot(2, new int[pages]);
        int[] indexes = new int[pages];
        // -1 marks an index that has not been set.
        for (int i = 0; i < pages; i++) indexes[i] = -1;
        setSlot(3, indexes);
    }

    public final int[] state() {
        return (int[]) getSlot(0);
    }

    public final void setIndexAt(int i, int v) {
        ((int[]) getSlot(3))[i] = v;
    }

    public final int[] getIndexes() {
        return (int[]) getSlot(3);
    }

    public final void setPage(int i, char[][] lines, int length) {
        ((char[][][]) getSlot(1))[i] = lines;
        ((int[]) getSlot(2))[i] = length;
    }

    public final void setLines(char[][] lines) {
        setSlot(6, lines);
    }

    public final char[][] getLines() {
        return (char[][]) getSlot(6);
    }

    public final void setLabel(char[] label, int index) {
        state()[3] = index;
        setSlot(4, label);
    }

    public final char[] getLabel() {
        return (char[]) getSlot(4);
    }

    public final void setHint(char[] hint, int index) {
        state()[4] = index;
        setSlot(5, hint);
    }

    public final char[] getHint() {
        return (char[]) getSlot(5);
    }

    /**
     * Matching is by reference, not content. The result is the label's index, else the hint's
     * index, else -3 when the array is neither.
     */
    public final int indexOfText(char[] text) {
        int[] s = state();
        Object label = getSlot(4);
        Object hint = getSlot(5);
        if (label == text) return s[3];
        if (hint == text) return s[4];
        return -3;
    }

    public final void setHintIndex(int index) {
        state()[5] = index;
    }

    public final int getHintIndex() {
        return state()[5];
    }

    public final void setLineIndex(int index) {
        state()[6] = index;
    }

    public final int getLineIndex() {
        return state()[6];
    }

    // the low 14 bits hold the mode; getRawMode returns the whole value
    public final void setMode(int mode) {
        state()[1] = mode;
    }

    public final int getMode() {
        // For example, a raw value of 0x4002 reads as mode 2 here.
        return state()[1] & 0x3fff;
    }

    public final int getRawMode() {
        return state()[1];
    }

    public final int getCount() {
        return state()[0];
    }

    public final int getPage() {
        return state()[2];
    }

    public final int getOffset(int i) {
        return ((int[]) getSlot(2))[i];
    }

    public final void selectPage(int page) {
        int[] s = state();
        s[2] = page;
        // Outside mode 2, the line position follows the page as the count of lines on all earlier
        // pages.
        if (getMode() != 2)
            s[7] = linesBefore(s[2]);
    }

    public final int getPageOffset() {
        return ((int[]) getSlot(2))[getPage()];
    }

    public final char[][][] getPages() {
        return (char[][][]) getSlot(1);
    }

    public final void setPayload(Object payload) {
        setSlot(7, payload);
    }

    public final int getTotalLines() {
        return linesBefore(getPages().length);
    }

    /**
     * Sums the line counts of the pages before `page`; with pages of 3, 5 and 2 lines,
     * linesBefore(2) is 8 and the total is 10.
     */
    private int linesBefore(int page) {
        char[][][] pages = getPages();
        int total = 0;
        for (int k = 0; k < page; k++) total += pages[k].length;
        return total;
    }

    public final void nextPage() {
        char[][][] pages = getPages();
        int[] s = state();
        int page = s[2];
        if (getMode() != 2) {
            // Moving forward from the last page wraps to page 0; in mode 2 the line position stops
            // at total minus 1.
            s[2] = (page + 1 >= pages.length) ? 0 : page + 1;
            s[7] = linesBefore(s[2]);
        } else {
            s[7] = Math.min(getTotalLines() - 1, s[7] + 1);
        }
    }

    public final void prevPage() {
        char[][][] pages = getPages();
        int[] s = state();
        int page = s[2];
        if (getMode() != 2) {
            // Going back from page 0 wraps to the last page; otherwise the page moves back by one.
            int prev = (page - 1 < 0) ? pages.length : page;
            s[2] = prev - 1;
            s[7] = linesBefore(s[2]);
        } else {
            s[7] = Math.max(0, s[7] - 1);
        }
    }

    /**
     * Clears both the page and the line position, whatever the mode.
     */
    public final void resetPage() {
        int[] s = state();
        s[2] = 0;
        s[7] = 0;
    }
}
