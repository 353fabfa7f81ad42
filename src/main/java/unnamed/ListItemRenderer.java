/*
 * Lays out and paints one menu page for the item a PageNavigator describes, then draws a scrollbar
 * beside the content. measureText must run first, because scrollbarWidth feeds nearly every width
 * below. layoutPage then sets contentHeight, which the painters read as the band for the page
 * body, and it pops or pushes the inherited scroll state when the page count changes. paintPage
 * clears the clip, draws the background and captions, and then switches on the item's mode to draw
 * text rows, scrolling text, image cards, an icon, a framed list or rating columns.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Paints the pages of a menu screen: titles, text rows, lists, image cards,
 * rating columns and the scrollbar beside them.
 */
public abstract class ListItemRenderer extends MenuScreen {

    /** Height left for the page content below the title. */
    public int contentHeight;
    /** Width of the scrollbar column, taken from the up-arrow text. */
    private int scrollbarWidth;

    // ---- text measuring ------------------------------------------------

    /** Sizes the scrollbar column from the width of the up-arrow text. */
    public final void measureText() {
        // Only the up arrow is measured, so the column is as wide as that text in the large font;
        // the down arrow is assumed to fit the same width.
        scrollbarWidth = largeFont().charsWidth(upArrowText(), 0, upArrowText().length);
    }

    /** Works out the content height for the item and sets up scrolling when the page changes. */
    public final void layoutPage(PageNavigator item, PageNavigator previous) {
        int flags = item.getRawMode();
        // Padding of one gap above and one below the content.
        int strip = gap + gap;

        int titleRows = 0;
        char[][] titleLines;
        if ((titleLines = item.getLines()) != null) {
            // Each title line takes a large-font height plus lineGap. For example, two lines at
            // height 16 with lineGap 2 give 36.
            titleRows = (largeFont().getHeight() + lineGap) * titleLines.length;
        }

        int choiceRows = 0;
        // Bit 17 of the raw mode adds one small-font row per entry in choices under the content.
        if (Flags.isSet(1 << 17, flags)) {
            choiceRows = choices.length * (smallFont().getHeight() + lineGap);
        }

        int countRows = largeFont().getHeight() + lineGap;

        // With screenHeight 320, titleRows 36, countRows 18, no choices and gap 4, contentHeight
        // is 320 - 36 - 18 - 0 - 8 = 258.
        contentHeight = screenHeight - titleRows - countRows - choiceRows - strip;

        // Scroll state is only touched when the page count changes. The type list in the pop test
        // matches the one in the push test, so a state pushed for one scrolling item is popped
        // when the next change arrives.
        if (item.getCount() != previous.getCount()) {
            // Types other than these scroll their content.
            int type;
            if ((type = previous.getMode()) != 0 && type != 1 && type != 4 && type != 8
                    && type != 16 && type != 1024 && type != 4096) {
                pop();
            }
            int nextType;
            if ((nextType = item.getMode()) != 0 && nextType != 1 && nextType != 4 && nextType != 8
                    && nextType != 16 && nextType != 1024 && nextType != 4096) {
                // Pushes the visible height, the item's total line count and the per-line step in
                // small-font rows.
                push(contentHeight + lineGap, item.getTotalLines(), smallFont().getHeight() + lineGap, 0, false);
            }
        }
    }

