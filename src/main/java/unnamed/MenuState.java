package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The menu framework and the record store.
 *
 * A page is built by the leaf's buildItem(id, previousId) between beginMenu and
 * endMenu. Each item has a target: a page id (>= 0) to open, -1 to hand the
 * item to the screen (onConfirm), -3 for a row that cannot be chosen. A soft key
 * target is a page id, -1 (onCommand with the key's caption as the command),
 * -2 (acts as fire) or -3 (no action).
 *
 * The progress and the settings are kept in two record stores, written by the
 * leaf's writeState/writeSettings and read back at start-up.
 */
public abstract class MenuState extends ScaledCanvas {

    /** Record store of the progress, scores and names. */
    private static final String STATE_STORE = "state";
    /** Record store of the options. */
    private static final String SETTINGS_STORE = "settings";

    // key masks of InputState
    private static final int KEY_UP = 32772;
    private static final int KEY_DOWN = 65792;
    private static final int KEY_LEFT = 131088;
    private static final int KEY_RIGHT = 262208;
    private static final int KEY_FIRE = 16416;
    private static final int KEY_CLEAR = 1 << 19;
    private static final int KEY_SOFT_LEFT = 2097152;
    private static final int KEY_SOFT_RIGHT = 4194304;
    /** The digit, '*' and '#' keys, which type letters on a name-entry page. */
    private static final int KEY_DIGITS = 0xFFF;

    /** Page types whose content scrolls through StepStack (see ListItemRenderer.layoutPage). */
    private static final int SCROLL_TYPES = 2 | 32 | 64 | 128 | 256 | 512 | 2048 | 8192;
    /** Page types with no selection and no scrolling: any key acts as fire. */
    private static final int SPLASH_TYPES = 32 | 64 | 128;

    /** Static flag test used by the page painter. */
    public static final class Flags {
        /**
         * True when any bit of mask is set.
         */
        public static boolean isSet(int mask, int flags) {
            return (flags & mask) != 0;
        }
    }

    // the page under construction
    private int buildId;
    private int buildFlags;
    private char[] buildTitle;
    private char[] buildLeft;
    private int buildLeftTarget;
    private char[] buildRight;
    private int buildRightTarget;
    private int itemCount;
    /**
     * The item arrays start with room for 8 and addItem grows them by 8.
     */
    private int[] itemIds = new int[8];
    private char[][][] itemLines = new char[8][][];
    private int[] itemTargets = new int[8];

    /** The page on screen; a blank page until the first one is built. */
    public PageNavigator currentPage = new PageNavigator();
    /** Id of the page on screen. */
    public int currentMenuId;
    /** Page to show again when the community's records arrive. */
    public int pendingScreen;
    /** Page asked for by a community reply, opened at the next menu update. */
    private int requestedPage = -1;
    /** Extra rows drawn under a page with flag 1<<17; no page sets it. */
    public char[][] choices;
    /** Number of lines the longest rank description needs (menu 10). */
    public int footerLines;
    /** Image caches dropped when memory is needed. */
    public Image cachedImageA, cachedImageB;
    public Object cachedData;
    public int subState;

    // community (operator network) pages 30-53
    /** The operator's community: 1 = IPC, 2 = SPR (the same as MainScreen.operatorId). */
    public int communityId;
    /** Id of the page last opened (the page a dialog acts on). */
    public int lastPageId;
    /** First rank the ranking page asks for; -1 = from the top. */
    public int rankTop = -1;
    /** Page the community pages go back to: 3 at start-up, 43 from the community menu, 25 after a game. */
    private int networkReturn = 3;
    /** A score is on its way; page 51 shows the wait. */
    private boolean sending;

    // community texts (chunk 1)
    private static final int T_CONNECTING = 65640;
    private static final int T_WELCOME = 65641;
    private static final int T_JOIN = 65642;
    private static final int T_REGISTER = 65643;
    private static final int T_SEND_SCORE = 65644;
    private static final int T_RANKING = 65645;
    private static final int T_NEWS = 65646;
    private static final int T_LEAVE = 65647;
    private static final int T_NAME_REFUSED = 65648;
    private static final int T_RANK_RESULT = 65649;
    private static final int T_LEFT = 65650;
    private static final int T_WAIT = 65651;
    private static final int T_NO_OPTIONS = 65652;
    private static final int T_CLOSED = 65653;
    private static final int T_DISCONNECTED = 65654;
    private static final int T_FAILED = 65655;
    private static final int T_LEAVE_CONFIRM = 65656;
    private static final int T_SEND_CONFIRM = 65657;
    private static final int T_REGISTERED = 65658;
    private static final int T_NEWS_TEXT = 65660;
    private static final int T_HELP_TEXT = 65661;
    private static final int T_RANK_SUMMARY = 65662;
    private static final int T_NO_SCORES = 65663;
    private static final int T_RANK_ROW = 65664;
    /** Longest wait for a community answer before the page gives up. */
    private static final int NETWORK_TIMEOUT = 20000;

    // page timers
    private int hintClock;
    private int lineClock;
    private boolean lineDone;
    /** TextInputField.textVersion the name-entry page was built with. */
    private int builtTextVersion;

    public MenuState() {
        super();
        this.resetSteps();
    }

    // -----------------------------------------------------------------------
    // Captions (implemented by the leaf)
    // -----------------------------------------------------------------------

    public abstract char[] selectLabel();

    public abstract char[] backLabel();

    public abstract char[] yesLabel();

    public abstract char[] noLabel();

    public abstract char[] nextLabel();

    public abstract char[] continueLabel();

    public abstract char[] deleteLabel();

    public abstract char[] exitLabel();

    public abstract char[] keyLabel();

    public abstract char[] upArrowText();

    public abstract char[] downArrowText();

    // -----------------------------------------------------------------------
    // Page building
    // -----------------------------------------------------------------------

    /** Starts a page: id, flags (low 14 bits = type), title, left and right soft keys with their targets. */
    public final void beginMenu(int id, int flags, char[] title, char[] left, int leftTarget, char[] right, int rightTarget) {
        this.buildId = id;
        this.buildFlags = flags;
        this.buildTitle = title;
        this.buildLeft = left;
        this.buildLeftTarget = leftTarget;
        this.buildRight = right;
        this.buildRightTarget = rightTarget;
        // Starting a page drops any items of a page that was never ended.
        this.itemCount = 0;
    }

    /** Adds an item: its id (reported back on selection), text with ~N values, and target. */
    public final void addItem(int menuId, int itemId, char[] text, char[][] values, int target) {
        // Full: grow all three arrays by 8, keeping the items so far.
        if (this.itemCount == this.itemIds.length) {
            int n = this.itemCount + 8;
            int[] ids = new int[n];
            char[][][] lines = new char[n][][];
            int[] targets = new int[n];
            System.arraycopy(this.itemIds, 0, ids, 0, this.itemCount);
            System.arraycopy(this.itemLines, 0, lines, 0, this.itemCount);
            System.arraycopy(this.itemTargets, 0, targets, 0, this.itemCount);
            this.itemIds = ids;
            this.itemLines = lines;
            this.itemTargets = targets;
        }
        this.itemIds[this.itemCount] = itemId;
        // wrapped now: callers reuse one value array for several items; an item (index >= 0, unlike
        // the title's -1) leaves room for the scrollbar unless the page has flag 1<<16
        this.itemLines[this.itemCount] = text == null ? new char[0][]
                : ((ListItemRenderer) this).wrapText(text, values, this.buildFlags, this.buildId, this.itemCount, false);
        this.itemTargets[this.itemCount] = target;
        this.itemCount++;
    }

    /** Finishes the page: wraps the title and the items to the page's width. */
    public final PageNavigator endMenu() {
        ListItemRenderer renderer = (ListItemRenderer) this;
        PageNavigator page = new PageNavigator();
        int id = this.buildId;
        int flags = this.buildFlags;
        page.state()[0] = id;
        page.setMode(flags);
        page.setLines(this.buildTitle == null ? null
                : renderer.wrapText(this.buildTitle, null, flags, id, -1, true));
        page.setLabel(this.buildLeft, this.buildLeftTarget);
        page.setHint(this.buildRight, this.buildRightTarget);
        int n = this.itemCount;
        // The page is sized before its items are set.
        page.init(n);
        for (int i = 0; i < n; i++) {
            page.setPage(i, this.itemLines[i], this.itemIds[i]);
            page.setIndexAt(i, this.itemTargets[i]);
            // Line arrays are not kept once the page owns them.
            this.itemLines[i] = null;
        }
        this.itemCount = 0;
        this.buildTitle = this.buildLeft = this.buildRight = null;
        // start on the first item that can be chosen
        for (int i = 0; i < n; i++) {
            // If every item has target -3, no selection is made here.
            if (this.itemTargets[i] != -3) {
                page.selectPage(i);
                break;
            }
        }
        return page;
    }

    // -----------------------------------------------------------------------
    // Navigation
    // -----------------------------------------------------------------------

    /** Opens a page at once (MenuScreen overrides this with the sliding transition). */
    public void goTo(int id) {
        this.openPage(id);
    }

    /** Builds page id through the leaf and makes it the page on screen. */
    public final void openPage(int id) {
        int previous = this.currentMenuId;
        // When the leaf builds nothing, the page on screen and all its state stay as they are.
        PageNavigator page = this.world.buildItem(id, this.currentMenuId);
        if (page == null) {
            return;
        }
        this.currentPage = page;
        this.currentMenuId = id;
        this.lastPageId = id;
        // Leaving page 51 clears sending, so the next visit builds the confirm page, not the wait
        // page.
        if (id != 51) {
            this.sending = false;
        }
        this.leftCaption = page.getLabel();
        this.rightCaption = page.getHint();
        this.hintClock = 0;
        this.lineClock = 0;
        this.lineDone = false;
        // updateMenu rebuilds the name-entry page when textVersion moves past this.
        this.builtTextVersion = this.textVersion;
        // a text or list page whose content fits is at its end at once: the screen sets its end keys
        if (id != previous && (page.getMode() & (2 | 256 | 512)) != 0 && this.isFinished()) {
            this.world.onSelect(page, id);
        }
    }

    /** Shows a page asked for by a community reply; it opens at the next menu update. */
    public final void showPage(int id) {
        this.requestedPage = id;
    }

    /** Opens a page with the transition even when another is running. */
    public final void enterScreen(int id) {
        ((MenuScreen) this).navigateTo(id, true);
    }

    // -----------------------------------------------------------------------
    // Update and paint
    // -----------------------------------------------------------------------

    /** Runs the page on screen for dt ms: timers, keys and name entry. */
    public final void updateMenu(int dt) {
        // A requested page takes the whole update; timers and keys wait for the next one.
        if (this.requestedPage != -1) {
            int id = this.requestedPage;
            this.requestedPage = -1;
            this.goTo(id);
            return;
        }
        PageNavigator page = this.currentPage;
        int id = this.currentMenuId;
        int type = page.getMode();
        this.leftCaption = page.getLabel();
        this.rightCaption = page.getHint();

        // timers: a repeating one (countdown, blinking) and a single one (auto-advance)
        int interval = page.getHintIndex();
        // The remainder is kept: interval 500 after 520 ms fires once and leaves 20. At most one
        // firing per update.
        if (interval > 0) {
            this.hintClock += dt;
            if (this.hintClock >= interval) {
                this.hintClock -= interval;
                this.world.onRepeatTimer(id);
                // The timer handler may have changed page; keys must not act on the old one.
                if (this.currentPage != page || ((MenuScreen) this).isTransitionRunning()) {
                    return;
                }
            }
        }
        int duration = page.getLineIndex();
        // Fires once per page opening, since openPage clears lineDone, and ends the update.
        if (duration > 0 && !this.lineDone) {
            this.lineClock += dt;
            if (this.lineClock >= duration) {
                this.lineDone = true;
                this.world.onPageTimeout(id);
                return;
            }
        }

        // -1 lets every key act. Name entry masks off the digit keys so they only type.
        int keys = -1;
        if (type == 4) {
            // name entry: the digit keys type letters, the clear key deletes
            keys = ~KEY_DIGITS;
            boolean changed = this.updateText();
            // Clear deletes only when there is text.
            if (this.isAnyPressed(KEY_CLEAR) && this.text.length > 0) {
                this.deleteChar();
                changed = true;
            }
            // Rebuild so the typed text and the cursor show.
            if (changed || this.builtTextVersion != this.textVersion) {
                this.openPage(id);
                page = this.currentPage;
            }
        }
        if (this.pressedMask == 0) {
            return;
        }

        // Splash pages are checked first, so even a soft key acts as fire there.
        if ((type & SPLASH_TYPES) != 0) {
            // splash pages: any key goes on
            this.fire(page, type);
        } else if (this.isAnyPressed(KEY_SOFT_LEFT)) {
            // The left soft key's target is read from state()[3] and the right one's from
            // state()[4].
            this.softKey(page, page.getLabel(), page.state()[3]);
        } else if (this.isAnyPressed(KEY_SOFT_RIGHT)) {
            this.softKey(page, page.getHint(), page.state()[4]);
        } else if (this.isAnyPressed(KEY_FIRE & keys)) {
            // On name entry, fire does what the left soft key does.
            if (type == 4) {
                this.softKey(page, page.getLabel(), page.state()[3]);
            } else {
                this.fire(page, type);
            }
        } else if (this.isAnyPressed((KEY_UP | KEY_DOWN) & keys)) {
            // Type 8192 counts as a scroll type elsewhere, but its up/down keys neither scroll it
            // nor move a selection.
            if ((type & SCROLL_TYPES) != 0 && type != 8192) {
                // Taken before scrolling, so scrolled() can tell whether the end was just reached
                // or left.
                boolean finished = this.isFinished();
                if (this.update()) {
                    this.scrolled(page, type, finished);
                }
            } else if (type != 4) {
                this.moveSelection(page, this.isAnyPressed(KEY_DOWN & keys) ? 1 : -1);
            }
        } else if (this.isAnyPressed((KEY_LEFT | KEY_RIGHT) & keys)) {
            this.world.onMove(page, id);
        }
        // A key may have changed the text (such as a delete command). Rebuild unless the key
        // opened another page.
        if (type == 4 && this.currentPage == page && this.builtTextVersion != this.textVersion) {
            this.openPage(id);
        }
    }

    /** Fire: pages down a scrolling page first, then chooses the selected item. */
    private void fire(PageNavigator page, int type) {
        // On a scrolling page, fire pages down until the end and only then chooses.
        if ((type & SCROLL_TYPES) != 0 && type != 8192 && !this.isFinished()) {
            this.stepUp();
            this.scrolled(page, type, false);
            return;
        }
        char[][][] items = page.getPages();
        // A page with no items confirms the page itself.
        if (items.length == 0) {
            this.world.onConfirm(page, this.currentMenuId);
            return;
        }
        int target = page.getIndexes()[page.getPage()];
        // A page id opens through onSelect. Any other negative target but -3 goes to onConfirm; -3
        // does nothing.
        if (target >= 0) {
            this.world.onSelect(page, target);
        } else if (target != -3) {
            this.world.onConfirm(page, this.currentMenuId);
        }
    }

    private void softKey(PageNavigator page, char[] label, int target) {
        // A key without a caption does nothing.
        if (label == null) {
            return;
        }
        if (target == -2) {
            this.fire(page, page.getMode());
        } else if (target == -1) {
            this.world.onCommand(page, this.currentMenuId, label);
        } else if (target >= 0) {
            this.goTo(target);
        }
    }

    /** After a scroll: keeps the score list's first row in step and lets the screen update the keys at the end. */
    private void scrolled(PageNavigator page, int type, boolean wasFinished) {
        if (type == 256) {
            // On the score list the selection follows the scroll position, clamped to the last
            // row.
            page.selectPage(Math.min(this.getValue(), page.getPages().length - 1));
        }
        // The screen hears of it only when the end state changed.
        if (this.isFinished() != wasFinished) {
            this.world.onSelect(page, this.currentMenuId);
        }
    }

    /** Moves the selection by one, wrapping, over the items that can be chosen. */
    private void moveSelection(PageNavigator page, int step) {
        int[] targets = page.getIndexes();
        int n = targets.length;
        int selected = page.getPage();
        for (int i = 0; i < n; i++) {
            // Adding n keeps the index non-negative going up: n 4, index 0, step -1 gives 3. With
            // no choosable item the selection stays.
            selected = (selected + step + n) % n;
            if (targets[selected] != -3) {
                page.selectPage(selected);
                return;
            }
        }
    }

    public final void paintMenu(Graphics g) {
        ((ListItemRenderer) this).paintPage(g, this.currentPage);
    }

    // -----------------------------------------------------------------------
    // Set-up and teardown
    // -----------------------------------------------------------------------

    /** Boot step 0xE: reads the settings and starts with a blank page. */
    public final void loadSettings() {
        // Settings are read before the widgets are reset.
        this.loadRecord(SETTINGS_STORE, true);
        this.resetWidgets();
    }

    /** Boot step 10: sizes the page painter. */
    public final void measureMenu() {
        ((ListItemRenderer) this).measureText();
    }

    /** Boot step 0xF: reads the saved progress and drops any page. */
    public final void loadState() {
        this.loadRecord(STATE_STORE, false);
        this.clearMenus();
    }

    /** Drops the pages (on the way into the game). */
    public final void clearMenus() {
        this.itemCount = 0;
        this.requestedPage = -1;
        this.cachedImageA = null;
        this.cachedImageB = null;
    }

    /** Leaves the menu: the next page starts from a blank one. */
    public final void closeMenu() {
        this.currentPage = new PageNavigator();
        this.currentMenuId = 0;
        this.leftCaption = null;
        this.rightCaption = null;
    }

    /** Resets the page and its scroll positions. */
    public final void resetWidgets() {
        this.closeMenu();
        this.resetSteps();
        this.hintClock = 0;
        this.lineClock = 0;
        this.lineDone = false;
    }

    // -----------------------------------------------------------------------
    // Record store
    // -----------------------------------------------------------------------

    /** Saves the progress, scores and names; false when the store could not be written. */
    public final boolean saveScores(int slot) {
        return this.saveRecord(STATE_STORE, slot, false);
    }

    /** Saves the options; false when the store could not be written. */
    public final boolean saveSettings(int slot) {
        return this.saveRecord(SETTINGS_STORE, slot, true);
    }

    /** Store name of a slot: -1 is the only record of the store. */
    private static String storeName(String name, int slot) {
        // Slot -1 gives the plain name, slot 2 of "state" gives "state2". Start-up reads back only
        // the plain names.
        return slot < 0 ? name : name + slot;
    }

    private boolean saveRecord(String name, int slot, boolean settings) {
        RecordStore store = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The leaf writes into memory first; the store is not opened when it declines.
            boolean written = settings ? this.world.writeSettings(out) : this.world.writeState(out);
            out.flush();
            if (!written) {
                return false;
            }
            byte[] data = bytes.toByteArray();
            store = RecordStore.openRecordStore(storeName(name, slot), true);
            // The first record is overwritten, so each store holds one record.
            int recordId = firstRecord(store);
            if (recordId > 0) {
                store.setRecord(recordId, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // Closed on every path, including the early false return.
            closeStore(store);
        }
    }

    /** Reads a saved record back through the leaf, if there is one. */
    private boolean loadRecord(String name, boolean settings) {
        RecordStore store = null;
        try {
            // false: a missing store is not created; the exception keeps the defaults.
            store = RecordStore.openRecordStore(name, false);
            int recordId = firstRecord(store);
            if (recordId <= 0) {
                return false;
            }
            byte[] data = store.getRecord(recordId);
            if (data == null) {
                return false;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            if (settings) {
                this.world.readSettings(in);
            } else {
                this.world.readState(in);
            }
            return true;
        } catch (Exception e) {
            // no store yet, or a record from another version: keep the defaults
            return false;
        } finally {
            closeStore(store);
        }
    }

    /**
     * Id of the first record, or -1 for an empty store. The enumeration is always destroyed.
     */
    private static int firstRecord(RecordStore store) throws Exception {
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        try {
            return records.hasNextElement() ? records.nextRecordId() : -1;
        } finally {
            records.destroy();
        }
    }

    private static void closeStore(RecordStore store) {
        if (store != null) {
            try {
                // A failing close does not change the result.
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    // -----------------------------------------------------------------------
    // Community pages 30-53 (only with OPERATORCOMMUNITY and the upgrade)
    // -----------------------------------------------------------------------

    /** Whether a finished game sends its score to the community instead of the local table. */
    public final boolean sendsToCommunity() {
        MainScreen main = (MainScreen) this;
        // Needs the network, a confirmed name and a non-empty registered name.
        return main.needsNetwork() && !main.nameUnconfirmed && main.getRegisteredName(false).length != 0;
    }

    /** Sets the first rank the ranking page shows (-1 = from the top). */
    public final void setRankTop(int top) {
        this.rankTop = top;
    }

    /** Acts on a dialog at once: page 51 sends the score without asking. */
    public final void runDialogNow(int menuId) {
        if (menuId == 51) {
            this.sendScore();
        }
    }

    private Network network() {
        MainScreen main = (MainScreen) this;
        // Made on first use and then shared by all requests.
        if (main.network == null) {
            main.network = new Network();
        }
        return main.network;
    }

    /** Sends a request and shows the wait page until its answer arrives. */
    private void ask(int request, String text) {
        // The answer arrives through the listener while the wait page 48 shows.
        this.network().request(request, text, null, ((MainScreen) this).listener);
        this.goTo(48);
    }

    private void sendScore() {
        MainScreen main = (MainScreen) this;
        // Set before opening 51, so the page is built as the wait page and openPage does not clear
        // it.
        this.sending = true;
        this.openPage(51);
        this.network().request(Network.SCORE, Integer.toString(((MenuScreen) this).lastScore),
                new String(main.getRegisteredName(false)), main.listener);
    }

    private void askRanking() {
        ((MainScreen) this).pendingScreen = 33;
        // Rank 0 or -1 asks from the top with empty text.
        this.ask(Network.RANKING, this.rankTop < 1 ? "" : Integer.toString(this.rankTop));
    }

    /** The best score to send from the community menu: a score still waiting, else the sum of the episode records. */
    private int bestScore() {
        MainScreen main = (MainScreen) this;
        // -1 means no score is waiting.
        if (main.pendingScore != -1) {
            return main.pendingScore;
        }
        int total = 0;
        // One best score per episode, for the three episodes.
        for (int i = 0; i < 3; i++) {
            total += ((GameScreen) this).getBestScore(i);
        }
        return total;
    }

    private char[] communityName() {
        return GameUtils.readText(((MainScreen) this).operatorId == 2 ? 65639 : 65659);
    }

    private static char[][] args(String a, String b, String c) {
        // a must not be null. b and c are optional.
        char[][] v = new char[c != null ? 3 : b != null ? 2 : 1][];
        v[0] = a.toCharArray();
        if (b != null) {
            v[1] = b.toCharArray();
        }
        if (c != null) {
            v[2] = c.toCharArray();
        }
        return v;
    }

    /** One text page: a title, one block of text and the two soft keys. */
    private PageNavigator textPage(int id, char[] title, char[] text, char[][] values,
            char[] left, int leftTarget, char[] right, int rightTarget) {
        this.beginMenu(id, 2, title, left, leftTarget, right, rightTarget);
        // fire does what the left soft key does: open its page, or (-1/-2) the page's own action
        this.addItem(id, 0, text, values, left != null && leftTarget >= 0 ? leftTarget : -1);
        return this.endMenu();
    }

    private PageNavigator waitPage(int id, int text, int back) {
        PageNavigator page = this.textPage(id, this.communityName(), GameUtils.readText(text), null,
                null, -3, this.backLabel(), back);
        // A single timer (getLineIndex in updateMenu) that ends the wait after NETWORK_TIMEOUT ms.
        page.setLineIndex(NETWORK_TIMEOUT);
        return page;
    }

    /** Builds the community pages. */
    public final PageNavigator buildNetworkMenu(int menuId, int backId) {
        MainScreen main = (MainScreen) this;
        MenuScreen menus = (MenuScreen) this;
        char[] title = this.communityName();
        char[] name = main.getRegisteredName(true);
        // Coming into pages 30-32 from outside the community pages, back leads to page 3.
        if (menuId >= 30 && menuId <= 32 && backId < 30) {
            this.networkReturn = 3;
        }
        switch (menuId) {
            case 30:
                return this.waitPage(30, T_CONNECTING, this.networkReturn);
            case 31:
                // No name yet: keep showing the connecting wait.
                if (name.length == 0) {
                    return this.waitPage(31, T_CONNECTING, this.networkReturn);
                }
                return this.textPage(31, title, GameUtils.readText(T_WELCOME), args(new String(name), null, null),
                        this.continueLabel(), -2, null, -3);
            case 32:
                return this.textPage(32, title, GameUtils.readText(T_JOIN), null,
                        this.selectLabel(), 42, this.backLabel(), this.networkReturn);
            case 33: {
                RecordLoader records = main.rankRecords;
                // A full page of rows means more may follow: the Next key is shown as a command.
                boolean more = records != null && records.count >= Network.PAGE_SIZE;
                this.beginMenu(33, 256, GameUtils.readText(T_RANKING), more ? this.nextLabel() : null, more ? -1 : -3,
                        this.backLabel(), 43);
                if (records == null || records.count <= 0) {
                    // No scores: a single row that cannot be chosen.
                    this.addItem(33, 0, GameUtils.readText(T_NO_SCORES), (char[][]) null, -3);
                } else {
                    for (int i = 0; i < records.count; i++) {
                        this.addItem(33, records.ids[i], GameUtils.readText(T_RANK_ROW),
                                args(Integer.toString(records.ids[i]), records.names[i],
                                        Integer.toString(records.values[i])), -1);
                    }
                }
                return this.endMenu();
            }
            case 34: {
                RecordLoader records = main.rankRecords;
                int own = 0;
                for (int i = 0; records != null && i < records.count; i++) {
                    // The row whose text is "you" is the player's own rank; none found shows "-".
                    if ("you".equals(records.texts[i])) {
                        own = records.ids[i];
                        break;
                    }
                }
                return this.textPage(34, GameUtils.readText(T_RANKING), GameUtils.readText(T_RANK_SUMMARY),
                        args(Integer.toString(records == null ? 0 : records.version),
                                own == 0 ? "-" : Integer.toString(own), null),
                        null, -3, this.backLabel(), 43);
            }
            case 35: {
                String line = main.serviceMessage == null ? "" : new String(main.serviceMessage) + "\n";
                return this.textPage(35, GameUtils.readText(T_SEND_SCORE),
                        (line + new String(GameUtils.readText(T_RANK_RESULT))).toCharArray(),
                        args(Integer.toString(main.replyNumber), null, null),
                        this.continueLabel(), -2, null, -3);
            }
            case 36:
                return this.textPage(36, title, GameUtils.readText(T_NAME_REFUSED), null,
                        this.continueLabel(), 42, this.backLabel(), this.networkReturn);
            case 37:
                return this.textPage(37, title, main.serviceMessage != null ? main.serviceMessage : GameUtils.readText(T_REGISTERED),
                        args(new String(name), null, null), this.continueLabel(), -2, null, -3);
            case 38:
                return this.textPage(38, GameUtils.readText(T_LEAVE), GameUtils.readText(T_LEAVE_CONFIRM), null,
                        this.yesLabel(), -1, this.noLabel(), 43);
            case 39:
                return this.textPage(39, GameUtils.readText(T_NEWS), GameUtils.readText(T_NEWS_TEXT),
                        args(Integer.toString(main.replyNumber), null, null),
                        this.continueLabel(), 43, null, -3);
            case 40:
                this.beginMenu(40, 512, GameUtils.readText(36), this.nextLabel(), 50, this.backLabel(), 43);
                this.addItem(40, 0, GameUtils.readText(T_HELP_TEXT), (char[][]) null, -1);
                return this.endMenu();
            case 41:
                return this.textPage(41, title, GameUtils.readText(T_CLOSED), null, this.continueLabel(), 6, null, -3);
            case 42: {
                // The registered name is loaded only on arrival. Rebuilds of page 42 itself keep
                // what was typed.
                if (backId != 42) {
                    this.setText(main.getRegisteredName(false));
                }
                char[] typed = this.text;
                // A blinking cursor cell is added only while another character fits.
                if (this.canAddChar()) {
                    typed = new char[this.text.length + 1];
                    System.arraycopy(this.text, 0, typed, 0, this.text.length);
                    typed[this.text.length] = this.cursorVisible ? '*' : ' ';
                }
                // Empty text: no select key, and the right key goes back. With text, the right key
                // deletes as a command.
                boolean any = this.text.length != 0;
                this.beginMenu(42, 4, GameUtils.readText(T_REGISTER), any ? this.selectLabel() : null, any ? -1 : -3,
                        any ? this.deleteLabel() : this.backLabel(), any ? -1 : this.networkReturn);
                this.addItem(42, 0, GameUtils.readText(65627), (char[][]) null, -3);
                this.addItem(42, 1, typed, (char[][]) null, -3);
                PageNavigator page = this.endMenu();
                // The name row is selected although its target is -3, which endMenu would skip.
                page.selectPage(1);
                return page;
            }
            case 43:
                // Building the community menu makes it the page the other community pages return
                // to.
                this.networkReturn = 43;
                this.beginMenu(43, 1, title, this.selectLabel(), -2, this.backLabel(), 6);
                this.addItem(43, 0, GameUtils.readText(T_REGISTER), (char[][]) null, 42);
                // With an unconfirmed name, send score, options and leave are not offered.
                if (!main.nameUnconfirmed) {
                    this.addItem(43, 1, GameUtils.readText(T_SEND_SCORE), (char[][]) null, -1);
                }
                this.addItem(43, 2, GameUtils.readText(T_RANKING), (char[][]) null, -1);
                this.addItem(43, 3, GameUtils.readText(T_NEWS), (char[][]) null, -1);
                this.addItem(43, 4, GameUtils.readText(36), (char[][]) null, -1);
                if (!main.nameUnconfirmed) {
                    this.addItem(43, 5, GameUtils.readText(65634), (char[][]) null, -1);
                    this.addItem(43, 6, GameUtils.readText(T_LEAVE), (char[][]) null, 38);
                }
                return this.endMenu();
            case 44:
                return this.textPage(44, GameUtils.readText(65634), GameUtils.readText(T_NO_OPTIONS), null,
                        null, -3, this.backLabel(), 43);
            case 45: {
                String[] options = main.options;
                this.beginMenu(45, 1, GameUtils.readText(65634), this.selectLabel(), -2, this.backLabel(), 43);
                for (int i = 0; options != null && i < options.length; i++) {
                    this.addItem(45, i, options[i].toCharArray(), (char[][]) null, -1);
                }
                return this.endMenu();
            }
            case 46:
                return this.textPage(46, title, GameUtils.readText(T_LEFT), null, this.continueLabel(), -2, null, -3);
            case 48:
                return this.waitPage(48, T_WAIT, this.networkReturn);
            case 50:
                return menus.buildSubmenu(50, 40);
            case 51:
                // Only on a fresh entry (not a rebuild, nor back from the wait page) is the return
                // page set: 43 from the community menu, else 25.
                if (backId != 51 && backId != 48) {
                    this.networkReturn = backId == 43 ? 43 : 25;
                }
                if (this.sending) {
                    return this.waitPage(51, T_WAIT, this.networkReturn);
                }
                return this.textPage(51, GameUtils.readText(T_SEND_SCORE), GameUtils.readText(T_SEND_CONFIRM),
                        args(Integer.toString(menus.lastScore), null, null),
                        this.yesLabel(), -1, this.noLabel(), this.networkReturn);
            case 52:
                return this.textPage(52, title, GameUtils.readText(T_DISCONNECTED), null,
                        this.continueLabel(), this.networkReturn, null, -3);
            case 53: {
                String reason = main.serviceMessage == null ? "" : "\n" + new String(main.serviceMessage);
                return this.textPage(53, title, (new String(GameUtils.readText(T_FAILED)) + reason).toCharArray(), null,
                        this.continueLabel(), this.networkReturn, null, -3);
            }
            default:
                // An unknown id keeps the page on screen.
                return this.currentPage;
        }
    }

    /** Fire on a community page's item. */
    public final void handleNetworkAction(int menuId, int selected) {
        MainScreen main = (MainScreen) this;
        switch (menuId) {
            case 31:
                // The name counts as confirmed only if there is one.
                if (main.getRegisteredName(false).length != 0) {
                    main.nameUnconfirmed = false;
                }
                this.goTo(this.networkReturn);
                break;
            case 35:
                this.goTo(this.networkReturn);
                break;
            case 46:
                // Progress is saved before going back to page 6.
                this.saveScores(-1);
                this.goTo(6);
                break;
            case 37:
                // the registered name is kept with the progress
                this.saveScores(-1);
                if (main.pendingScore != -1) {
                    // the score kept while there was no name goes out in the background
                    this.network().request(Network.SUBMIT, Integer.toString(main.pendingScore),
                            new String(main.getRegisteredName(false)), main.listener);
                }
                this.goTo(this.networkReturn);
                break;
            case 43:
                if (selected == 1) {
                    ((MenuScreen) this).lastScore = this.bestScore();
                    this.goTo(51);
                } else if (selected == 2) {
                    this.setRankTop(-1);
                    this.askRanking();
                } else if (selected == 3) {
                    this.ask(Network.NEWS, "");
                } else if (selected == 4) {
                    this.ask(Network.HELP, "");
                } else if (selected == 5) {
                    this.ask(Network.OPTIONS, "");
                }
                break;
            case 45:
                // The chosen option's index is sent as the request text.
                this.ask(Network.OPTIONS, Integer.toString(selected));
                break;
            default:
                break;
        }
    }

    /** Timer of a community page: a wait that got no answer ends as a lost connection. */
    public final void onNetworkTimeout(int menuId) {
        // Only the wait pages give up; other page timers are ignored here.
        if (menuId == 30 || menuId == 31 || menuId == 48 || menuId == 51) {
            this.goTo(52);
        }
    }

    /** Soft key (command) on a community page. */
    public final void handleNetworkCommand(PageNavigator page, int menuId, Object cmd) {
        MainScreen main = (MainScreen) this;
        switch (menuId) {
            case 33:
                // Commands are compared by identity, so each label method must return the same
                // array every time.
                if (cmd == this.nextLabel() && main.rankRecords != null && main.rankRecords.count > 0) {
                    // The next page starts after the last rank shown: last 20 asks from 21.
                    this.setRankTop(main.rankRecords.ids[main.rankRecords.count - 1] + 1);
                    this.askRanking();
                }
                break;
            case 38:
                if (cmd == this.yesLabel()) {
                    this.ask(Network.LEAVE, "");
                }
                break;
            case 42:
                if (cmd == this.selectLabel()) {
                    // An empty name is not sent.
                    if (this.text.length > 0) {
                        this.ask(Network.REGISTER, new String(this.text));
                    }
                } else if (cmd == this.deleteLabel()) {
                    this.deleteChar();
                }
                break;
            case 51:
                if (cmd == this.yesLabel()) {
                    this.sendScore();
                }
                break;
            default:
                break;
        }
    }
}
