/*
 * Lays out a vertical list of labelled items for a scrolling menu and moves focus over it.
 * setItems wraps each label, records item heights and offsets, and sets the scrollbar on overflow.
 * scrollTo and updateWindow keep a window of visible items, firstVisible to lastVisible, around
 * position. paintContent walks that window and hands each item to the subclass's drawItem. onKey
 * moves position up or down, steps over items whose selectableFlags entry is true, and swaps
 * screen commands when per-item actions are set. setItems must run before painting or key
 * handling, since those read the arrays it builds.
 */
package unnamed;

import com.obvidor.mastermold.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public abstract class ListMenu extends ImageItem implements CommandListener {
    private static int defaultFocusTextColor;
    protected int focusTextColor;
    private static int defaultItemTextColor;
    protected int itemTextColor;
    private static int defaultFocusFillColor;
    protected int focusFillColor;
    private static int defaultItemFillColor;
    protected int itemFillColor;
    /**
     * Items whose entry is true are stepped over by UP and DOWN; paintContent passes the flag on
     * to drawItem.
     */
    private boolean[] selectableFlags;
    private boolean tempSelectable;
    /**
     * One-shot flags set by onKey when the window must scroll to the very first or last item
     * rather than to position, so a flagged end item stays in view; cleared after use.
     */
    private boolean wrapToFirst = false;
    private boolean wrapToLast = false;
    private int itemTotal;
    protected Image[] itemIcons;
    protected String[] itemLabels;
    /**
     * Wrapped lines of each label, one char array per line, built by setItems.
     */
    private char[][][] wrappedLines;
    protected int drawIndex;
    /**
     * Visible window: firstOffset and lastOffset are the y of the first and last visible items
     * relative to the body top; firstOffset is negative when the first item is partly scrolled
     * off.
     */
    private int firstVisible;
    private int firstOffset;
    private int lastVisible;
    private int lastOffset;
    /**
     * Height of each item and its y within the whole list; when the list fits, the offsets include
     * the centring margin.
     */
    private int[] itemHeights;
    private int[] itemOffsets;
    /**
     * Widest kept icon; the label wrap width is reduced by it.
     */
    private int iconWidth;
    /**
     * Checked state per item in selection mode; paintContent then picks icon 1 for checked and 0
     * for unchecked.
     */
    private boolean[] selectedItems;
    /**
     * Per-item index into itemCommands, choosing which command set Main.setScreenCommands installs
     * when that item gets focus.
     */
    private short[] actionIndexes;
    /**
     * Static, so setActions on any ListMenu replaces the command table for all of them.
     */
    private static Command[][] itemCommands;
    /**
     * When true, UP and DOWN skip their edge checks and wrap between the first and last item.
     */
    protected boolean wrapAround = false;

    public ListMenu(Image emblem, int iconAlign, String title, Image[] icons, String[] labels) {
        this(emblem, iconAlign, title, null, icons, labels, null);
    }

    public ListMenu(Image emblem, int iconAlign, String title, Image[] icons, String[] labels, boolean[] selectable) {
        this(emblem, iconAlign, title, null, icons, labels, selectable);
    }

    private ListMenu(Image emblem, int iconAlign, String title, String[] subtitles, Image[] icons, String[] labels, boolean[] selectable) {
        this(emblem, iconAlign, title, null, icons, labels, selectable, null);
    }

    private ListMenu(Image emblem, int iconAlign, String title, String[] subtitles, Image[] icons, String[] labels, boolean[] selectable, boolean[] notifyFlags) {
        super(emblem, iconAlign, title);
        this.selectedItems = null;
        this.itemIcons = icons;
        this.itemLabels = labels;
        this.selectableFlags = selectable;
        // The static defaults are copied here, so a later setItemColors call does not change
        // existing menus.
        this.focusTextColor = defaultFocusTextColor;
        this.itemTextColor = defaultItemTextColor;
        this.focusFillColor = defaultFocusFillColor;
        this.itemFillColor = defaultItemFillColor;
    }

    protected abstract void drawItem(Graphics g, Image icon, char[][] lines, int iconWidth, int y, boolean selected, boolean selectable);

    /**
     * These five getters choose by runtime type: a LargeTextLayout answers through its own method,
     * and any other instance is cast to ImageChoice.
     */
    protected int getMarginWidth() {
        return (this instanceof LargeTextLayout ? ((LargeTextLayout)this).getMarginWidth() : ((ImageChoice)this).getMarginWidth());
    }

    protected Font getFont() {
        return (this instanceof LargeTextLayout ? ((LargeTextLayout)this).getFont() : ((ImageChoice)this).getFont());
    }

    protected int getLineLimit() {
        return (this instanceof LargeTextLayout ? ((LargeTextLayout)this).getLineLimit() : ((ImageChoice)this).getLineLimit());
    }

    protected int getLineHeight() {
        return (this instanceof LargeTextLayout ? ((LargeTextLayout)this).getLineHeight() : ((ImageChoice)this).getLineHeight());
    }

    protected int getItemHeight(int iconHeight, int textHeight) {
        return (this instanceof LargeTextLayout ? ((LargeTextLayout)this).getItemHeight(iconHeight, textHeight) : ((ImageChoice)this).getItemHeight(iconHeight, textHeight));
    }

    public final void paintContent(Graphics g) {

        // Drawing starts at the first visible item's offset below the header and advances by each
        // item's height through lastVisible; items outside the window are not drawn.
        int y = firstOffset + headerHeight;
        drawIndex = firstVisible;

        while (true) {
            if (drawIndex > lastVisible){
                return;
            }

            int iconIndex = drawIndex;
            tempSelectable = false;
            if (selectableFlags != null) {
                tempSelectable = selectableFlags[drawIndex];
            }

            // in selection mode the icon shows the checked state
            if (selectedItems != null) {
                iconIndex = selectedItems[drawIndex] ? 1 : 0;
            }

            // Flagged items in selection mode get no icon; every other item gets its icon, and the
            // focused item is the one equal to position.
            if (tempSelectable && selectedItems != null) {
                drawItem(g, null, wrappedLines[drawIndex], iconWidth, y, drawIndex == position, tempSelectable);
            } else {
                drawItem(g, itemIcons[iconIndex], wrappedLines[drawIndex], iconWidth, y, drawIndex == position, tempSelectable);
            }

            y += itemHeights[drawIndex];
            ++drawIndex;
        }

    }

    /**
     * In selection mode the select command toggles the focused item and stays here, while other
     * non-null commands are forwarded; outside selection mode every command is forwarded.
     */
    public void commandAction(Command destCommand, Displayable disp) {
        if (selectedItems != null) {
            if (destCommand != List.SELECT_COMMAND && destCommand !=null  && destCommand != null) {
                if (destCommand == null) {
                    for(int i = 0; i < selectedItems.length; ++i) {
                        selectedItems[i] = true;
                    }

                    canvas.repaint();
                } else if (destCommand == null) {
                    for(int i = 0; i < selectedItems.length; ++i) {
                        selectedItems[i] = false;
                    }

                    canvas.repaint();
                } else {
                    // Clears this menu as listener before passing the command and canvas on to
                    // commandListener.
                    this.setCommandListener(null);
                    commandListener.commandAction(destCommand, canvas);
                }
            } else {
                // Toggles the focused item's check, rebuilds the screen commands and repaints.
                selectedItems[position] = !selectedItems[position];
                this.removeCommand(null);
                this.removeCommand(null);
                this.addCommand(null);
                canvas.repaint();
            }
        } else {
            this.setCommandListener(null);
            commandListener.commandAction(destCommand, canvas);
        }

    }

    public final void onKey(int keyCode) {
        switch (canvas.getGameAction(keyCode)) {
            case Canvas.UP:
                // Without wrapAround, UP first tries to step onto a flagged item above; if that
                // item is item 0, the move is blocked and position restored. With item 0 flagged
                // and position 1, UP leaves position at 1.
                boolean upBlocked = false;
                boolean upSkipped = false;
                if (!wrapAround) {
                    if (selectableFlags != null && position > 0) {
                        if (selectableFlags[position - 1]) {
                            --position;
                            upSkipped = true;
                        }

                        if (position <= 0 && upSkipped) {
                            upBlocked = true;
                            ++position;
                        }
                    } else if (position == 0) {
                        upBlocked = true;
                    }
                }

                // The move steps over a flagged item above, then one more. With items 0 to 4, item
                // 2 flagged and position 3, the checks above move to 2, this step sees item 1
                // unflagged, and the decrement lands on 1.
                if (!upBlocked) {
                    if (selectableFlags != null && position > 0) {
                        if (selectableFlags[position - 1]) {
                            --position;
                        }
                    }

                    --position;
                    // Wrapping past the top lands on the last item, or the one before it when the
                    // last is flagged; wrapToLast then scrolls to the very end so the flagged item
                    // still shows.
                    if (position < 0) {
                        position = itemTotal - 1;
                        if (selectableFlags != null) {
                            if (selectableFlags[position]) {
                                wrapToLast = true;
                                --position;
                            }
                        }
                    }

                    // Landing on item 1 with item 0 flagged scrolls to 0 so that item stays
                    // visible.
                    if (position == 1) {
                        if (selectableFlags != null) {
                            if (selectableFlags[position - 1]) {
                                wrapToFirst = true;
                            }
                        }
                    }

                    if (wrapToFirst) {
                        scrollTo(0);
                        wrapToFirst = false;
                    } else if (wrapToLast) {
                        scrollTo(itemTotal - 1);
                        wrapToLast = false;
                    } else {
                        scrollTo(position);
                    }

                    if (actionIndexes != null) {
                        // Installs the command set chosen for the newly focused item.
                        Main.setScreenCommands(this, itemCommands[actionIndexes[position]]);
                    }

                    canvas.repaint();
                }
                break;
            default:
                break;
            case Canvas.DOWN:
                // Mirrors UP: without wrapAround, a move onto a flagged last item or past the last
                // item is blocked.
                boolean downBlocked = false;
                boolean downSkipped = false;
                if (!wrapAround) {
                    if (selectableFlags != null) {
                        if (selectableFlags.length > position + 1) {
                            if (selectableFlags[position + 1]) {
                                ++position;
                                downSkipped = true;
                            }
                        } else {
                            downBlocked = true;
                        }

                        if (position >= itemTotal - 1 && downSkipped) {
                            downBlocked = true;
                            --position;
                        }
                    } else if (position >= itemTotal - 1) {
                        downBlocked = true;
                    }
                }

                // Steps over a flagged next item, then one more, modulo itemTotal. With 5 items, 0
                // and 4 flagged, wrapAround on and position 3: item 4 is skipped, the step wraps
                // to 0, which is flagged, so position becomes 1 and wrapToFirst scrolls to item 0.
                if (!downBlocked) {
                    if (selectableFlags != null) {
                        if (selectableFlags[(position + 1) % itemTotal]) {
                            position = (position + 1) % itemTotal;
                        }
                    }

                    position = (position + 1) % itemTotal;
                    if (position == 0) {
                        if (selectableFlags != null) {
                            if (selectableFlags[position]) {
                                wrapToFirst = true;
                                ++position;
                            }
                        }
                    }

                    // Stopping just before a flagged last item scrolls to the end so that item is
                    // visible too.
                    if (position == itemTotal - 2) {
                        if (selectableFlags != null) {
                            if (selectableFlags[position + 1]) {
                                wrapToLast = true;
                            }
                        }
                    }

                    if (position == 1) {
                        if (selectableFlags != null) {
                            if (selectableFlags[position - 1]) {
                                wrapToFirst = true;
                            }
                        }
                    }

                    if (wrapToFirst) {
                        scrollTo(0);
                        wrapToFirst = false;
                    } else if (wrapToLast) {
                        scrollTo(itemTotal - 1);
                        wrapToLast = false;
                    } else {
                        scrollTo(position);
                    }

                    if (actionIndexes != null) {
                        Main.setScreenCommands(this, itemCommands[actionIndexes[position]]);
                    }

                    canvas.repaint();
                }
                break;
            case Canvas.FIRE:
                commandListener.commandAction(List.SELECT_COMMAND, canvas);
        }

        // In selection mode the screen commands are rebuilt after every key, and the menu is
        // repainted whenever selection or per-item actions are active.
        if (selectedItems != null) {
            this.removeCommand(null);
            this.removeCommand(null);
            this.addCommand(null);
        }

        if (selectedItems != null || actionIndexes != null) {
            canvas.repaint();
        }

    }

    /**
     * Sets position directly and scrolls the window so the item shows; in selection mode the
     * screen commands are rebuilt first.
     */
    public final void setSelectedIndex(int index) {
        position = index;
        if (selectedItems != null) {
            this.removeCommand(null);
            this.removeCommand(null);
            this.addCommand(null);
            canvas.repaint();
        }

        this.scrollTo(index);
    }

    /**
     * Clearing itemIcons also nulls the entries of the icon array passed to setItems, since it is
     * held by reference.
     */
    public void dispose() {
        if (itemIcons != null) {
            for(int i = 0; i < itemIcons.length; ++i) {
                itemIcons[i] = null;
            }
        }

        itemIcons = null;

        for(int item = 0; item < itemTotal; ++item) {
            for(int line = 0; line < wrappedLines[item].length; ++line) {
                wrappedLines[item][line] = null;
            }

            wrappedLines[item] = null;
        }

        wrappedLines = null;
        itemHeights = null;
        itemOffsets = null;
        super.dispose();
    }

    public static void setItemColors(int focusTextColor, int itemTextColor, int focusFillColor, int itemFillColor) {
        defaultFocusTextColor = focusTextColor;
        defaultItemTextColor = itemTextColor;
        defaultFocusFillColor = focusFillColor;
        defaultItemFillColor = itemFillColor;
    }

    // moves the visible window so that the given item is shown
    private void scrollTo(int index) {

        // Target above the window, or first but cut off at the top: it becomes the first item at
        // the body top, and updateWindow finds the new last item.
        if (index < firstVisible || index == firstVisible && firstOffset < 0) {
            firstVisible = index;
            firstOffset = 0;
            updateWindow();
        }
        else            if (index > lastVisible || index == lastVisible && lastOffset + itemHeights[lastVisible] > bodyHeight) {
            // Target below the window, or last but cut off at the bottom: its bottom is aligned
            // with the body bottom and the loop walks back. With bodyHeight 100, items 30 high and
            // index 5, lastOffset is 70, and the walk puts item 4 at 40, item 3 at 10 and item 2
            // at -20, so item 2 is first and partly hidden.
            lastVisible = index;
            lastOffset = bodyHeight - itemHeights[lastVisible];
            int first = lastVisible;

            int offset;
            for(offset = lastOffset; offset > 0 && first > 0 && first > 0; offset -= itemHeights[first]) {
                --first;
            }

            firstVisible = first;
            firstOffset = offset;
        }


        if (scrollVisible) {
            // The scrollbar value is the list pixel at the body top: item 2 at itemOffsets 60
            // minus firstOffset -20 gives 80.
            this.setScrollFilled(itemOffsets[firstVisible] - firstOffset);
        }

    }

    /**
     * Walks down from firstVisible until an item's bottom reaches bodyHeight or the list ends;
     * that item is the last visible, possibly cut off. With items 30 high, body 100 and
     * firstOffset 0, items 0 to 2 end at 90, so item 3 at offset 90 is last.
     */
    private void updateWindow() {
        int last = firstVisible;

        int offset;
        for(offset = firstOffset; offset < bodyHeight - itemHeights[last] && last < itemTotal - 1; ++last) {
            offset += itemHeights[last];
            if (last >= itemTotal - 1) {
                break;
            }
        }

        lastVisible = last;
        lastOffset = offset;
    }

    protected final void setItems(String[] earlier, Image[] icons, String[] labels) {

        int lineHeight = this.getLineHeight();
        // The item count follows labels, and each label is turned into a char array below, so none
        // may be null.
        itemTotal = labels.length;
        if (selectedItems != null) {
            itemIcons = new Image[2];
        } else {
            itemIcons = new Image[itemTotal];
        }

        wrappedLines = new char[itemTotal][][];
        itemHeights = new int[itemTotal];
        itemOffsets = new int[itemTotal];
        int[] iconWidths = new int[itemTotal];
        int[] iconHeights = new int[itemTotal];
        int totalHeight = 0;
        int i;
        if (icons != null) {
            itemIcons = icons;

            for(i = 0; i < itemIcons.length; ++i) {
                if (itemIcons[i] != null) {
                    iconWidths[i] = itemIcons[i].getWidth();
                    iconHeights[i] = itemIcons[i].getHeight();
                }

                // icons wider than two thirds of the content are dropped
                if (iconWidths[i] > (contentWidth << 1) / 3) {
                    itemIcons[i] = null;
                    iconWidths[i] = 0;
                    iconHeights[i] = 0;
                } else if (iconWidths[i] > iconWidth) {
                    iconWidth = iconWidths[i];
                }
            }
        }

        int height;
        // Each label is wrapped to the width left after the margin and the widest icon;
        // getItemHeight combines icon height with line count times line height, and offsets
        // accumulate.
        for(i = 0; i < itemTotal; ++i) {
            wrappedLines[i] = TextUtils.wrapText(labels[i].toCharArray(), this.getFont(), contentWidth - this.getMarginWidth() - iconWidth, this.getLineLimit());
            height = this.getItemHeight(iconHeights[i], wrappedLines[i].length * lineHeight);
            itemHeights[i] = height;
            itemOffsets[i] = totalHeight;
            totalHeight += height;
        }

        int itemHeight;

        if (totalHeight > bodyHeight) {
            // rewrap narrower to leave room for the scrollbar
            height = 0;
            itemHeight = 0;

            for(i = 0; i < itemTotal; ++i) {
                wrappedLines[i] = TextUtils.wrapText(labels[i].toCharArray(), this.getFont(), contentWidth - this.getMarginWidth() - iconWidth - 8, this.getLineLimit());
                itemHeight = this.getItemHeight(iconHeights[i], wrappedLines[i].length * lineHeight);
                itemHeights[i] = itemHeight;
                itemOffsets[i] = height;
                height += itemHeight;
            }

            // On overflow the offsets restart at 0 and the scrollbar covers the new total height.
            this.setScrollbar(contentWidth - 8, headerHeight, bodyHeight, 0, height);
        } else {
            // A list that fits is centred: bodyHeight 200 and total 120 give a 40 pixel margin
            // added to every offset.
            int topMargin = (bodyHeight - totalHeight) / 2;

            for(i = 0; i < itemTotal; ++i) {
                itemOffsets[i] += topMargin;
            }
        }

        firstVisible = 0;
        // The window starts with item 0 at its own offset, which is the margin when centred or 0
        // when scrolling.
        firstOffset = itemOffsets[firstVisible];
        this.updateWindow();
    }

    /**
     * Stores the per-item commands and installs the set for the current position at once.
     */
    public final void setActions(short[] indexes, Command[][] itemActions) {
        actionIndexes = indexes;
        itemCommands = itemActions;
        if (indexes != null) {
            Main.setScreenCommands(this, itemActions[indexes[position]]);
        }
    }
}