    public final void paintPage(Graphics g, PageNavigator item) {
        // Resets the clip to the whole screen so that a clip left by earlier drawing cannot cut
        // the page.
        g.setClip(0, 0, screenWidth, screenHeight);

        int type = item.getMode();
        int flags = item.getRawMode();

        // Bit 19 of the raw mode skips the gradient background and keeps whatever is already on
        // screen.
        if (!Flags.isSet(1 << 19, flags)) {
            paintBackground(g);
        }
        int y = 0 + gap;
        // The captions are drawn for every mode, before the mode-specific drawing.
        drawPair(g, leftCaption, rightCaption);

        switch (type) {
            case 1:
            case 4:
            case 8:
            case 16:
            case 256: {
                int bottom = y + drawCenteredText(g, y, item.getLines(), flags, false, false);
                int textY = bottom + gap;
                int textH = contentHeight;
                // Mode 16 draws the count label in the upper quarter of the band, then halves the
                // band and moves it down so the text rows fill the lower half.
                if (type == 16) {
                    char[][] content = getCountLabel();
                    // The label block is raised by a font height for each extra line. With textH
                    // 200, two lines and height 16, rowY is textY + 50 - 16 = textY + 34.
                    int rowY = textY + (textH / 4 - (content.length - 1) * largeFont().getHeight());
                    for (int i = 0; i < content.length; i++) {
                        largeFont().drawChars(g, content[i], screenWidth / 2, rowY, 3);
                        rowY += largeFont().getHeight() + lineGap;
                    }
                    textY += textH / 2;
                    textH /= 2;
                }
                // An item with no pages draws only its title and label.
                if (item.getPages() != null) {
                    paintTextRows(g, item, textY, textH);
                }
                if (Flags.isSet(1 << 17, flags)) {
                    g.setColor(0);
                    // The choices go one lineGap below a contentHeight-tall band that starts at
                    // textY.
                    textY += contentHeight + lineGap;
                    drawLines(g, choices, 0, choices.length, smallFont(),
                            screenWidth / 2, textY, lineGap, 17 | 256);
                }
                return;
            }
            case 2:
            case 512: {
                // Scrolling text with arrows and a scrollbar on the right.
                g.setColor(0);
                y += drawCenteredText(g, y, item.getLines(), flags, false, false);
                y += lineGap;

                // The arrows show whenever the inherited scroll state is not at its start or not
                // finished.
                boolean back = !isAtStart();
                boolean forward = !isFinished();
                // count is the number of visible lines: the page's line count, capped at the
                // scroll delta.
                int count = Math.min(item.getPages()[0].length, getDelta());

                int textW = screenWidth - (margin * 2);
                if (back || forward) {
                    // Text width shrinks by the scrollbar column plus speed only when an arrow is
                    // needed, so unscrolled text keeps the full width.
                    textW -= scrollbarWidth + speed;
                }
                int textH = contentHeight;
                int cy = y + (textH / 2);
                int start = getValue();

                // Anchor 3 makes drawLines centre the block vertically on cy, the middle of the
                // band, and horizontally in the text column.
                drawLines(g, item.getPages()[0], start, start + count,
                        smallFont(), margin + (textW / 2), cy, lineGap, 3);

                // Bit 18 passes a total of 0, so paintScrollBar draws the arrows but no track.
                int total = Flags.isSet(1 << 18, flags) ? 0 : getMax();
                paintScrollBar(g, margin + textW + speed, y, scrollbarWidth, textH,
                        back, forward, start, count, total);
                return;
            }
            case 32:
            case 64: {
                // The words area starts two scaled margins plus the page's line height above the
                // bottom of the screen.
                int wordY = screenHeight
                        - (2 * scaleXOr(384, 384))
                        - (smallFont().getHeight() * item.getPages()[0].length);

                int bg;
                Image face;
                // Mode 64 shows image and mode 32 shows secondaryImage, each centred on the same
                // fill colour.
                if (type == 64) {
                    bg = 16777215;
                    face = image;
                } else {
                    bg = 16777215;
                    face = secondaryImage;
                }
                g.setColor(bg);
                g.fillRect(0, 0, screenWidth, screenHeight);

                g.drawImage(face, screenWidth / 2, screenHeight / 2, 3);

                // Only mode 64 fills a band from wordY to the bottom of the screen behind the
                // words.
                if (type == 64) {
                    g.setColor(0);
                    g.fillRect(0, wordY, screenWidth, screenHeight - wordY);
                }

                // Words are drawn only while flashOn is set. drawLines clamps end, so start +
                // getDelta may run past the last line.
                if (flashOn) {
                    int cy = wordY + scaleXOr(384, 384);
                    g.setColor(0);
                    int start = getValue();
                    int end = start + getDelta();
                    drawLines(g, item.getPages()[0], start, end,
                            smallFont(), screenWidth / 2, cy, lineGap, 17);
                }
                return;
            }
            case 128: {
                // The icon is centred horizontally and placed at half of screenHeight plus gap,
                // just below the middle.
                int iconY = (screenHeight + gap) / 2;
                g.drawImage(getIcon(), screenWidth / 2, iconY, 3);
                getIcon().getHeight();

                // The words sit one scaled margin plus their own height above the bottom edge,
                // anchored top-centre.
                if (flashOn) {
                    g.setColor(0);
                    int wordY = screenHeight
                            - scaleXOr(384, 384)
                            - smallFont().getHeight() * item.getPages()[0].length;
                    int start = getValue();
                    int end = start + getDelta();
                    drawLines(g, item.getPages()[0], start, end,
                            smallFont(), screenWidth / 2, wordY, lineGap, 17);
                    return;
                }
                break;
            }
            // Modes 1024 and 2048 show only the background and captions.
            case 1024:
                return;
            case 2048:
                return;
            case 4096: {
                // The title is drawn with both side arrows, and the list starts one gap below it,
                // inside a contentHeight band.
                int contentTop = y + drawCenteredText(g, y, item.getLines(), flags, true, true);
                paintListItems(g, item, contentTop + gap, contentHeight);
                return;
            }
            case 8192: {
                int contentY = y + drawCenteredText(g, y, item.getLines(), flags, true, true);
                contentY += gap;
                if (item.getPages() != null) {
                    // Columns are skipped when the item has no pages.
                    paintColumns(g, item, contentY, contentHeight);
                }
                break;
            }
            default:
                break;
        }
    }

