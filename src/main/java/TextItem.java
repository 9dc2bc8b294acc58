/*
 * Represents one menu or text row of a numbered type that can paint itself and report its size for
 * layout. It draws either a content object or ids into GameCanvas.strings. Content can be a
 * string, a string array, a nested item or items, or a byte spec for an image or bar. paint tries
 * content first and then the string ids. For a type 0 row holding nested items, paint returns
 * before the ids. x and y are relative to the current Graphics translation, and an optional icon
 * line drawn above pushes everything below it down. getHeight and getWidth follow the same type
 * and content cases, and types 0, 3 and 8 count as selectable.
 */
import javax.microedition.lcdui.Graphics;

public final class TextItem {
    public int y;
    public int x;

    public final Object content;
    public final int type;
    public int index;
    public int font;
    public boolean selected;
    public int iconIndex;
    public int commandId;
    public int[] stringIds;

    public TextItem(int type, int[] stringIds, Object content) {
        this.y = 3;
        this.x = 0;
        this.commandId = -1;
        this.type = type;
        this.stringIds = stringIds;
        this.content = content;
        this.iconIndex = -1;
        setFontForType(type);
    }

    public TextItem(int type, int stringId, Object content) {
        this.y = 3;
        this.x = 0;
        this.commandId = -1;
        this.type = type;
        // A negative id leaves stringIds null, so the row draws only its content, or nothing.
        if (stringId >= 0) {
            this.stringIds = new int[1];
            this.stringIds[0] = stringId;
        }
        this.content = content;
        this.iconIndex = -1;
        setFontForType(type);
    }

    public TextItem(int type, int stringId) {
        this.y = 3;
        this.x = 0;
        this.commandId = -1;
        this.type = type;
        if (stringId >= 0) {
            this.stringIds = new int[1];
            this.stringIds[0] = stringId;
        }
        this.content = null;
        this.iconIndex = -1;
        setFontForType(type);
        // Type 0 rows built from an id alone sit at y = -1 instead of the default 3.
        if (type == 0) {
            this.y = -1;
        }
    }

    public TextItem(int type, String str1, String str2, int index) {
        this.y = 3;
        this.x = 0;
        this.commandId = -1;
        this.type = type;
        String[] str = new String[2];
        str[0] = str1;
        str[1] = str2;
        this.content = str;
        this.stringIds = null;
        // The index is stored one lower. A type 0 row treats it as a one-based pick (1 selects
        // str1), and a type 7 row uses it as the gap to the right-hand string, so 51 places it 50
        // pixels right of x.
        this.index = index - 1;
        this.iconIndex = -1;
        setFontForType(type);
    }

    public TextItem(int type, int stringId, int commandId) {
        this.y = 3;
        this.x = 0;
        this.commandId = -1;
        this.type = type;
        if (stringId >= 0) {
            this.stringIds = new int[1];
            this.stringIds[0] = stringId;
        }
        // The default -1 set above is overwritten here by the caller's command id.
        this.commandId = commandId;
        this.content = null;
        this.iconIndex = -1;
        setFontForType(type);
        if (type == 0) {
            this.y = -1;
        }
    }

    /**
     * Type 0 rows use font 0; every other type uses font 2.
     */
    private void setFontForType(int type) {
        switch (type) {
            case 0:
                this.font = 0;
                return;
            default:
                this.font = 2;
                return;
        }
    }

