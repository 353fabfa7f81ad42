/*
 * Builds and drives the game's numbered menu pages, handles the choices and soft-key commands made
 * on them, and animates a slide between pages. buildMenu assembles a page for a menu id through
 * beginMenu, addItem and endMenu calls. handleAction, handleCommand, handlePageTimeout and
 * handleRepeatTimer react to the user and to timers by routing to other ids through goTo, which
 * always passes through navigateTo. navigateTo usually starts a slide-out, which animateScroll
 * advances frame by frame until the pending page is shown and a slide-in begins. An offline
 * high-score table lives in the parallel scores and tableNames arrays, which insertScore keeps in
 * descending order. Subclasses supply the application's name, version and vendor strings, how a
 * player name is stored, and how records are reset.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class MenuScreen extends GameScreen {
    /**
     * Menu id to show once a slide-out finishes; animateScroll only switches when it is above 0,
     * so 0 means nothing is pending.
     */
    public int pendingPage;
    /**
     * Offset of the slide animation. It restarts at viewWidth whenever a transition starts or the
     * layout resets, then grows by a fixed step each frame.
     */
    public int scrollX;
    /**
     * Countdown that starts at 10 in initResources and is decremented by repeat timer 1;
     * getCountLabel shows it clamped at 0.
     */
    private int remaining;
    /**
     * Set when the MIDlet has the catalog URL application property. The main menu shows its
     * catalog entry, which leads to confirmation page 13, only when this is set.
     */
    private boolean hasCatalogUrl;
    public Image secondaryImage;
    /**
     * Eight tile map slots; release() keeps slots 0, 6 and 7 and frees the rest.
     */
    public TileMap[] tileMaps = new TileMap[8];
    /**
     * Transition state: -1 idle, 0 sliding in, 1 sliding out, 2 slide-out done and waiting for
     * animateScroll to switch to pendingPage.
     */
    public int state = -1;
    /**
     * Scores in descending order, parallel to tableNames, where index i holds rank i + 1;
     * insertScore shifts both arrays together.
     */
    public int[] scores;
    public char[][] tableNames;
    /**
     * Score most recently passed to recordScore. Name entry page 24 records it under the typed
     * name, and case 15 of handleAction sets it to -1.
     */
    public int lastScore;
    /**
     * Height and width of tile 0 of tile map 0, read by resetLayout; viewWidth also scales the
     * slide distance.
     */
    public int viewHeight;
    public int viewWidth;
    /**
     * 1-based rank returned by the last offline insertScore, -1 when the score did not place;
     * setScores resets it to 0.
     */
    public int insertedIndex;
    public Image image;
    /**
     * Blink flag flipped by repeat timers 3 and 5.
     */
    public boolean flashOn = true;

    public abstract String getName();

    public abstract String getVersion();

    public abstract String getVendor();

    /**
     * Stores a player name. It is called with typed text on page 24, and with the registered name
     * when a campaign starts online with a confirmed name.
     */
    public abstract void applyName(char[] name);

    /**
     * Resets the stored records; the confirmed reset on page 12 calls it before saving settings
     * and scores.
     */
    public abstract void initRecords();

    /**
     * Loads the menu image, caches whether the catalog property exists, restarts the countdown at
     * 10, and derives margin, gap, speed and lineGap from the scaleYOr and scaleXOr helpers.
     */
    public final void initResources() {
        this.image = ResourceLoader2.loadImage("?10?");
        this.hasCatalogUrl = ((MIDlet) GameMidlet.getInstance()).getAppProperty("UNITYGAMECATALOGURL") != null;
        this.remaining = 10;
        this.margin = scaleYOr(160, 160);
        this.gap = scaleXOr(80, 80);
        this.speed = scaleYOr(48, 48);
        this.lineGap = scaleXOr(48, 48);
    }

    public final void resetLayout() {
        // aimPoint is reused as scratch space, and getTileRect overwrites it with the tile
        // rectangle: index 2 is the width and index 3 the height.
        int[] aim = this.aimPoint;
        // Tile map 0 is loaded lazily here, or earlier by step 6 of loadMenuStep, so repeated
        // resets reuse it.
        if (this.tileMaps[0] == null) {
            this.tileMaps[0] = TileMap.load("?226?", "?317?");
        }
        this.tileMaps[0].getTileRect(0, aim);
        this.viewHeight = aim[3];
        this.viewWidth = aim[2];
        this.scrollX = this.viewWidth;
        this.state = -1;
        this.pendingPage = 0;
    }

    /**
     * scrollX is restarted at viewWidth so that every slide covers the same distance, whatever the
     * previous animation left behind.
     */
    public final void setTransition(int state, int pendingPage) {
        this.pendingPage = pendingPage;
        this.state = state;
        this.scrollX = this.viewWidth;
    }

    public final boolean isTransitionRunning() {
        return this.state != -1;
    }

    // State 0 slides the screen in, state 1 slides it out; state 2 switches to the pending screen.
    public void animateScroll(int dt) {
        // State 2 is checked first so that the page switch and the new slide-in happen in the same
        // frame. super.goTo bypasses navigateTo, which would otherwise start another slide-out,
        // and setTransition(0, 0) also clears pendingPage.
        if (this.state == 2 && this.pendingPage > 0) {
            super.goTo(this.pendingPage);
            setTransition(0, 0);
        }

        if (this.state == 0) {
            // The slide-in ends once scrollX reaches screenWidth + 7 * viewWidth, returning the
            // machine to idle.
            if (this.scrollX < this.screenWidth + 7 * this.viewWidth) {
                // Each frame moves by the whole distance divided by the number of frames that fit
                // in 250 time units. With screenWidth 240, viewWidth 16 and dt 50, the distance is
                // 352 over 5 frames, so the step is 70. dt must lie between 1 and 250 so that 250
                // / dt is a non-zero divisor.
                this.scrollX += (this.screenWidth + 7 * this.viewWidth) / (250 / dt);
            } else {
                this.state = -1;
            }
        }

        if (this.state == 1) {
            int edge;
            // Testing scrollX - 7 * viewWidth against screenWidth ends the slide at the same total
            // distance as the slide-in. With the numbers above, scrollX goes 16, 86, 156, 226,
            // 296, 366, and on the sixth call edge is 254, which is not below 240, so the state
            // becomes 2.
            if ((edge = this.scrollX - 7 * this.viewWidth) < this.screenWidth) {
                this.scrollX += (this.screenWidth + 7 * this.viewWidth) / (250 / dt);
            } else {
                this.state = 2;
            }
        }
    }

    /**
     * Runs one step of staged loading chosen by key. Step 6 loads text group 1 and tile map 0, and
     * step 9 loads tile map slot 6. Every other key does nothing, and the method returns true in
     * all cases.
     */
    public final boolean loadMenuStep(int key) {
        if (key == 6) {
            GameUtils.loadText(1);
            this.tileMaps[0] = TileMap.load("?226?", "?317?");
        }

        if (key == 9) {
            this.tileMaps[6] = TileMap.load("?225?", "?314?,?315?");
        }

        return true;
    }

    /**
     * Builds the label from one of two texts, chosen by whether sound is on, with the countdown
     * substituted as its only parameter and negatives shown as 0. The cast means the concrete
     * object must also be a ListItemRenderer.
     */
    public final char[][] getCountLabel() {
        char[][] params = new char[1][];
        params[0] = Integer.toString(this.remaining >= 0 ? this.remaining : 0).toCharArray();
        return ((ListItemRenderer) this).wrapText(GameUtils.readText(this.isSoundOn() ? 65625 : 65624),
                params, 16385, 1, -1, false);
    }

    public final PageNavigator buildMenu(int menuId, int backId) {
        // Starting from currentPage means that ids which build nothing return the page already
        // shown. These are 4, 11, 21 and 28, menu 0 without a language choice, and unlisted ids
        // when no network is needed.
        PageNavigator page = this.currentPage;
        int i;
        switch (menuId) {
            case 0:
                // The first language menu appears only when a language choice exists, with one
                // entry per language in GameUtils' order.
                if (GameUtils.hasLanguageChoice()) {
                    this.beginMenu(0, 1, GameUtils.readText(65631), this.selectLabel(), -2, null, -3);
                    i = 0;

                    while (i < GameUtils.languageCount()) {
                        this.addItem(0, i, GameUtils.languageName(i), (char[][]) null, -1);
                        i++;
                    }

                    page = this.endMenu();
                }
                break;
            case 1:
                this.beginMenu(1, 16400, GameUtils.readText(65678), this.selectLabel(), -2, null, -3);
                this.addItem(1, 0, GameUtils.readText(27), (char[][]) null, -1);
                this.addItem(1, 1, GameUtils.readText(28), (char[][]) null, -1);
                page = this.endMenu();
                // Preselects row 0 when sound is on and row 1 when it is off, matching
                // handleAction case 1, where row 0 turns sound on.
                page.selectPage(this.isSoundOn() ? 0 : 1);
                page.setHintIndex(1000);
                break;
            case 4:
            case 11:
            case 21:
            case 28:
                break;
            case 2:
            case 8:
            default:
                // Any id not listed here is delegated to the network menu builder, but only when
                // the network is needed.
                if (this.needsNetwork()) {
                    page = this.buildNetworkMenu(menuId, backId);
                }
                break;
            case 3:
                // Pages 3 and 5 each hold one item. handlePageTimeout chains them: 3 goes to 5,
                // and 5 goes to the main menu or straight into a level.
                this.beginMenu(3, 589888, null, null, -3, null, -3);
                this.addItem(3, 0, GameUtils.readText(18), (char[][]) null, -1);
                page = this.endMenu();
                page.setHintIndex(600);
                page.setLineIndex(2000);
                break;
            case 5:
                this.beginMenu(5, 65664, null, null, -3, null, -3);
                this.addItem(5, 0, GameUtils.readText(18), (char[][]) null, -1);
                page = this.endMenu();
                page.setHintIndex(600);
                page.setLineIndex(10000);
                break;
            case 6:
                // The main menu. Its right soft key targets exit confirmation page 20, and the
                // last addItem argument names the page an entry opens, with -1 on the entry that
                // handleAction case 6 handles itself.
                this.beginMenu(6, 1, GameUtils.readText(65628), this.selectLabel(), -2, this.exitLabel(), 20);
                // The continue entry exists only when saved progress exists, that is, when
                // pageIndex is not -1.
                if (this.pageIndex != -1) {
                    this.addItem(6, 0, GameUtils.readText(65635), (char[][]) null, -1);
                }

                this.addItem(6, 1, GameUtils.readText(65680), (char[][]) null, 27);
                this.addItem(6, 2, GameUtils.readText(65679), (char[][]) null, 25);
                // The online entry is offered only with the network needed and the name confirmed;
                // operatorId 2 picks a different label text.
                if (this.needsNetwork() && !this.nameUnconfirmed) {
                    if (this.operatorId == 2) {
                        this.addItem(6, 43, GameUtils.readText(65639), (char[][]) null, 43);
                    } else {
                        this.addItem(6, 43, GameUtils.readText(65659), (char[][]) null, 43);
                    }
                }

                this.addItem(8, 4, GameUtils.readText(65693), (char[][]) null, 9);
                this.addItem(6, 3, GameUtils.readText(65634), (char[][]) null, 7);
                if (this.hasCatalogUrl) {
                    this.addItem(6, 5, GameUtils.readText(65636), (char[][]) null, 13);
                }

                // The high-score entry leading to page 14 is offered only offline, because
                // recordScore fills the table only when no network is needed.
                if (!this.needsNetwork()) {
                    this.addItem(6, 8, GameUtils.readText(50), (char[][]) null, 14);
                }

                this.addItem(6, 7, GameUtils.readText(36), (char[][]) null, 16);
                this.addItem(6, 9, GameUtils.readText(37), (char[][]) null, 20);
                page = this.endMenu();
                break;
            case 7:
                this.beginMenu(7, 1, GameUtils.readText(65634), this.selectLabel(), -2, this.backLabel(), 6);
                this.addItem(7, 1, GameUtils.readText(this.isSoundOn() ? 39 : 40), (char[][]) null, -1);
                char[] label = null;
                // The difficulty label comes from texts 47, 48 and 49 for difficulty 0, 1 and 2;
                // any other value leaves the label null.
                if (this.difficulty == 0) {
                    label = GameUtils.readText(47);
                }

                if (this.difficulty == 1) {
                    label = GameUtils.readText(48);
                }

                if (this.difficulty == 2) {
                    label = GameUtils.readText(49);
                }

                this.addItem(7, 4, label, (char[][]) null, -1);
                this.addItem(7, 5, GameUtils.readText(this.ready ? 45 : 46), (char[][]) null, -1);
                this.addItem(7, 8, GameUtils.readText(this.world.tutorialPending
                        ? 65703 : 65704), (char[][]) null, -1);
                if (this.canChooseLanguage()) {
                    this.addItem(7, 0, GameUtils.readText(65631), (char[][]) null, -1);
                }

                if (!this.isUpgradeNeeded()) {
                    this.addItem(7, 6, GameUtils.readText(65691), (char[][]) null, 12);
                }

                PageNavigator options = this.endMenu();
                // Options is rebuilt with backId 7 after each toggle, because handleAction calls
                // goTo(7). Copying the old page's highlight keeps the cursor on the row just
                // changed.
                if (backId == 7) {
                    options.selectPage(page.getPage());
                }
                page = options;
                break;
            case 9:
                this.beginMenu(8, 8192, GameUtils.readText(65694), null, -3, this.backLabel(), 6);
                char[][] levels = new char[1][];

                for (i = 0; i < 3; i++) {
                    // Entries are numbered 1 to 3 through the single parameter of text 80.
                    levels[0] = Integer.toString(i + 1).toCharArray();
                    this.addItem(9, 0, GameUtils.readText(80), levels, -1);
                }

                page = this.endMenu();
                break;
            case 10:
                this.beginMenu(10, 4096, GameUtils.readText(65695), null, -2, this.backLabel(), 6);

                for (i = 0; i < 6; i++) {
                    int nameId = 65 + i;
                    // Maps index 0 to text 64, so the names come from texts 64, 66, 67, 68, 69 and
                    // 70, and text 65 is skipped.
                    if (nameId == 65) {
                        nameId = 64;
                    }

                    // Entries with index up to level are added with item id 0, and later ones with
                    // item id 1.
                    if (i <= this.level) {
                        this.addItem(10, 0, GameUtils.readText(nameId), (char[][]) null, -1);
                    } else {
                        this.addItem(10, 1, GameUtils.readText(nameId), (char[][]) null, -1);
                    }

                    char[][] pages;
                    // footerLines grows to the largest line count among description texts 72 to 77
                    // when wrapped to screenWidth - margin. It is never reduced here.
                    if ((pages = GameUtils.buildPage(this.largeFont(),
                            GameUtils.readText(72 + i), this.screenWidth - this.margin,
                            (char[][]) null)).length > this.footerLines) {
                        this.footerLines = pages.length;
                    }
                }

                page = this.endMenu();
                break;
            case 12:
                this.beginMenu(12, 2, GameUtils.readText(65691), this.yesLabel(), -2, this.noLabel(), 7);
                this.addItem(12, 0, GameUtils.readText(65692), (char[][]) null, -1);
                page = this.endMenu();
                break;
            case 13:
                this.beginMenu(13, 2, GameUtils.readText(65636), this.yesLabel(), -1, this.noLabel(), 6);
                this.addItem(13, 0, GameUtils.readText(65626), (char[][]) null, -1);
                page = this.endMenu();
                break;
            case 14:
                // When page 14 is rebuilt over itself, the existing page is kept and only its left
                // label changes: none once isFinished() is true, and "next" otherwise.
                if (backId == menuId) {
                    page = this.currentPage;
                    if (this.isFinished()) {
                        page.setLabel((char[]) null, -3);
                    } else {
                        page.setLabel(this.nextLabel(), -2);
                    }
                    break;
                }

                page = this.buildList(14, this.nextLabel(), -2, this.backLabel(), 6);
                break;
            case 15:
                // Same rebuild path as page 14, but a finished list offers continue. handleAction
                // case 15 then either steps further or leaves for level selection on page 25.
                if (backId == menuId) {
                    page = this.currentPage;
                    if (this.isFinished()) {
                        page.setLabel(this.continueLabel(), -2);
                    } else {
                        page.setLabel(this.nextLabel(), -2);
                    }
                    break;
                }

                page = this.buildList(15, this.nextLabel(), -2, (char[]) null, -3);
                break;
            case 16:
                page = this.buildSubmenu(menuId, 6);
                break;
            case 17:
            case 18:
                page = this.buildSubmenu(menuId, backId);
                break;
            case 19:
                // The three strings from the abstract getters become the parameters of body text
                // 65632, under title 65633, which is the same text as the submenu's about entry.
                char[][] about = new char[3][];
                about[0] = this.getName().toCharArray();
                about[1] = this.getVersion().toCharArray();
                about[2] = this.getVendor().toCharArray();
                page = this.buildEntry(menuId, 512, 65633, GameUtils.readText(65632),
                        about, backId);
                break;
            case 20:
                this.beginMenu(20, 2, GameUtils.readText(37), this.yesLabel(), -1, this.noLabel(), 6);
                this.addItem(20, 0, GameUtils.readText(65630), (char[][]) null, -1);
                page = this.endMenu();
                break;
            case 22:
                this.beginMenu(22, 1, GameUtils.readText(65631), this.selectLabel(), -2, this.backLabel(), 7);

                for (i = 0; i < GameUtils.languageCount(); i++) {
                    this.addItem(22, i, GameUtils.languageName(i), (char[][]) null, -1);
                }

                page = this.endMenu();
                break;
            case 23:
                this.beginMenu(23, 2, GameUtils.readText(65679), this.yesLabel(), -1, this.noLabel(), 25);
                this.addItem(23, 0, GameUtils.readText(65689), (char[][]) null, -1);
                page = this.endMenu();
                break;
            case 24:
                char[] name = this.text;
                // While another character may be added, a cursor character is appended, '*' or ' '
                // depending on cursorVisible, so successive rebuilds make it blink.
                if (this.canAddChar()) {
                    char[] withCursor = new char[this.text.length + 1];
                    System.arraycopy(this.text, 0, withCursor, 0, this.text.length);
                    withCursor[this.text.length] = this.cursorVisible
                            ? '*' : ' ';
                    name = withCursor;
                }

                // Soft keys appear only when text has been typed: select with target -1 on the
                // left and delete on the right. An empty name shows neither.
                this.beginMenu(24, 4, GameUtils.readText(65681),
                        this.text.length != 0 ? this.selectLabel()
                            : null, this.text.length != 0 ? -1
                            : -3, this.text.length != 0 ?
                                this.deleteLabel() : null, -1);
                this.addItem(24, 0, GameUtils.readText(65627),
                        (char[][]) null, -3);
                this.addItem(24, 1, name, (char[][]) null, -3);
                page = this.endMenu();
                // Highlights row 1, the name row, rather than the prompt in row 0.
                page.selectPage(1);
                break;
            case 25:
                this.beginMenu(25, 1, GameUtils.readText(79),
                        this.selectLabel(), -2, this.backLabel(), 6);
                levels = new char[1][];

                // Adds one entry per cell, from 0 up to and including the cell of maxPageIndex,
                // each labelled with its 1-based number.
                for (i = 0; i <= Battlefield.toCell(this.maxPageIndex);
                        i++) {
                    levels[0] = Integer.toString(i + 1).toCharArray();
                    this.addItem(25, 0, GameUtils.readText(80),
                            levels, -1);
                }

                page = this.endMenu();
                // Opened from the main menu (backId 6), the cursor stays at the top; from anywhere
                // else it is put on the cell of the saved pageIndex.
                if (backId != 6) {
                    page.selectPage(Battlefield.toCell(this.pageIndex));
                }

                if (backId == 51 || backId == 52 || backId == 53) {
                    this.playSound(0, 0);
                }
                break;
            case 26:
                this.beginMenu(26, 1, GameUtils.readText(79),
                        this.selectLabel(), -2, this.backLabel(), 25);
                this.addItem(26, 0, GameUtils.readText(65701), (char[][]) null, -1);
                this.addItem(26, 1, GameUtils.readText(65702), (char[][]) null, -1);
                page = this.endMenu();
                break;
            case 27:
                this.beginMenu(27, 1, GameUtils.readText(82), this.selectLabel(), -2, this.backLabel(), 6);
                levels = new char[2][];

                // Adds one entry per page index that is not a blocking tile. Each entry shows its
                // 1-based cell and 1-based sub-position; index i is reached through page.getPage()
                // in handleAction case 27.
                for (i = 0; i <= this.maxPageIndex; i++) {
                    if (!this.isBlockingTile(i)) {
                        levels[0] = Integer
                                .toString(Battlefield.toCell(i) + 1)
                                .toCharArray();
                        levels[1] = Integer
                                .toString(
                                        Battlefield.toSub(i)
                                        + 1).toCharArray();
                        this.addItem(27, 0, GameUtils.readText(83), levels, -1);
                    }
                }

                page = this.endMenu();
                break;
            case 29:
                // Shown when saving fails; continuing is handled by handleAction case 29.
                this.beginMenu(29, 2, GameUtils.readText(65698), this.continueLabel(), -2, (char[]) null, -3);
                this.addItem(29, 0, GameUtils.readText(65629), (char[][]) null, -1);
                page = this.endMenu();
        }

        return page;
    }

    public final void handleResult(PageNavigator page, int menuId) {
        // Both branches navigate to menuId, so every id ends in the same goTo call.
        if (menuId == 18 || menuId == 17 || menuId == 19 || menuId == 14 || menuId == 15) {
            this.goTo(menuId);
        } else {
            this.goTo(menuId);
        }
    }

    /**
     * Flips between stats pages 9 and 10; any other id is ignored.
     */
    public final void swapStatsPages(int id) {
        if (id == 9) {
            this.goTo(10);
        } else if (id == 10) {
            this.goTo(9);
        }
    }

    /**
     * Ids 16 and 50 build the help list, and only 16 adds the about entry that opens page 19. Id
     * 17 joins texts 53, 54 and 55 with newlines into one body, and 18 is delegated to
     * buildConfirm. Any other id returns null.
     */
    public final PageNavigator buildSubmenu(int menuId, int backId) {
        PageNavigator page = null;
        switch (menuId) {
            case 16:
            case 50:
                this.beginMenu(menuId, 1, GameUtils.readText(36), this.selectLabel(), -2, this.backLabel(), backId);
                this.addItem(menuId, 0, GameUtils.readText(52), (char[][]) null, 17);
                this.addItem(menuId, 1, GameUtils.readText(51), (char[][]) null, 18);
                if (menuId == 16) {
                    this.addItem(menuId, 2, GameUtils.readText(65633), (char[][]) null, 19);
                }

                page = this.endMenu();
                break;
            case 17:
                String body = new StringBuffer()
                        .append("").append(new String(GameUtils.readText(53)))
                        .append("\n").toString();
                body = new StringBuffer().append(body)
                        .append(new String(GameUtils.readText(54)))
                        .append("\n").toString();
                body = new StringBuffer().append(body)
                        .append(new String(GameUtils.readText(55)))
                        .toString();
                page = this.buildEntry(menuId, 512, 52, body.toCharArray(),
                        (char[][]) null, backId);
                break;
            case 18:
                page = this.buildConfirm(menuId, backId);
        }

        return page;
    }

    /**
     * Passes keyLabel() and the literal "~1" as the two parameters of a body made from texts 57,
     * 59 and 58 joined with newlines, in that order.
     */
    public final PageNavigator buildConfirm(int menuId, int backId) {
        char[][] values = new char[2][];
        values[0] = this.keyLabel();
        values[1] = "~1".toCharArray();
        String body = new StringBuffer()
                .append(new String(GameUtils.readText(57))).append("\n")
                .toString();
        body = new StringBuffer().append(body)
                .append(new String(GameUtils.readText(59))).append("\n")
                .toString();
        body = new StringBuffer().append(body)
                .append(new String(GameUtils.readText(58))).toString();
        return this.buildEntry(menuId, 512, 51, body.toCharArray(), values, backId);
    }

    public final PageNavigator buildEntry(int menuId, int flags, int titleKey,
            char[] body, char[][] values, int backId) {
        PageNavigator page;
        // A page rebuilt over itself keeps its existing page object and only loses its left label.
        // Otherwise a new page is built with one item holding the body and its parameters, "next"
        // on the left and back to backId on the right.
        if (backId == menuId) {
            page = this.currentPage;
            page.setLabel((char[]) null, -3);
        } else {
            this.beginMenu(menuId, flags, GameUtils.readText(titleKey),
                    this.nextLabel(), -2,
                    this.backLabel(), backId);
            this.addItem(menuId, 0, body, values, -1);
            page = this.endMenu();
        }

        return page;
    }

    public final PageNavigator buildList(int menuId, char[] left, int leftTarget,
            char[] right, int rightTarget) {
        // Item ids start at 1 and match the ranks in the text. scores must have at least
        // countNames() elements.
        this.beginMenu(menuId, 256, GameUtils.readText(50), left, leftTarget,
                right, rightTarget);
        int i = 0;

        for (int length = this.countNames(); i < length; i++) {
            this.addItem(menuId, i + 1, this.formatEntry(i + 1, this.tableNames[i],
                    this.scores[i]), (char[][]) null, -1);
        }

        return this.endMenu();
    }

    public final void release() {
        // Text group 1 is the one loaded by step 6 of loadMenuStep. Tile map slots 0, 6 and 7 are
        // kept so that the layout and loaded maps survive, while the other slots are released and
        // emptied.
        GameUtils.unloadText(1);
        this.clearMenus();
        TileMap.clearCache();
        this.image = null;
        this.world.cachedData = null;

        for (int i = 0; i < this.tileMaps.length; i++) {
            if (i != 0 && i != 6 && i != 7) {
                GameScreen.release(this.tileMaps[i]);
                this.tileMaps[i] = null;
            }
        }
    }

    public final void handleAction(PageNavigator page, int menuId) {
        // selected is the highlighted row's offset from page.getPageOffset(), which every case
        // below uses to tell the entries apart.
        int selected = page.getPageOffset();
        switch (menuId) {
            case 0:
                if (GameUtils.hasLanguageChoice()) {
                    GameUtils.selectLanguage(selected);
                    this.saveSettings(-1);
                    this.world.pushScreen(13);
                }
                break;
            case 1:
                this.setSoundOn(selected == 0);
                // saveScores runs first and short-circuits, so settings are not saved when saving
                // scores fails; either failure leads to page 29.
                if (this.saveScores(-1) && this.saveSettings(-1)) {
                    if (this.needsNetwork()) {
                        this.goTo(31);
                        // A null or empty registered name both count as missing. In that case page
                        // 30 is forced in and the network is started.
                        if (this.getRegisteredName(false) == null || this.getRegisteredName(false).length == 0) {
                            this.navigateTo(30, true);
                            super.pendingScreen = 30;
                            this.network.start(this.listener);
                        }
                    } else {
                        this.goTo(3);
                    }
                } else {
                    this.goTo(29);
                }
                break;
            default:
                if (this.needsNetwork()) {
                    this.handleNetworkAction(menuId, selected);
                }
                break;
            case 3:
            case 4:
            case 5:
                this.handlePageTimeout(menuId);
                break;
            case 6:
                // Continue resumes the saved position and episode, then enters the level without
                // resetting progress.
                if (selected == 0) {
                    this.campaignMode = 1;
                    this.position = this.pageIndex;
                    this.stage = this.lastEp;
                    this.enterLevel();
                }
                break;
            case 7:
                if (GameUtils.hasLanguageChoice() && selected == 0) {
                    this.goTo(22);
                } else if (selected == 1) {
                    this.setSoundOn(!this.isSoundOn());
                    if (this.isSoundOn()) {
                        // With sound turned on, sound 0 plays if its entry is set and loaded;
                        // otherwise sound 1 plays if its entry is set.
                        if (this.entries[0] != "" && this.isSoundLoaded(0)) {
                            this.playSound(0, 0);
                        } else if (this.entries[1] != "") {
                            this.playSound(1, 1);
                        }
                    } else {
                        this.stopSound(0);
                    }

                    this.saveSettings(-1);
                    // goTo(7) while already on page 7 skips the slide in navigateTo and redisplays
                    // the options with the new value.
                    this.goTo(7);
                } else if (selected == 2) {
                    this.setVibrationOn(!this.isVibrationOn());
                    if (this.isVibrationOn()) {
                        SoundPlayer.vibrate(200);
                    }

                    this.saveSettings(-1);
                    this.goTo(7);
                } else if (selected == 3) {
                    break;
                } else if (selected == 4) {
                    // Cycles 0, 1, 2 and back to 0, in step with the three labels in buildMenu
                    // case 7.
                    this.difficulty = (this.difficulty + 1) % 3;
                    this.saveSettings(-1);
                    this.goTo(7);
                } else if (selected == 5) {
                    this.ready = !this.ready;
                    this.saveSettings(-1);
                    this.goTo(7);
                } else if (selected == 8) {
                    this.tutorialPending = !this.tutorialPending;
                    this.saveSettings(-1);
                    this.goTo(7);
                }
                break;
            case 12:
                this.initRecords();
                this.saveSettings(-1);
                this.saveScores(-1);
                this.goTo(6);
                break;
            case 17:
            case 18:
            case 19:
                break;
            case 14:
                break;
            case 15:
                if (!this.isFinished()) {
                    this.stepUp();
                    this.goTo(menuId);
                } else {
                    this.lastScore = -1;
                    this.goTo(25);
                }
                break;
            case 22:
                if (GameUtils.hasLanguageChoice()) {
                    GameUtils.selectLanguage(selected);
                    this.world.pushScreen(12);
                    this.saveSettings(-1);
                }
                break;
            case 25:
                this.campaignMode = 1;
                // The highlighted cell becomes the position. Without saved progress the level
                // starts at once; a different saved cell asks confirmation 23; the same cell at a
                // different position offers choice page 26; the exact saved position starts
                // directly.
                this.setPosition(page.getPage());
                if (this.pageIndex == -1) {
                    this.finishSelection();
                } else if (Battlefield.toCell(this.position) != Battlefield
                        .toCell(this.pageIndex)) {
                    this.goTo(23);
                } else if (this.position != this.pageIndex) {
                    this.goTo(26);
                } else {
                    this.finishSelection();
                }
                break;
            case 26:
                // Row 0 resumes the saved pageIndex and episode after resetting progress and
                // pushes screen 10 directly, unlike enterLevel, which also clears firing. Row 1
                // asks confirmation 23.
                if (selected == 0) {
                    this.campaignMode = 1;
                    this.position = this.pageIndex;
                    this.stage = this.lastEp;
                    this.resetProgress();
                    this.world.pushScreen(10);
                } else if (selected == 1) {
                    this.goTo(23);
                }
                break;
            case 27:
                if (selected != 1) {
                    this.campaignMode = 0;
                    // The new position comes from findFreeSlot applied to the highlighted index,
                    // and the stage restarts at 0.
                    this.position = this.findFreeSlot(page.getPage());
                    this.stage = 0;
                    if (this.campaignMode == 1 && this.needsNetwork() && !this.nameUnconfirmed) {
                        this.applyName(this.getRegisteredName(false));
                    }

                    this.resetProgress();
                    this.enterLevel();
                }
                break;
            case 28:
                break;
            case 29:
                if (this.needsNetwork()) {
                    if (this.getRegisteredName(false).length != 0) {
                        this.goTo(31);
                    } else {
                        this.enterScreen(31);
                        this.network.start(this.listener);
                    }
                } else {
                    this.goTo(3);
                }
                break;
        }
    }

    public final void handlePageTimeout(int menuId) {
        switch (menuId) {
            case 3:
                this.goTo(5);
                break;
            case 4:
            case 21:
                break;
            case 5:
                // When an upgrade is needed, the main menu is skipped and a level is entered
                // directly. Otherwise sound 0, if set and loaded, is restarted after stopping all
                // sounds.
                if (this.isUpgradeNeeded()) {
                    this.enterLevel();
                } else {
                    if (this.entries[0] != "" && this.isSoundLoaded(0)) {
                        this.stopAllSounds();
                        this.playSound(0, 0);
                    }

                    this.goTo(6);
                }
                break;
            default:
                if (this.needsNetwork()) {
                    this.onNetworkTimeout(menuId);
                }
        }

    }

    public final void handleRepeatTimer(int id) {
        // Timers 3 and 5 only blink, and timer 1 drives the countdown. Starting from 10, the
        // eleventh tick takes remaining to -1, which clamps it to 0 and routes onward as after the
        // sound choice: page 29 on save failure, online name setup or page 31, or page 3 offline.
        if (id != 3 && id != 5) {
            if (id == 1) {
                --this.remaining;
                if (this.remaining < 0) {
                    this.remaining = 0;
                    if (!this.saveSettings(-1)) {
                        this.goTo(29);
                    } else if (this.needsNetwork()) {
                        if (this.getRegisteredName(false).length == 0) {
                            this.enterScreen(31);
                            this.network.start(this.listener);
                        } else {
                            this.goTo(31);
                        }
                    } else {
                        this.goTo(3);
                    }

                    this.remaining = 0;
                }
            }
        } else {
            this.flashOn = !this.flashOn;
        }

    }

    public final void handleCommand(PageNavigator page, int menuId, Object cmd) {
        // cmd is compared by identity with the label objects, so yesLabel(), noLabel(),
        // selectLabel() and deleteLabel() must return the same instances that were given to
        // beginMenu.
        switch (menuId) {
            case 11:
                this.goTo(7);
                break;
            case 13:
                if (cmd == this.yesLabel()) {
                    this.saveSettings(-1);
                    this.saveScores(-1);
                    // Both stores are saved before the catalog URL is launched, then the main menu
                    // is shown again.
                    UrlLauncher.launch(((MIDlet) GameMidlet.getInstance()).getAppProperty("UNITYGAMECATALOGURL"));
                    this.goTo(6);
                }
                break;
            case 20:
                if (cmd == this.yesLabel()) {
                    this.halt();
                }
                break;
            case 23:
                if (cmd == this.yesLabel()) {
                    // Accepting commits the chosen position as the saved pageIndex before
                    // starting.
                    this.pageIndex = this.position;
                    this.finishSelection();
                } else if (cmd == this.noLabel()) {
                    this.goTo(6);
                }
                break;
            case 24:
                if (cmd == this.selectLabel()) {
                    // Select is ignored while the name is empty. Otherwise the typed name is
                    // applied, the pending lastScore is recorded under the record name, and the
                    // high-score page 15 follows.
                    if (this.text.length > 0) {
                        this.applyName(this.text);
                        this.recordScore(this.getRecordName(), this.lastScore);
                        this.goTo(15);
                    }
                } else if (cmd == this.deleteLabel()) {
                    this.deleteChar();
                }
                break;
            case 28:
                break;
            default:
                if (this.needsNetwork()) {
                    this.handleNetworkCommand(page, menuId, cmd);
                }
        }

    }

    /**
     * Starts a level from the chosen position at episode 0. In online campaign mode with a
     * confirmed name, the registered name is applied first.
     */
    private void finishSelection() {
        this.setEp(0);
        if (this.campaignMode == 1 && this.needsNetwork() && !this.nameUnconfirmed) {
            this.applyName(this.getRegisteredName(false));
        }

        this.resetProgress();
        this.enterLevel();
    }

    public final void reenter() {
        // Because the id equals currentMenuId, navigateTo does not slide and only redisplays the
        // current page.
        this.goTo(this.currentMenuId);
    }

    public final void onFocusIn() {
        this.toggleView();
    }

    public final void onFocusOut() {
        this.toggleView();
    }

    /**
     * Only for operatorId 2, switches between pages 33 and 34; focus gained and focus lost both
     * call it.
     */
    private void toggleView() {
        if (this.operatorId == 2) {
            if (this.currentMenuId == 33) {
                this.goTo(34);
            } else if (this.currentMenuId == 34) {
                this.goTo(33);
            }
        }

    }

    public final void navigateTo(int id, boolean force) {
        // A transition starts only when forced, or when the id is new and no transition is
        // running. Otherwise the page is switched at once with no slide.
        if (force || id != this.currentMenuId && !this.isTransitionRunning()) {
            // From any page except 0, a slide-out begins and the actual switch is left to
            // animateScroll. From page 0, a slide-in starts and the switch happens right away.
            if (this.currentMenuId != 0) {
                this.setTransition(1, id);
                return;
            }

            this.setTransition(0, 0);
        }

        super.goTo(id);
    }

    public final void goTo(int id) {
        this.navigateTo(id, false);
    }

    public final void recordScore(char[] name, int score) {
        if (this.needsNetwork()) {
            this.lastScore = score;
        } else {
            // A null or empty name is stored as "DEFAULT", and scores are saved only when the new
            // score placed in the table.
            if (name == null || name.length == 0) {
                name = "DEFAULT".toCharArray();
            }

            this.insertedIndex = this.insertScore(name, score);
            this.lastScore = score;
            if (this.insertedIndex != -1) {
                this.saveScores(-1);
            }
        }
    }

    // Inserts the score into the descending table; returns its 1-based rank, or -1 if it does not fit.
    public final int insertScore(char[] name, int score) {
        int i = 0;

        int result;
        // With scores {50, 30, 10} and score 40, the loop stops at i = 1. Both arrays shift one
        // place down from there, dropping the last entry, giving {50, 40, 30}, and the method
        // returns 2. Only a strictly higher score displaces an entry, so ties go below existing
        // ones.
        for (result = -1; i < this.scores.length; ++i) {
            if (score > this.scores[i]) {
                System.arraycopy(this.tableNames, i, this.tableNames, i + 1,
                        this.tableNames.length - i - 1);
                System.arraycopy(this.scores, i, this.scores, i + 1,
                        this.scores.length - i - 1);
                this.tableNames[i] = name;
                this.scores[i] = score;
                result = i + 1;
                break;
            }
        }

        return result;
    }

    public final int countNames() {
        int i;
        // Counts the names up to the first null, at most 9. tableNames needs at least 9 slots
        // unless a null ends the scan earlier.
        for (i = 0; i < 9; ++i) {
            if (this.tableNames[i] == null) {
                break;
            }
        }

        return i;
    }

    public final int[] getScores() {
        return this.scores;
    }

    /**
     * Replaces the table reference and resets insertedIndex and lastScore to 0.
     */
    public final void setScores(int[] scores) {
        this.scores = scores;
        this.insertedIndex = this.lastScore = 0;
    }

    public final int getLastScore() {
        return this.lastScore;
    }

    public final void setLastScore(int lastScore) {
        this.lastScore = lastScore;
    }

    /**
     * Joins the rank, text 65683, a space, the name cut to 3 characters, a space, text 65682, a
     * space and the score. A five-letter name keeps its first three letters followed by text 56.
     */
    public final char[] formatEntry(int rank, char[] name, int score) {
        StringBuffer buffer;
        (buffer = new StringBuffer()).append(rank);
        buffer.append(GameUtils.readText(65683));
        buffer.append(" ");
        buffer.append(this.truncateName(name, 3));
        buffer.append(" ");
        buffer.append(GameUtils.readText(65682));
        buffer.append(" ");
        buffer.append(score);
        return buffer.toString().toCharArray();
    }

    /**
     * Names longer than maxLength are cut and marked with text 56, shorter ones are kept whole,
     * and an empty name yields an empty array.
     */
    private char[] truncateName(char[] name, int maxLength) {
        StringBuffer buffer = new StringBuffer();
        if (name.length > maxLength) {
            buffer.append(name, 0, maxLength);
            buffer.append(GameUtils.readText(56));
        } else if (name.length != 0) {
            buffer.append(name, 0, name.length);
        }

        return buffer.toString().toCharArray();
    }

    public final void enterLevel() {
        // Clears firing before pushing screen 10.
        this.firing = false;
        this.world.pushScreen(10);
    }
}