    /** Clears the page to black and lays the red gradient over it. */
    public final void paintBackground(Graphics g) {
        g.setColor(0);
        // The gradient then paints over the whole screen in bands.
        g.fillRect(0, 0, screenWidth, screenHeight);
        paintGradient(g, 0, 0, screenWidth, screenHeight);
    }

    /** Fills bands fading from dark red at the top and bottom edges to black at the middle. */
    public static void paintGradient(Graphics g, int x, int y, int w, int h) {
        // step is at least 1, so the loop always advances. For h = 320, step is 3 and the loop
        // runs i from 0 to 159 in steps of 3, which makes about 54 bands in each half.
        int step = Math.max(1, h / 100);
        for (int i = y; i < y + h / 2; i += step) {
            // The colour comes from i's place between y and y + h/2, so bands near the edges and
            // bands near the middle get the two ends of the range.
            g.setColor(RandomUtil.interpolateColor(((127 << 16) | (0 << 8) | 0), 0,
                    y, i, y + h / 2));
            g.fillRect(x, i, w, step);
            // Mirrors each band from the bottom, measured from h, so both halves fade the same
            // way.
            g.fillRect(x, h - i - step, w, step);
        }
    }

    /**
     * Draws a strip of seven tile columns from tileMaps[0] to the left of scrollX, each repeated
     * down the screen every viewHeight. In state 0 the tile index counts down from 6 to 0;
     * otherwise it counts up from 0 to 6.
     */
    public final void paintTransition(Graphics g) {
        for (int i = 0; i < 7; i++) {
            for (int y = 0; y < screenHeight; y += viewHeight) {
                // Column i sits at scrollX - (i + 1) * viewWidth, so column 0 touches scrollX.
                int face = (state == 0) ? 6 - i : 0 + i;
                tileMaps[0].paintTile(g, face, -1,
                        scrollX - (i + 1) * viewWidth, y, 0);
            }
        }

        // Black out the part of the screen the strip has not covered.
        if (state == 0) {
            g.setColor(0);
            // In state 0 everything right of scrollX is blacked out.
            g.fillRect(scrollX, 0, screenWidth, screenHeight);
        } else {
            // Otherwise everything left of the strip's far edge is blacked out. That edge is seven
            // columns to the left of scrollX.
            int end = scrollX - (7 * viewWidth);
            g.setColor(0);
            g.fillRect(0, 0, end, screenHeight);
        }
    }