    public final void paint(Graphics g, int anchor) {
        int topOffset = 0;

        // The icon is a font-2 string drawn at x, y. With a line height of 12, h is 11 and the
        // rest of the row shifts down 14 pixels.
        if (iconIndex != -1) {
            int h = GMIDlet.getLineHeight(2) - 1;
            topOffset = h + 3;
            GMIDlet.drawString(2, GameCanvas.strings[iconIndex], x, y, anchor);
            // This shift is undone before every return from paint, at the nested-item return or at
            // the end.
            g.translate(0, topOffset);
        }

        if (content != null) {
            switch (type) {
                case 0:
                    if (content instanceof String) {
                        GMIDlet.drawString(font, (String) content, x, y, anchor);
                    } else if (content instanceof String[]) {
                        // String-array content is chosen by index. The unchecked branches below
                        // treat anything else as a nested item or an item array, which draw at
                        // their own x and y.
                        GMIDlet.drawString(font, ((String[]) content)[index], x, y, anchor);
                    } else if (content instanceof TextItem) {
                        ((TextItem) content).paint(g, anchor);
                    } else {
                        ((TextItem[]) content)[index].paint(g, anchor);
                    }
                    break;

                case 1:
                    GMIDlet.drawString(font, (String) content, x, y, anchor);
                    break;

                case 4: {
                    int imageX = x;
                    byte[] arr;
                    if (content instanceof byte[]) {
                        arr = (byte[]) content;
                    } else {
                        // The two-element form draws the text first and places the image right
                        // after its measured width.
                        String text = (String) ((Object[]) content)[0];
                        GMIDlet.drawString(font, text, x, y, anchor);
                        imageX += GMIDlet.stringWidth(font, text);
                        arr = (byte[]) ((Object[]) content)[1];
                    }
                    if (arr.length == 2) {
                        GMIDlet.drawImageAt(arr[0], imageX, y, arr[1]);
                    } else {
                        // A two-byte spec goes to drawImageAt with byte 1; longer specs pass bytes
                        // 1 to 4 to drawImageFrame.
                        GMIDlet.drawImageFrame(arr[0], imageX, y, arr[1], arr[2], arr[3], arr[4]);
                    }
                    break;
                }

                case 5: {
                    g.setColor(0xFFE700);
                    byte[] barData = (byte[]) content;
                    int percent = barData[0];
                    if (barData.length == 3) {
                        // The bar spans from -width/2, ignoring x, and the percent is clamped to
                        // 100: width 100 at 40 percent fills 40 pixels starting at -50.
                        int filledWidth = barData[1] * Math.min(percent, 100) / 100;
                        g.fillRect(-(barData[1] >> 1), y, filledWidth, barData[2]);
                    } else {
                        // moving block: position advances by barData[3] each paint
                        int blockW = barData[1] >> 2;
                        // The block is a quarter of the bar's width; width 80 at 50 percent gives
                        // a 20-pixel block at 60 * 50 / 100 - 40 = -10. Writing the advanced
                        // percent modulo 101 back into the content array keeps the animation going
                        // across paints.
                        int blockX = (barData[1] - blockW) * percent / 100 - (barData[1] >> 1);
                        g.fillRect(blockX, y, blockW, barData[2]);
                        int next = percent + barData[3];
                        barData[0] = (byte) (next % 101);
                    }
                    g.setColor(0xFFE700);
                    g.drawRect(-(barData[1] >> 1), y, barData[1], barData[2]);
                    break;
                }

                case 7: {
                    String[] pair = (String[]) content;
                    // Anchors 20 and 24 are TOP|LEFT and TOP|RIGHT in MIDP Graphics, so the left
                    // string starts at x and the right string ends at x + index.
                    GMIDlet.drawString(font, pair[0], x, y, 20);
                    GMIDlet.drawString(font, pair[1], x + index, y, 24);
                    break;
                }

                case 8: {
                    int yPos = y;
                    // Stacked lines overlap by one pixel, the same spacing getHeight uses for type
                    // 8.
                    int lineH = GMIDlet.getLineHeight(font) - 1;
                    for (int i = 0; i < ((String[]) content).length; i++) {
                        GMIDlet.drawString(font, ((String[]) content)[i], x, yPos, anchor);
                        yPos += lineH;
                    }
                    break;
                }

                case 9: {
                    TextItem[] items = (TextItem[]) content;
                    int startX = g.getTranslateX();
                    for (int i = 0; i < items.length; i++) {
                        TextItem item = items[i];
                        item.paint(g, anchor);
                        g.translate(item.getWidth(), 0);
                    }
                    // Children are laid out left to right by moving the translation by each width;
                    // this restores the translate X from before the loop.
                    g.translate(startX - g.getTranslateX(), 0);
                    break;
                }

                default:
                    break;
            }

            // Nested items have already drawn their own text, so the row's string ids are skipped.
            if (type == 0 && (content instanceof TextItem || content instanceof TextItem[])) {
                g.translate(0, -topOffset);
                return;
            }
        }

        if (stringIds != null) {
            switch (type) {
                case 0:
                    if (stringIds.length > 1 && index < stringIds.length) {
                        GMIDlet.drawString(font, GameCanvas.strings[stringIds[index]], x, y, anchor);
                    } else {
                        // Several ids are picked by index when it is below their count; a single
                        // id, or a larger index, falls back to the first one.
                        GMIDlet.drawString(font, GameCanvas.strings[stringIds[0]], x, y, anchor);
                    }
                    break;
                case 1:
                    GMIDlet.drawString(font, GameCanvas.strings[stringIds[0]], x, y, anchor);
                    break;
                case 8: {
                    int yPos = 0;
                    int lineH = GMIDlet.getLineHeight(font) - 1;
                    for (int i = 0; i < stringIds.length; i++) {
                        // Offsets here are added to y, unlike the content form, which starts from
                        // y directly; the spacing matches.
                        GMIDlet.drawString(font, GameCanvas.strings[stringIds[i]], x, y + yPos, anchor);
                        yPos += lineH;
                    }
                    break;
                }
                default:
                    break;
            }
        }

        g.translate(0, -topOffset);
    }

    public final boolean isSelectable() {
        // Types 1, 4, 5, 7 and 9 are never selectable.
        return type == 3 || type == 0 || type == 8;
    }

