package unnamed;

import com.obvidor.mastermold.Main;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Vertical list of items, each an icon with a wrapped label, shown through a scrolling window. The
 * metric methods below dispatch only to LargeTextLayout or ImageChoice. Any other subclass fails
 * with ClassCastException.
 */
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
     * Entries flagged true are stepped over by up and down navigation. Only one flagged neighbour
     * is skipped per step.
     */
    private boolean[] selectableFlags;
    private boolean tempSelectable;
    private boolean wrapToFirst = false;
    private boolean wrapToLast = false;
    private int itemTotal;
    protected Image[] itemIcons;
    protected String[] itemLabels;
    private char[][][] wrappedLines;
    protected int drawIndex;
    /**
     * The window runs from firstVisible to lastVisible. The offsets are the tops of those items
     * relative to the body top. firstOffset goes negative when the first item is partly scrolled
     * off.
     */
    private int firstVisible;
    private int firstOffset;
    private int lastVisible;
    private int lastOffset;
    private int[] itemHeights;
    /**
     * Top of each item within the full list, used as the scroll position.
     */
    private int[] itemOffsets;
    private int iconWidth;
    private boolean[] selectedItems;
    private short[] actionIndexes;
    private static Command[][] itemCommands;
    /**
     * While true, the end-of-list checks in onKey are skipped, so up and down wrap around.
     */
    protected boolean wrapAround = false;

    public ListMenu(Image emblem, int iconAlign, String title, Image[] icons, String[] labels) {
        this(emblem, iconAlign, title, (String[])null, icons, labels, (boolean[])null);
    }

    public ListMenu(Image emblem, int iconAlign, String title, Image[] icons, String[] labels, boolean[] selectable) {
        this(emblem, iconAlign, title, (String[])null, icons, labels, selectable);
    }

    private ListMenu(Image emblem, int iconAlign, String title, String[] subtitles, Image[] icons, String[] labels, boolean[] selectable) {
        this(emblem, iconAlign, title, (String[])null, icons, labels, selectable, (boolean[])null);
    }

    /**
     * The subtitle and notify arguments are not used. The layout arrays stay null until setItems
     * runs, so painting or navigating before that fails.
     */
    private ListMenu(Image emblem, int iconAlign, String title, String[] subtitles, Image[] icons, String[] labels, boolean[] selectable, boolean[] notifyFlags) {
        super(emblem, iconAlign, title);
        boolean[] initialSelection = (boolean[])null;
        ListMenu menu = this;
        menu.selectedItems = initialSelection;
        menu.itemIcons = icons;
        menu.itemLabels = labels;
        menu.selectableFlags = selectable;
        // The static defaults are copied here, so a later setItemColors call does not change
        // existing menus.
        menu.focusTextColor = defaultFocusTextColor;
        menu.itemTextColor = defaultItemTextColor;
        menu.focusFillColor = defaultFocusFillColor;
        menu.itemFillColor = defaultItemFillColor;
    }

    protected abstract void drawItem(Graphics g, Image icon, char[][] lines, int iconWidth, int y, boolean selected, boolean selectable);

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

        // Items are drawn from firstVisible to lastVisible inclusive. Each one moves y down by its
        // own height.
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

            // A flagged item in selection mode is drawn with no icon.
            if (tempSelectable && selectedItems != null) {
                drawItem(g, null, wrappedLines[drawIndex], iconWidth, y, drawIndex == position, tempSelectable);
            } else {
                drawItem(g, itemIcons[iconIndex], wrappedLines[drawIndex], iconWidth, y, drawIndex == position, tempSelectable);
            }

            y += itemHeights[drawIndex];
            ++drawIndex;
        }

    }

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
                    this.setCommandListener((CommandListener)null);
                    commandListener.commandAction(destCommand, canvas);
                }
            } else {
                // In selection mode, select toggles the checked state of the current item.
                selectedItems[position] = !selectedItems[position];
                this.removeCommand((Command)null);
                this.removeCommand((Command)null);
                this.addCommand((Command)null);
                canvas.repaint();
            }
        } else {
            // Outside selection mode, every command, select included, is forwarded to the listener
            // with the canvas as source.
            this.setCommandListener((CommandListener)null);
            commandListener.commandAction(destCommand, canvas);
        }

    }

    public final void onKey(int keyCode) {
        int key = keyCode;
        ListMenu menu = this;
        switch (canvas.getGameAction(key)) {
            case 1:
                ListMenu upMenu = menu;
                boolean upBlocked = false;
                boolean upSkipped = false;
                if (!upMenu.wrapAround) {
                    if (upMenu.selectableFlags != null && upMenu.position > 0) {
                        if (upMenu.selectableFlags[upMenu.position - 1]) {
                            --upMenu.position;
                            upSkipped = true;
                        }

                        if (upMenu.position <= 0 && upSkipped) {
                            upBlocked = true;
                            ++upMenu.position;
                        }
                    } else if (upMenu.position == 0) {
                        upBlocked = true;
                    }
                }

                // Moves up one step, plus one more past a flagged entry. Below 0 it wraps to the
                // last item, or to the one before it if the last is flagged. For example, at
                // position 3 with entry 2 flagged, it lands on 1.
                if (!upBlocked) {
                    if (upMenu.selectableFlags != null && upMenu.position > 0) {
                        if (upMenu.selectableFlags[upMenu.position - 1]) {
                            --upMenu.position;
                        }
                    }

                    --upMenu.position;
                    if (upMenu.position < 0) {
                        upMenu.position = upMenu.itemTotal - 1;
                        if (upMenu.selectableFlags != null) {
                            if (upMenu.selectableFlags[upMenu.position]) {
                                upMenu.wrapToLast = true;
                                --upMenu.position;
                            }
                        }
                    }

                    // Landing on 1 with entry 0 flagged scrolls to the very top, so entry 0 stays
                    // in view.
                    if (upMenu.position == 1) {
                        if (upMenu.selectableFlags != null) {
                            if (upMenu.selectableFlags[upMenu.position - 1]) {
                                upMenu.wrapToFirst = true;
                            }
                        }
                    }

                    if (upMenu.wrapToFirst) {
                        upMenu.scrollTo(0);
                        upMenu.wrapToFirst = false;
                    } else if (upMenu.wrapToLast) {
                        upMenu.scrollTo(upMenu.itemTotal - 1);
                        upMenu.wrapToLast = false;
                    } else {
                        upMenu.scrollTo(upMenu.position);
                    }

                    // actionIndexes maps each item to its row of commands in itemCommands.
                    if (upMenu.actionIndexes != null) {
                        Main.setScreenCommands(upMenu, itemCommands[upMenu.actionIndexes[upMenu.position]]);
                    }

                    menu.canvas.repaint();
                }
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
            default:
                break;
            case 6:
                ListMenu downMenu = menu;
                boolean downBlocked = false;
                boolean downSkipped = false;
                if (!downMenu.wrapAround) {
                    if (downMenu.selectableFlags != null) {
                        if (downMenu.selectableFlags.length > downMenu.position + 1) {
                            if (downMenu.selectableFlags[downMenu.position + 1]) {
                                ++downMenu.position;
                                downSkipped = true;
                            }
                        } else {
                            downBlocked = true;
                        }

                        if (downMenu.position >= downMenu.itemTotal - 1 && downSkipped) {
                            downBlocked = true;
                            --downMenu.position;
                        }
                    } else if (downMenu.position >= downMenu.itemTotal - 1) {
                        downBlocked = true;
                    }
                }

                // Moves down one step, plus one more past a flagged entry, wrapping modulo
                // itemTotal. A wrap onto a flagged entry 0 lands on 1 and scrolls to the top.
                if (!downBlocked) {
                    if (downMenu.selectableFlags != null) {
                        if (downMenu.selectableFlags[(downMenu.position + 1) % downMenu.itemTotal]) {
                            downMenu.position = (downMenu.position + 1) % downMenu.itemTotal;
                        }
                    }

                    downMenu.position = (downMenu.position + 1) % downMenu.itemTotal;
                    if (downMenu.position == 0) {
                        if (downMenu.selectableFlags != null) {
                            if (downMenu.selectableFlags[downMenu.position]) {
                                downMenu.wrapToFirst = true;
                                ++downMenu.position;
                            }
                        }
                    }

                    // When the item below is the flagged last entry, the view scrolls to the end
                    // so that entry shows too.
                    if (downMenu.position == downMenu.itemTotal - 2) {
                        if (downMenu.selectableFlags != null) {
                            if (downMenu.selectableFlags[downMenu.position + 1]) {
                                downMenu.wrapToLast = true;
                            }
                        }
                    }

                    if (downMenu.position == 1) {
                        if (downMenu.selectableFlags != null) {
                            if (downMenu.selectableFlags[downMenu.position - 1]) {
                                downMenu.wrapToFirst = true;
                            }
                        }
                    }

                    if (downMenu.wrapToFirst) {
                        downMenu.scrollTo(0);
                        downMenu.wrapToFirst = false;
                    } else if (downMenu.wrapToLast) {
                        downMenu.scrollTo(downMenu.itemTotal - 1);
                        downMenu.wrapToLast = false;
                    } else {
                        downMenu.scrollTo(downMenu.position);
                    }

                    if (downMenu.actionIndexes != null) {
                        Main.setScreenCommands(downMenu, itemCommands[downMenu.actionIndexes[downMenu.position]]);
                    }

                    menu.canvas.repaint();
                }
                break;
            case 8:
                menu.commandListener.commandAction(List.SELECT_COMMAND, menu.canvas);
        }

        // Any key rebuilds the commands in selection mode. The repaint covers changes to the
        // checked state and to the command set.
        if (menu.selectedItems != null) {
            this.removeCommand((Command)null);
            this.removeCommand((Command)null);
            this.addCommand((Command)null);
        }

        if (menu.selectedItems != null || menu.actionIndexes != null) {
            menu.canvas.repaint();
        }

    }

    /**
     * Sets the position and scrolls to it. It repaints only in selection mode.
     */
    public final void setSelectedIndex(int index) {
        position = index;
        if (selectedItems != null) {
            this.removeCommand((Command)null);
            this.removeCommand((Command)null);
            this.addCommand((Command)null);
            canvas.repaint();
        }

        this.scrollTo(index);
    }

    public void dispose() {
        if (itemIcons != null) {
            for(int i = 0; i < itemIcons.length; ++i) {
                itemIcons[i] = null;
            }
        }

        itemIcons = null;

        // Relies on setItems having filled wrappedLines for all itemTotal items.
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

    /**
     * Defaults are read only by constructors that run after this call.
     */
    public static void setItemColors(int focusTextColor, int itemTextColor, int focusFillColor, int itemFillColor) {
        defaultFocusTextColor = focusTextColor;
        defaultItemTextColor = itemTextColor;
        defaultFocusFillColor = focusFillColor;
        defaultItemFillColor = itemFillColor;
    }

    // moves the visible window so that the given item is shown
    private void scrollTo(int index) {

        // An item above the window, or a first item cut off at the top, becomes the top item at
        // offset 0.
        if (index < firstVisible || index == firstVisible && firstOffset < 0) {
            firstVisible = index;
            firstOffset = 0;
            updateWindow();
        }
        else            if (index > lastVisible || index == lastVisible && lastOffset + itemHeights[lastVisible] > bodyHeight) {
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
            // Scroll value is the content offset of the body top. In the example above it is
            // 120+20 = 140.
            this.setScrollFilled(itemOffsets[firstVisible] - firstOffset);
        }

    }

    private void updateWindow() {
        int last = firstVisible;

        int offset;
        // Walks forward while the current item ends inside the body. lastVisible ends as the first
        // item that does not fit fully, or the final item. For example, body 100 with 40 pixel
        // items from offset 0 stops at item 2 with offset 80, partly cut off.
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
        // Item count comes from labels. icons must not be longer than labels, or the size arrays
        // overflow. Outside selection mode, icons must cover every item.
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
            // itemIcons refers to the caller's array, so dropping an icon nulls the caller's entry
            // too.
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
        for(i = 0; i < itemTotal; ++i) {
            // Wrap width is the content width minus the subclass margin and the widest icon. The
            // subclass combines icon height and text height into the item height.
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

            // Scroll range is the total height after rewrapping.
            this.setScrollbar(contentWidth - 8, headerHeight, bodyHeight, 0, height);
        } else {
            // A list that fits is centred. For example, body 200 with items totalling 120 pixels
            // shifts every offset down by 40.
            int topMargin = (bodyHeight - totalHeight) / 2;

            for(i = 0; i < itemTotal; ++i) {
                itemOffsets[i] += topMargin;
            }
        }

        firstVisible = 0;
        // Starts at the top: offset 0 when scrolling, or the centring margin otherwise.
        firstOffset = itemOffsets[firstVisible];
        this.updateWindow();
    }

    /**
     * itemCommands is static and shared by every ListMenu. The current item's commands apply at
     * once.
     */
    public final void setActions(short[] indexes, Command[][] itemActions) {
        actionIndexes = indexes;
        itemCommands = itemActions;
        if (indexes != null) {
            Main.setScreenCommands(this, itemActions[indexes[position]]);
        }
    }
}