    /**
     * Draws the item's text rows centred in the given band, showing as many
     * rows as fit around the selected one, with a scrollbar on the right.
     */
    public final void paintTextRows(Graphics g, PageNavigator item, int y, int h) {
        int lineH = largeFont().getHeight();
        int rowCount = item.getPages().length;
        int showing = rowCount;
        int type = item.getMode();
        char[][][] content = item.getPages();
        boolean atEnd = false;
        int used;
        int first;

        // Mode 256 builds its window from the selected row downwards. It may also change the
        // item's selection while doing so.
        if (type == 256) {
            // Start at the selected row; when everything after it fits,
            // pull the selection back while an earlier row still has room.
            restart:
            while (true) {
                used = 0;
                int row = first = item.getPage();
                while (true) {
                    // When row has passed the last row, the whole tail from first fits in h.
                    if (row <= content.length) {
                        if (row == content.length) {
                            // If the row before first would still fit, the selection moves back
                            // one and the measuring starts over. This repeats until no earlier row
                            // fits, so the tail fills the band.
                            if (first > 0 && used + (lineH * content[first - 1].length + lineGap) < h) {
                                item.selectPage(item.getPage() - 1);
                                continue restart;
                            }
                            atEnd = true;
                        } else {
                            int prev = used;
                            if (row > 0) {
                                // lineGap is added before every row except row 0, including the
                                // first row of the window.
                                used += lineGap;
                            }
                            // A row that fits advances the scan. One that overflows is undone, so
                            // used covers only the rows shown.
                            if ((used += lineH * content[row].length) < h) {
                                row++;
                                continue;
                            }
                            used = prev;
                        }
                    }
                    showing = row - first;
                    break restart;
                }
            }
        } else {
            // Other modes scan from row 0. Once a row's midpoint passes half of h, the window
            // slides down one row at a time until the selected row has been passed.
            boolean passedSelected = false;
            first = 0;
            used = 0;
            for (int row = 0; row < content.length; row++) {
                int prev = used;
                if (row > 0) {
                    used += lineGap;
                }
                used += lineH * content[row].length;
                int free = h - used;

                // (prev + used) / 2 is the midpoint of this row in the stacked height.
                if ((prev + used) / 2 > h / 2) {
                    // Measure how much of the rest still fits below this row.
                    int after = 0;
                    // Adds up the heights of the following rows while they still fit in free, to
                    // check whether the rest of the list fits below this row.
                    for (int next = row + 1; next < content.length
                            && (after += lineH * content[next].length + lineGap) <= free; next++) {
                        // measuring only
                    }
                    if (!passedSelected && after > free) {
                        // Dropping the top row frees its height and gap for the rows below it.
                        used -= lineH * content[first].length + lineGap;
                        first++;
                    }
                }
                // Overflow stops the scan only after the selected row, so the selected row is
                // always kept in view.
                if (free < 0 && passedSelected) {
                    used = prev;
                    showing = row - first;
                    break;
                }
                if (row == item.getPage()) {
                    passedSelected = true;
                }
                showing = row + 1 - first;
            }
        }

        boolean clipped = showing != rowCount;
        // Centres the visible rows in the band. For h 200 and used 120, the first row starts 40
        // below y.
        int rowY = y + (h - used) / 2;
        int cx = screenWidth - (margin * 2);
        // cx is the middle of the area between the two margins.
        cx = margin + (cx / 2);

        for (int i = first; i < first + showing; i++) {
            if (i < content.length) {
                // Only modes 1, 4, 8 and 16 highlight the selected row. Mode 256 highlights the
                // row before insertedIndex instead.
                boolean highlight = item.getPage() == i
                        && (type == 1 || type == 16 || type == 4 || type == 8);
                if (type == 256) {
                    highlight = (i == insertedIndex - 1);
                }

                int rowW = 0;
                for (int line = 0; line < content[i].length; line++) {
                    rowW = Math.max(rowW, largeFont().charsWidth(content[i][line]));
                }
                if (highlight) {
                    // Highlight bar behind the row.
                    int barH = lineH;
                    // The bar is 30 pixels wider than the widest line, 15 on each side, with one
                    // bar per line of the row.
                    int barW = rowW + 30;
                    int barY = rowY;
                    g.setColor(((128 << 16) | (0 << 8) | 0));
                    for (int line = 0; line < content[i].length; line++) {
                        g.fillRect(cx - (barW / 2), barY, barW, barH);
                        barY += lineH;
                    }
                }

                g.setColor(0);
                int lineY = rowY;
                for (int line = 0; line < content[i].length; line++) {
                    // Anchor 16 | 1 is top and horizontal centre, so each line is centred on cx.
                    largeFont().drawChars(g, content[i][line], cx, lineY, 16 | 1);
                    lineY += lineH;
                }
                // The next row starts one lineGap below the last line of this one.
                rowY = lineY + lineGap;
            }
        }

        boolean hasPrev = false;
        boolean hasNext = false;
        if (type != 256) {
            // Clipped rows in other modes show both arrows, whatever the position.
            if (clipped) {
                hasPrev = true;
                hasNext = true;
            }
        } else if (clipped) {
            // Mode 256 shows the up arrow only when rows lie above the selection, and the down
            // arrow only when the tail did not reach the end.
            if (item.getPage() > 0) {
                hasPrev = true;
            }
            if (!atEnd) {
                hasNext = true;
            }
        }

        if (Flags.isSet(1 << 18, item.getRawMode())) {
            // Bit 18 passes a total of 0 so that no track is drawn.
            rowCount = 0;
        }
        paintScrollBar(g, screenWidth - scrollbarWidth, y, scrollbarWidth, h, hasPrev, hasNext, first, showing, rowCount);
        g.setColor(0);
    }