    public final int getHeight() {
        // Every height, including early returns, starts from GameCanvas.transitionType.
        int height = 0 + GameCanvas.transitionType;

        if (iconIndex != -1) {
            // The icon adds the same line height plus two that paint shifts by.
            height += GMIDlet.getLineHeight(2) - 1 + 3;
        }

        if (content != null) {
            switch (type) {
                case 4: {
                    byte[] arr = content instanceof byte[] ? (byte[]) content : (byte[]) ((Object[]) content)[1];
                    if (arr.length == 2) {
                        return height + GMIDlet.getImageHeight(arr[0]);
                    }
                    // Framed images divide the image height by byte 2; a 60-pixel image with 3
                    // gives 20.
                    return height + GMIDlet.getImageHeight(arr[0]) / arr[2];
                }
                case 5:
                    return height + ((byte[]) content)[2];
                case 7:
                    // Type 7 falls through to the text case after subtracting 2, so its row is two
                    // pixels shorter than a text line.
                    height -= 2;
                case 0:
                case 1:
                    if (content instanceof TextItem) {
                        return height + ((TextItem) content).getHeight();
                    }
                    if (content instanceof TextItem[]) {
                        return height + ((TextItem[]) content)[index].getHeight();
                    }
                    return height + GMIDlet.getLineHeight(font);
                case 8:
                    return height + ((String[]) content).length * (GMIDlet.getLineHeight(font) - 1);
                case 9: {
                    int maxH = 0;
                    TextItem[] items = (TextItem[]) content;
                    for (int i = 0; i < items.length; i++) {
                        int h = items[i].getHeight();
                        if (h > maxH) {
                            maxH = h;
                        }
                    }
                    // A horizontal row is as tall as its tallest child.
                    return height + maxH;
                }
                default:
                    break;
            }
        }

        // Reached when content is null or its type has no case above, so a type 3 row with content
        // is measured by its ids.
        if (stringIds != null) {
            switch (type) {
                case 0:
                case 1:
                    height += GMIDlet.getLineHeight(font);
                    break;
                case 8:
                    height += stringIds.length * (GMIDlet.getLineHeight(font) - 1);
                    break;
                default:
                    break;
            }
        }

        return height;
    }

    public final int getWidth() {
        int width = 0;

        switch (type) {
            case 4:
                if (content != null) {
                    int textWidth = 0;
                    byte[] imgData;
                    if (content instanceof byte[]) {
                        imgData = (byte[]) content;
                    } else {
                        textWidth = GMIDlet.stringWidth(font, (String) ((Object[]) content)[0]);
                        imgData = (byte[]) ((Object[]) content)[1];
                    }
                    if (imgData.length == 2) {
                        width = textWidth + GMIDlet.getImageWidth(imgData[0]);
                    } else {
                        // A framed image's width divides the image width by byte 1 of the spec.
                        width = textWidth + GMIDlet.getImageWidth(imgData[0]) / imgData[1];
                    }
                }
                break;
            case 5:
                // A bar's width is byte 1 of its spec, the same value paint centres on.
                width = ((byte[]) content)[1];
                break;
            case 8:
                if (content != null) {
                    String[] strings = (String[]) content;
                    for (int i = 0; i < strings.length; i++) {
                        int w = GMIDlet.stringWidth(font, strings[i]);
                        // Type 8 takes its widest line; rows built from ids alone keep width 0
                        // here.
                        width = Math.max(width, w);
                    }
                }
                break;
            case 9: {
                TextItem[] items = (TextItem[]) content;
                // The summed widths match how far paint translates across the children.
                for (int i = 0; i < items.length; i++) {
                    width += items[i].getWidth();
                }
                break;
            }
            case 0:
            case 1:
                if (content != null) {
                    if (content instanceof String) {
                        width = GMIDlet.stringWidth(font, (String) content);
                    } else if (content instanceof String[]) {
                        width = GMIDlet.stringWidth(font, ((String[]) content)[index]);
                    } else if (content instanceof TextItem) {
                        width = ((TextItem) content).getWidth();
                    } else if (content instanceof TextItem[]) {
                        width = ((TextItem[]) content)[index].getWidth();
                    }
                } else if (stringIds != null) {
                    // Uses the same index choice as paint, so the width measured is the width of
                    // the string drawn.
                    if (stringIds.length > 1 && index < stringIds.length) {
                        width = GMIDlet.stringWidth(font, GameCanvas.strings[stringIds[index]]);
                    } else {
                        width = GMIDlet.stringWidth(font, GameCanvas.strings[stringIds[0]]);
                    }
                }
                break;
            default:
                break;
        }

        if (iconIndex != -1) {
            // An icon line wider than the body widens the row.
            width = Math.max(width, GMIDlet.stringWidth(2, GameCanvas.strings[iconIndex]));
        }

        return width;
    }
}
