/*
 * Holds a screen's items in a Vector, and in layout works out a row top, a row bottom and a column
 * x for each item, in a grid of columns items per row. It also derives the anchor and the visible
 * height from the flags and from the header, logo and soft-key sizes. show makes the screen
 * active, lays it out and syncs each item's selected flag. paint draws the items clipped to the
 * view and shifted by scroll, then the scroll arrows, side arrows and soft-key labels. handleKey
 * maps keys from GMIDlet.buffer to pick, back, move or step, then repaints. layout must run before
 * paint or key handling, since both index the row arrays.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// A menu or text screen: its TextItems laid out in rows below the header and logo, the selected one
// marked, and the two soft-key items at the bottom. Keys come through GMIDlet.buffer.
public final class Screen {
    /**
     * Repaints after each key, and switches screens when a type 3 item holding a Screen is picked.
     */
    public static GameCanvas owner;
    public static Screen active;
    // distance of a many-valued item's arrows from the anchor
    public static int itemGap;

    // 0x2 (also through layoutFlags): a list from the left edge; 0x200: no logo above; 0x1000: no header above
    public int flags;
    public int alignment = Graphics.TOP | Graphics.HCENTER;
    public int anchorX;
    public int anchorY;
    public int width;
    public int height;
    /**
     * 0 or less lets layout derive it: the height below the anchor, minus the soft-key row.
     */
    public int viewHeight;
    public Vector items = new Vector();
    public TextItem defaultItem;
    public TextItem backItem;
    // picked by the default soft key when the screen has no default item
    public TextItem footerItem;
    public GameCanvas listener;
    public boolean scrollable = true;
    public boolean leftArrow;
    public boolean rightArrow;
    public int layoutFlags;
    /**
     * Items per row; layout treats values under 1 as 1.
     */
    public int columns = 1;
    /**
     * Added below each item when its row is measured.
     */
    public int rowSpacing;
    /**
     * The least height of any row.
     */
    public int itemHeight;

    /**
     * Index of the selected item, or -1; layout drops it when it is out of range or points at an
     * item that cannot be selected.
     */
    private int selected = -1;
    /**
     * Pixels the content is moved up, kept between 0 and contentHeight - viewHeight.
     */
    private int scroll;
    private int contentHeight;
    /**
     * Filled by layout for each item: the top of its row, the top of the next row (contentHeight
     * on the last row), and its column's x offset.
     */
    private int[] rowTop = new int[0];
    private int[] rowBottom = new int[0];
    private int[] columnX = new int[0];

    // anchorX, anchorY: where the items hang from; -1 for the default
    public Screen(int width, int height, int anchorX, int anchorY) {
        this.width = width;
        this.height = height;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
    }

    public final TextItem addItem(TextItem item) {
        items.addElement(item);
        return item;
    }

    // A paragraph, wrapped to the screen's width, in the given font.
    public final void addItem(int font, String text) {
        // Wraps to width - 8; lines after the first get y 0, so only the first line keeps the y
        // offset a new label is given.
        String[] lines = wrapText(text, width - 8, font);
        for (int i = 0; i < lines.length; i++) {
            TextItem line = addLabel(font, lines[i]);
            if (i > 0) {
                line.y = 0;
            }
        }
    }

    public final TextItem addItem(int type, String[] lines) {
        return addItem(new TextItem(type, -1, lines));
    }

    public final TextItem addItem(int type, int stringId, Object content) {
        return addItem(new TextItem(type, stringId, content));
    }

    // A row of items side by side.
    public final void addItems(int type, TextItem[] row) {
        addItem(new TextItem(type, -1, row));
    }

    public final TextItem addLabel(int font, String text) {
        TextItem label = new TextItem(1, -1, text);
        label.font = font;
        return addItem(label);
    }

    public final void layout() {
        // layoutFlags is merged into flags here, so both feed the same checks below.
        flags |= layoutFlags;
        if ((flags & 2) != 0) {
            alignment = Graphics.TOP | Graphics.LEFT;
        }
        if (anchorX < 0) {
            // Left lists hang from x 1, the others from the middle: 120 for a width of 240.
            anchorX = (flags & 2) != 0 ? 1 : width >> 1;
        }
        if (anchorY < 0) {
            // Starts 2 pixels down, then adds the header's height unless flag 0x1000 is set, and
            // the logo's height plus 22 unless flag 0x200 is set; an image that is not loaded adds
            // nothing.
            anchorY = 2;
            if ((flags & 0x1000) == 0 && GMIDlet.images[0] != null) {
                anchorY += GMIDlet.getImageHeight(0);
            }
            if ((flags & 0x200) == 0 && GMIDlet.images[1] != null) {
                anchorY += GMIDlet.getImageHeight(1) + 22;
            }
        }
        if (viewHeight <= 0) {
            // Example: height 320, anchorY 60 and line height 14 give 320 - 60 - 16 = 244.
            viewHeight = height - anchorY - softKeyHeight();
        }
        int count = items.size();
        int perRow = Math.max(1, columns);
        rowTop = new int[count];
        rowBottom = new int[count];
        columnX = new int[count];
        int y = 0;
        int rowHeight = 0;
        // A new row starts every perRow items; its top is the previous top plus the previous row's
        // tallest item.
        for (int i = 0; i < count; i++) {
            TextItem item = item(i);
            if (i % perRow == 0 && i > 0) {
                y += rowHeight;
                rowHeight = 0;
            }
            // An item's height counts its own y offset and rowSpacing, and no row is lower than
            // itemHeight.
            rowHeight = Math.max(rowHeight, Math.max(itemHeight, item.y + item.getHeight() + rowSpacing));
            rowTop[i] = y;
            // Columns share the width evenly: with 2 columns on 240 pixels, item 3 sits at 1 * 120
            // = 120.
            columnX[i] = i % perRow * (width / perRow);
        }
        contentHeight = y + rowHeight;
        for (int i = 0; i < count; i++) {
            // nextRow is the first index of the following row: with perRow 2 and 5 items, item 2
            // takes rowTop[4] and item 4 takes contentHeight.
            int nextRow = (i / perRow + 1) * perRow;
            rowBottom[i] = nextRow < count ? rowTop[nextRow] : contentHeight;
        }
        // A dropped selection is replaced by the first selectable item from the top; if there is
        // none, selected stays -1.
        if (selected >= count || selected >= 0 && !item(selected).isSelectable()) {
            selected = -1;
        }
        if (selected < 0) {
            select(1);
        }
        // Clamped after selecting, so content that shrank cannot leave the view past its end;
        // content that fits gives 0.
        scroll = Math.max(0, Math.min(scroll, contentHeight - viewHeight));
    }

    // Becomes the screen shown; its items' selected flags follow its selection.
    public final void show() {
        active = this;
        layout();
        for (int i = 0; i < items.size(); i++) {
            item(i).selected = i == selected;
        }
    }

    public final void paint(Graphics g) {
        // The caller's translation is saved so that it can be restored after the per-item shifts.
        int left = g.getTranslateX();
        int top = g.getTranslateY();
        // Items are clipped to the band below the anchor, and scrolling moves them up by scroll.
        g.setClip(0, anchorY, width, viewHeight);
        g.translate(anchorX, anchorY - scroll);
        for (int i = 0; i < items.size(); i++) {
            TextItem item = item(i);
            // Each item draws in its own cell's coordinates, and the shift is undone right after,
            // so the next cell starts from the anchor again.
            g.translate(columnX[i], rowTop[i]);
            if (i == selected) {
                paintSelection(g, item);
            }
            item.paint(g, alignment);
            g.translate(-columnX[i], -rowTop[i]);
        }
        // Goes back to the caller's translation whatever the items left it at.
        g.translate(left - g.getTranslateX(), top - g.getTranslateY());
        g.setClip(0, 0, width, height);

        if (scrollable && GMIDlet.images[3] != null) {
            int arrowX = width - GMIDlet.getImageWidth(3) - 2;
            // Up arrow while scrolled down: frame 0 of the image's 2 stacked frames.
            if (scroll > 0) {
                GMIDlet.drawImageFrame(3, arrowX, anchorY, 1, 2, 0, 0);
            }
            // Down arrow while content goes on below the view, centred on the view's bottom edge.
            if (scroll + viewHeight < contentHeight) {
                GMIDlet.drawImageFrame(3, arrowX, anchorY + viewHeight - (GMIDlet.getImageHeight(3) >> 1), 1, 2, 0, 1);
            }
        }
        if (GMIDlet.images[13] != null) {
            if (leftArrow) {
                GMIDlet.drawImageFrame(13, 2, height >> 1, 5, 1, 0, 0);
            }
            if (rightArrow) {
                // Image 13 holds 5 frames side by side, so one frame is a fifth of its width;
                // frame 1 is the right-hand arrow.
                GMIDlet.drawImageFrame(13, width - GMIDlet.getImageWidth(13) / 5 - 2, height >> 1, 5, 1, 1, 0);
            }
        }

        // the default soft key sits on the side of the phone's key that picks it
        boolean defaultLeft = GMIDlet.buffer[12] == GMIDlet.buffer[0];
        // The default soft key shows the default item's label, or the footer item's when there is
        // no default item.
        String pickLabel = label(defaultItem != null ? defaultItem : footerItem);
        String backLabel = label(backItem);
        if (pickLabel != null) {
            GMIDlet.drawString(2, pickLabel, defaultLeft ? 2 : width - 2, height - 2,
                    Graphics.BOTTOM | (defaultLeft ? Graphics.LEFT : Graphics.RIGHT));
        }
        if (backLabel != null) {
            GMIDlet.drawString(2, backLabel, defaultLeft ? width - 2 : 2, height - 2,
                    Graphics.BOTTOM | (defaultLeft ? Graphics.RIGHT : Graphics.LEFT));
        }
        // left at the anchor: GameCanvas draws the car picker's and the shop's parts from it
        g.translate(anchorX, 0);
    }

    private void paintSelection(Graphics g, TextItem item) {
        int w = item.getWidth();
        // The highlight starts where the text starts for the alignment: half its width left of the
        // anchor when centred, all of it when right aligned.
        int x = (alignment & Graphics.HCENTER) != 0 ? -(w >> 1) : (alignment & Graphics.RIGHT) != 0 ? -w : 0;
        // A negative y offset is drawn as 0 for the highlight.
        int y = Math.max(0, item.y);
        g.setColor(0x545F62);
        g.fillRect(x - 4, y - 1, w + 8, item.getHeight() + 1);
        // Many-valued items get arrows at -itemGap and at itemGap minus one frame, level with the
        // last text line, where the value is shown.
        if (item.stringIds != null && item.stringIds.length > 1 && GMIDlet.images[13] != null) {
            int frameWidth = GMIDlet.getImageWidth(13) / 5;
            int valueY = y + item.getHeight() - GMIDlet.getLineHeight(item.font);
            GMIDlet.drawImageFrame(13, -itemGap, valueY, 5, 1, 0, 0);
            GMIDlet.drawImageFrame(13, itemGap - frameWidth, valueY, 5, 1, 1, 0);
        }
    }

    private static String label(TextItem item) {
        if (item == null) {
            return null;
        }
        if (item.stringIds != null) {
            // A many-valued item is labelled with its current value's string, any other with its
            // first string id.
            return GameCanvas.strings[item.stringIds[item.stringIds.length > 1 ? item.index : 0]];
        }
        // Without string ids, only String content gives a label; null means nothing is drawn.
        return item.content instanceof String ? (String) item.content : null;
    }

    public final void handleKey(int key) {
        byte[] keys = GMIDlet.buffer;
        TextItem current = selected >= 0 ? item(selected) : null;
        // The default soft key falls back from defaultItem to footerItem to the selected item.
        TextItem pickable = defaultItem != null ? defaultItem : footerItem != null ? footerItem : current;
        // Up, down, left and right also take the number keys 2, 8, 4 and 6; slot 3 picks the
        // selected item before the default.
        if (key == keys[12]) {
            pick(pickable);
        } else if (key == keys[11]) {
            pick(backItem);
        } else if (key == keys[7] || key == Canvas.KEY_NUM2) {
            move(-1);
        } else if (key == keys[8] || key == Canvas.KEY_NUM8) {
            move(1);
        } else if (key == keys[9] || key == Canvas.KEY_NUM4) {
            step(-1);
        } else if (key == keys[10] || key == Canvas.KEY_NUM6) {
            step(1);
        } else if (key == keys[3]) {
            pick(current != null ? current : pickable);
        }
        // Repaints after any key, matched or not.
        if (owner != null) {
            owner.repaint();
        }
    }

    // Selects the next selectable item in the direction, or scrolls when there is none.
    private void move(int direction) {
        if (!select(direction) && scrollable) {
            // With no selectable item, up and down scroll by one line of font 2 within 0 and
            // contentHeight - viewHeight.
            scroll = Math.max(0, Math.min(scroll + direction * GMIDlet.getLineHeight(2), contentHeight - viewHeight));
        }
    }

    private boolean select(int direction) {
        int count = items.size();
        for (int i = 1; i <= count; i++) {
            // Walks in the direction with wraparound; with nothing selected, down starts at item 0
            // and up at the last one. Example: count 4, selected -1, direction -1 gives (0 - 1 +
            // 4) % 4 = 3. At i == count the walk is back on the current item, so a single
            // selectable item stays selected and move does not scroll.
            int next = ((selected < 0 ? (direction > 0 ? -1 : 0) : selected) + direction * i + count) % count;
            if (item(next).isSelectable()) {
                if (selected >= 0) {
                    item(selected).selected = false;
                }
                selected = next;
                item(next).selected = true;
                // Scrolls just enough to show the whole row: up to its top, or down until its
                // bottom is in view.
                if (scrollable) {
                    if (rowTop[next] < scroll) {
                        scroll = rowTop[next];
                    } else if (rowBottom[next] > scroll + viewHeight) {
                        scroll = rowBottom[next] - viewHeight;
                    }
                }
                return true;
            }
        }
        return false;
    }

    // Steps a many-valued item to its next value and tells the listener.
    private void step(int direction) {
        TextItem item = selected >= 0 ? item(selected) : null;
        if (item != null && item.stringIds != null && item.stringIds.length > 1) {
            int count = item.stringIds.length;
            // Wraps both ways: with 3 values, right from index 2 gives 0 and left from 0 gives 2.
            item.index = (item.index + direction + count) % count;
            if (listener != null) {
                listener.handleMenuAction(item, this);
            }
        }
    }

    // A type 3 item goes to the screen it holds; the listener hears of every item picked.
    private void pick(TextItem item) {
        if (item == null) {
            return;
        }
        // The listener hears of the pick before any screen switch.
        if (listener != null) {
            listener.handleMenuAction(item, this);
        }
        if (item.type == 3 && item.content instanceof Screen) {
            owner.setCurrentScreen((Screen) item.content, 0);
        }
    }

    private TextItem item(int index) {
        return (TextItem) items.elementAt(index);
    }

    private static int softKeyHeight() {
        // One line of font 2 plus 2 pixels; a negative line height counts as 0.
        return Math.max(0, GMIDlet.getLineHeight(2)) + 2;
    }

    // Breaks the text into lines no wider than width in the font, at spaces.
    public static final String[] wrapText(String text, int width, int font) {
        Vector lines = new Vector();
        String line = "";
        int start = 0;
        // Runs while start is at most the length, so the text after the last space is still read;
        // two spaces in a row give an empty word.
        while (start <= text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            String word = text.substring(start, end);
            String longer = line.length() == 0 ? word : line + " " + word;
            // A word wider than width on its own still gets a line, since a line only breaks when
            // it already holds text.
            if (line.length() > 0 && GMIDlet.stringWidth(font, longer) > width) {
                lines.addElement(line);
                line = word;
            } else {
                line = longer;
            }
            start = end + 1;
        }
        // Empty text gives one empty line, so the result never has zero lines.
        if (line.length() > 0 || lines.isEmpty()) {
            lines.addElement(line);
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