    /**
     * Draws the item's entries as a framed list with check boxes and counts,
     * and the selected entry's description below it.
     */
    public final void paintListItems(Graphics g, PageNavigator item, int y, int h) {
        int[] bounds;
        // aimPoint is reused as the bounds array, and its element 3 acts as a minimum row height
        // below.
        Rect.clearRect(bounds = aimPoint);
        int top = y + gap;
        int left = margin;
        char[][][] names;
        int count = (names = item.getPages()).length;
        int lineH = smallFont().getHeight();
        int nameH;
        // A name takes two small lines when there are fewer pages than total lines, otherwise one.
        // With lineH 12 and bounds[3] 10, rowH is 24 + gap.
        int rowH = ((nameH = count < item.getTotalLines() ? 2 * lineH : lineH) > bounds[3] ? nameH : bounds[3]) + gap;
        int selected = item.getPage();
        int w = screenWidth - 2 * margin - scrollbarWidth;
        // Reads the description text for the selected entry and wraps it to the list width.
        char[][] lines = GameUtils.buildPage(smallFont(), GameUtils.readText(72 + selected), w, (char[][]) null);

        // The description sits in the footer, below the list.
        int footerH = footerLines * lineH;
        int textH = lines.length * lineH;
        int listH = h - footerH - lineGap - 2 * gap;
        // Centres the description in the footer, but never higher than one pixel below the list
        // band.
        int footerY = Math.max(y + h - footerH + (footerH - textH) / 2, top + listH + 1);
        GameScreen.drawLines(g, smallFont(), lines, 0, (screenWidth - scrollbarWidth) / 2, footerY, 17);

        // How many rows will fit?
        int needed = count * rowH + 4;
        int rows = count;
        if (needed >= listH) {
            // With listH 150, rowH 26 and 8 entries, needed is 212, so rows becomes 146 / 26 = 5.
            // rows never exceeds count.
            rows = (listH - 4) / rowH;
        }
        // Spreads the leftover height evenly over the rows. This divides by rows, so the band must
        // hold at least one row.
        int step = (listH - 4) / rows;
        int rowY = top + (listH - rows * step - 4) / 2;
        int frameH = rows * step + 4;
        for (int i = 0; i < rows; i++) {
            g.setColor(11976694);
            g.drawLine(left + 2, rowY + 2 + i * step, left + w - 4, rowY + 2 + i * step);
        }
        paintRoundFrame(g, left, rowY, w, frameH);
        int innerX = left + 2;
        rowY += 2;
        int textX = left + margin;
        w -= 4;

        int first = 0;
        // The window keeps the selection in its middle and is clamped so it never runs past the
        // last entry. Because rows is at most count, first stays at zero or above.
        if (selected >= rows / 2) {
            first = selected - rows / 2;
        }
        if (first + rows > names.length) {
            first = names.length - rows;
        }

        for (int i = first; i < first + rows; i++) {
            int n = i % names.length;
            g.setColor(11976694);
            int nameY = rowY + step / 2 - names[n].length * lineH / 2;
            // A filled bar marks the selection only when the dark and small fonts are the same
            // object; otherwise the dark font marks it.
            if (darkFont() == smallFont() && selected == n) {
                g.setColor(2065488);
                g.fillRect(innerX, rowY + 1, w, step - 1);
            }
            GameScreen.drawLines(g, selected == n ? darkFont() : smallFont(), names[n], 0, textX, nameY, 20);
            // The box is filled unless the entry's offset is 1, and the number shown comes from
            // levelThresholds.
            drawCheckbox(g, rowY, step, item.getOffset(n) != 1, selected == n, levelThresholds[n]);
            rowY += step;
        }
        paintScrollBar(g, screenWidth - scrollbarWidth, y, scrollbarWidth, h, true, true, first, rows, count);
    }

    /** Draws up to three framed rows, each with a name, a count and a star rating. */
    public final void paintColumns(Graphics g, PageNavigator item, int y, int h) {
        int lineH = largeFont().getHeight();
        // A row's minimum height is two large lines, a lineGap and a one-pixel divider.
        int rowMin = lineH + lineGap + lineH + 1;
        int pixels = h - 2 * gap;
        int w = screenWidth - (2 * margin);

        int fullH = rowMin * 3 + 4;
        int rows = 3;
        if (fullH >= pixels) {
            // If three rows plus the frame do not fit, as many rows of rowMin height as fit are
            // shown instead.
            rows = (pixels - 4) / rowMin;
        }
        int rowH;
        // The spare height, minus the frame and one pixel per divider, is split between the rows,
        // capped at rowMin + 2 * gap. With pixels 200, rowMin 35 and gap 4, (200 - 4 - 3) / 3 = 64
        // is capped to 43.
        if ((rowH = (pixels - 4 - rows * 1) / rows) > rowMin + 2 * gap) {
            rowH = rowMin + 2 * gap;
        }

        int frameW = w;
        int frameH = rows * (rowH + 1) + 4;
        // Centres the frame in the band after the top gap.
        int rowY = y + gap + (pixels - frameH) / 2;
        int x = margin;

        paintRoundFrame(g, x, rowY, frameW, frameH);
        rowY += 2;
        x += 2;
        pixels -= 4;
        w -= 4;

        char[][][] names = item.getPages();
        // With all three rows shown the window starts at 0. Otherwise it starts at the selected
        // page and wraps around through the modulo.
        int first = rows != 3 ? item.getPage() : 0;
        for (int i = first; i < first + rows; i++) {
            int n = i % names.length;

            g.setColor(11976694);
            // No need to draw the last divider line.
            if (i != first + rows - 1 || rows != 3) {
                g.drawLine(x, rowY + (rowH + 1),
                        x + w, rowY + (rowH + 1));
            }
            int nameX = x + speed;
            // Anchor 10 is right and vertical centre, so the best score sits the same inset from
            // the right edge as the names sit from the left.
            defaultFont().drawString(g, "" + getBestScore(n), screenWidth - nameX, rowY + rowH / 2, 10);

            int nameY = rowY + rowH / 2;
            for (int j = 0; j < names[n].length; j++) {
                if (j > 0) {
                    nameY += lineH;
                }
                // Anchor 36 is left and bottom, so the first name line ends at the row's middle
                // and any further lines go below it.
                largeFont().drawChars(g, names[n][j], nameX, nameY, 36);
            }
            int ratingY = nameY + lineGap;
            // The stars hang one lineGap below the last name line, with anchor 20, top-left.
            paintRating(g, grades[n], nameX, ratingY, 20);
            rowY += rowH + 1;
        }

        // The scrollbar appears only when the three rows did not fit.
        if (fullH > pixels + 4) {
            paintScrollBar(g, screenWidth - scrollbarWidth, y, scrollbarWidth, h, true, true, first, rows, 3);
        }
    }

    /** Draws five star slots, filling as many as the rating. */
    public final void paintRating(Graphics g, int rating, int x, int y, int anchor) {
        // Each slot is as wide as a large-font "W", so five slots span 5 * size.
        int size = largeFont().charsWidth("W".toCharArray());
        int left = alignX(x, 5 * size, anchor);
        int top = alignY(y, size, anchor);

        for (int i = 0; i < 5; i++) {
            // Slot i gets "*" when i < rating. A rating of 3 fills slots 0 to 2, a rating of 0 or
            // less fills none, and values above 5 still fill only five.
            darkFont().drawString(g,
                    i <= rating - 1 ? "*" : "",
                    left + i * size, top,
                    20);
        }
    }

    /** Moves x to the left edge for a box of the given width and anchor. */
    public static int alignX(int x, int w, int anchor) {
        // Bit 1 is horizontal centre and bit 8 is right, as in the MIDP Graphics anchors, and
        // centre wins when both are set. With x 100, w 50 and anchor 1, the result is 75.
        if ((anchor & 1) != 0) {
            return x - w / 2;
        }
        if ((anchor & 8) != 0) {
            return x - w;
        }
        return x;
    }

    /** Moves y to the top edge for a box of the given height and anchor. */
    public static int alignY(int y, int h, int anchor) {
        // Bit 2 is vertical centre and 0x20 is bottom. Centre is checked first.
        if ((anchor & 2) != 0) {
            return y - h / 2;
        }
        if ((anchor & 0x20) != 0) {
            return y - h;
        }
        return y;
    }

    /** Fills a box clipped to its own bounds. */
    public final void fillBox(Graphics g, int x0, int y0, int w, int h) {
        // clipRect only narrows the current clip, so the old clip is saved and restored around the
        // fill.
        pushClip(g);
        g.clipRect(x0, y0, w, h);
        g.setColor(8402944);
        g.fillRect(x0, y0, w, h);
        popClip(g);
    }

    /** Draws a filled box with a double round-rect border; returns the border width. */
    public final int paintRoundFrame(Graphics g, int x, int y, int w, int h) {
        // The fill starts two pixels inside the frame, matching the border width this method
        // returns.
        fillBox(g, x + 2, y + 2, w - 2, h - 2);
        final int size = world.scaleY(10);
        g.setColor(9675250);
        // The loop runs once, drawing the outer round rect at offset 0.
        for (int i = 0; i < 1; i++) {
            g.drawRoundRect(x + i, y + i, w - i, h - i,
                    size, size);
        }
        // A second round rect one pixel inside makes the border two pixels wide.
        g.setColor(11976694);
        g.drawRoundRect(x + 1, y + 1, w - 2, h - 2,
                size, size);

        return 2;
    }

    /**
     * Draws the up arrow at the top-left of the column and the down arrow at its bottom-left, then
     * a proportional track between them.
     */
    public final void paintScrollBar(Graphics g, int barX, int barY, int barWidth, int barHeight,
                                     boolean hasUp, boolean hasDown, int currentLine, int screenLines, int totalLines) {
        if (hasUp) {
            smallFont().drawChars(g, upArrowText(),
                    barX, barY, 16 | 4);
        }
        if (hasDown) {
            smallFont().drawChars(g, downArrowText(),
                    barX, barY + barHeight, 32 | 4);
        }

        // The track needs a nonzero total to divide by. A total of 0 leaves only the arrows, which
        // callers use to hide the track.
        if ((hasUp || hasDown) && totalLines != 0) {
            // The track runs between the two arrows.
            int arrowH = smallFont().getHeight();
            barY += arrowH;
            barHeight -= arrowH * 2;
            g.setColor(0);
            g.fillRect(barX, barY, barWidth, barHeight);
            g.setColor(0xFFFFFF);
            // The thumb spans currentLine to currentLine + screenLines out of totalLines. With
            // barY 20, barHeight 100, current 2, screen 5 and total 10, it runs from 40 to 90, 50
            // pixels tall.
            int thumbTop = barY + barHeight * currentLine / totalLines;
            g.fillRect(barX, thumbTop,
                    barWidth, barY + barHeight
                            * (currentLine + screenLines) / totalLines
                            - thumbTop);
        }
    }

    // ---- text measuring and wrapping -------------------------------------

    /** Wraps text to the width available for the given style. */
    public final char[][] wrapText(char[] text, char[][] params,
                                   int flags, int menuId, int index, boolean title) {
        // Bit 16 gives full-width body text even when an index is given.
        boolean fullWidth = Flags.isSet(1 << 16, flags);
        int width;
        Font font;

        if (title) {
            // Titles lose four margins, room for the arrows drawCenteredText can add beside them.
            width = screenWidth - 4 * margin;
            font = largeFont();
        } else if (menuId == 10) {
            font = smallFont();
            // For menu 10 the width is whatever drawCheckbox leaves to the left of a row's box,
            // star and a two-digit number, measured with no graphics.
            width = drawCheckbox(null, 0, font.getHeight(),
                    true, true, 99);
        } else {
            if (!fullWidth && index != -1) {
                // Body text with an index leaves room for the scrollbar column and speed.
                width = screenWidth - 2 * margin
                        - speed - scrollbarWidth;
            } else {
                width = screenWidth - 2 * margin;
            }
            // Menus 17, 18 and 19 use the small font; other body text uses the large one.
            if (menuId == 17 || menuId == 18 || menuId == 19) {
                font = smallFont();
            } else {
                font = largeFont();
            }
        }
        return GameUtils.buildPage(font, text, width, params);
    }

    /** Draws lines [begin, end) as one block anchored at y; returns the block height. */
    public static int drawLines(Graphics g, char[][] lines,
                                int begin, int end, Font f, int x, int y, int spacing, int anchor) {
        // end is clamped to the array, so callers may pass start + delta without checking.
        if (end > lines.length) {
            end = lines.length;
        }
        // Splits the anchor into its horizontal bits and its vertical bits. Each line is then
        // drawn top-anchored with the horizontal part.
        int align = anchor & (8 | 4 | 1);
        int vertical = anchor & (32 | 16 | 2);

        int step = f.getHeight() + spacing;
        // The block height leaves out the trailing spacing. Three lines of height 12 with spacing
        // 2 give 3 * 14 - 2 = 40. With no lines the result is -spacing.
        int h = (end - begin) * step - spacing;
        // A bottom anchor lifts the block by its full height and a vertical centre anchor by half
        // of it. Any other anchor leaves y as the top.
        if (vertical == 32) {
            y -= h;
        } else if (vertical == 2) {
            y -= h / 2;
        }

        for (int i = begin; i < end; i++) {
            f.drawChars(g, lines[i], x, y, align | 16);
            y += step;
        }
        return h;
    }

    /** Draws centred title rows, optionally with left and right arrows; returns their height. */
    public final int drawCenteredText(Graphics g, int y, char[][] lines,
                                      int flags, boolean left, boolean right) {
        // A missing title takes no height, so callers add nothing.
        if (lines == null) {
            return 0;
        }

        int h;
        // Bit 15 draws plain top-centred lines, and the height it returns leaves out the gaps
        // between them.
        if (Flags.isSet(1 << 15, flags)) {
            for (int i = 0; i < lines.length; i++) {
                if (i > 0) {
                    y += largeFont().getHeight() + lineGap;
                }
                largeFont().drawChars(g, lines[i], screenWidth / 2,
                        y, 17);
            }
            h = lines.length * largeFont().getHeight();
        } else {
            // Unless bit 14 is set, 384 is ORed into the anchor of each line.
            int extra = Flags.isSet(1 << 14, flags) ? 0 : 384;
            for (int i = 0; i < lines.length; i++) {
                if (i > 0) {
                    y += largeFont().getHeight() + lineGap;
                }
                largeFont().drawChars(g, lines[i], screenWidth / 2,
                        y, 17 | extra);
            }
            // This height counts the gaps between lines.
            h = lines.length * largeFont().getHeight()
                    + (lines.length - 1) * lineGap;
        }

        if (left || right) {
            // The arrows are spaced from the width of the first line but drawn at y, which by now
            // is the top of the last line.
            int titleW = largeFont().charsWidth(lines[0]);
            int arrowW = largeFont().charsWidth("W".toCharArray());
            int leftX = (screenWidth - titleW) / 2 - arrowW - speed;
            int rightX = (screenWidth + titleW) / 2 + arrowW + speed;
            if (left) {
                largeFont().drawString(g, "\u2190",
                        leftX, y, 17);
            }
            if (right) {
                largeFont().drawString(g, "\u2192",
                        rightX, y, 17);
            }
        }
        return h;
    }

    /**
     * Draws a row's check box, star and number from the right edge inwards;
     * with no graphics it only measures. Returns the width left on the left.
     */
    public final int drawCheckbox(Graphics g, int y, int h,
                                  boolean filled, boolean active, int number) {
        // Works leftwards from the right edge, starting inside two margins and the scrollbar
        // column.
        int inset = margin + margin;
        int x = screenWidth - inset - scrollbarWidth;
        int top = y;

        int box = smallFont().getHeight();
        // The box is a square one small-font height across, centred vertically in the row.
        x -= box;
        int boxY = y + (h - box) / 2;
        // With no graphics the box is skipped and only the positions are worked out.
        if (g != null) {
            g.setColor(0);
            g.fillRect(x, boxY, box, box);
            g.setColor(0xFFFFFF);
            g.drawRect(x, boxY, box, box);
            if (filled) {
                g.setColor(0xFF << 8);
                // The fill sits two pixels inside the outline.
                g.fillRect(x + 2, boxY + 2, box - 3, box - 3);
            }
        }

        // The star sits one margin left of the box.
        x -= margin + darkFont().charsWidth("*".toCharArray());
        darkFont().drawString(g, "*", x, top + h / 2, 6);

        x -= speed;
        Font font;
        if (active) {
            font = darkFont();
        } else {
            font = smallFont();
        }
        // Anchor 8 | 2 is right and vertical centre, so the number ends speed pixels left of the
        // star. The active row uses the dark font.
        font.drawString(g, "" + number, x, top + h / 2, 8 | 2);
        x -= smallFont().charsWidth(("" + number).toCharArray());

        // Returns the x left of the number less two margins, which wrapText uses as the wrap width
        // for menu 10.
        return x - inset;
    }

    /**
     * Supplies the image that mode 128 centres on the page.
     */
    public abstract Image getIcon();
}
