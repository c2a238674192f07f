/*
 * Lays out a list of icons as a grid of equal cells, draws it with a cursor image or highlight
 * behind the focused cell, and moves that focus with the game keys, wrapping at the edges. The
 * constructor sizes the cells from the largest image and then calls onLayout, which picks the
 * column count, copies the flat icon, selected-icon and label arrays into row-major grids and
 * works out each cell's centre. paintContent, onKey and scrollToCursor read those results. Grids,
 * images and sizes are static, so the last GridMenu built or laid out sets them for all instances,
 * while the cursor and scroll offsets belong to each instance.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class GridMenu extends ImageItem {
    /**
     * Upper bound on columns; onLayout lowers it further while the cells are wider than
     * contentWidth. Changed through setMaxColumns and read at the next layout.
     */
    private static int maxColumns = 3;
    /**
     * Row-major copies of the flat arrays made by onLayout; a cell past the last item holds null,
     * and paintContent and onKey treat null cells as empty.
     */
    private static Image[][] iconGrid;
    private static Image[] icons;
    private static Image[][] selectedIconGrid;
    private static Image[] selectedIcons;
    private static String[] labels;
    private static String[][] labelGrid;
    private static Image cursorImage;
    /**
     * Fill colour of the focus rectangle, used when there is no cursor image and highlighting is
     * on.
     */
    private int highlightColor = 11994665;
    private static int itemCount;
    private static int cellWidth;
    private static int cellHeight;
    private static int rowCount;
    private static int columnCount;
    private static int gridWidth;
    private static int gridHeight;
    /**
     * Centre x of each column and centre y of each row in content coordinates; offsetX and offsetY
     * are subtracted at draw time.
     */
    private static int[] columnX;
    private static int[] rowY;
    private int cursorRow;
    private int cursorColumn;
    /**
     * Scroll offsets set by scrollToCursor and subtracted from every draw position in
     * paintContent.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Static, so turning it off affects every GridMenu; it is read only when no cursor image was
     * given.
     */
    private static boolean highlightEnabled = true;

    public GridMenu(Image titleEmblem, int iconAlign, String[] itemLabels, Image[] itemNormalIcons, Image[] itemSelectedIcons, Image selectionCursor) {
        // The first label is shown at start, matching the cursor's default cell at row 0, column
        // 0.
        super(titleEmblem, iconAlign, itemLabels[0], 1);
        if (itemNormalIcons == null) {
            System.out.println("==================================================");
            System.out.println("ERROR: imgIconosNoSeleccionados NO PUEDE SER NULL");
            System.out.println("==================================================");
        }

        if (itemNormalIcons.length != itemLabels.length) {
            System.out.println("==================================================");
            System.out.println("ERROR: El numero de iconos NO COINCIDE con el numero de elementos");
            System.out.println("==================================================");
        }

        if (itemSelectedIcons != null && itemNormalIcons.length != itemSelectedIcons.length) {
            System.out.println("==================================================");
            System.out.println("ERROR: El numero de iconosNoSeleccionados NO COINCIDE con el numero de iconosSeleccionados");
            System.out.println("==================================================");
        }

        // The arrays are kept by reference, not copied; each onLayout call rebuilds the grids from
        // them.
        icons = itemNormalIcons;
        selectedIcons = itemSelectedIcons;
        labels = itemLabels;
        itemCount = itemNormalIcons.length;
        cursorImage = selectionCursor;
        cellHeight = 0;
        cellWidth = 0;

        // A cell must hold the largest image of any kind, so width and height take the maximum
        // over normal and selected icons; a null normal icon skips its selected icon too.
        for (int i = 0; i < itemNormalIcons.length; ++i) {
            if (itemNormalIcons[i] != null) {
                if (itemNormalIcons[i].getHeight() > cellHeight) {
                    cellHeight = itemNormalIcons[i].getHeight();
                }

                if (itemNormalIcons[i].getWidth() > cellWidth) {
                    cellWidth = itemNormalIcons[i].getWidth();
                }

                if (itemSelectedIcons != null && itemSelectedIcons[i] != null) {
                    if (itemSelectedIcons[i].getHeight() > cellHeight) {
                        cellHeight = itemSelectedIcons[i].getHeight();
                    }

                    if (itemSelectedIcons[i].getWidth() > cellWidth) {
                        cellWidth = itemSelectedIcons[i].getWidth();
                    }
                }
            }
        }

        // The cursor image is drawn centred on the cell, so it also widens the cell if it is
        // larger.
        if (cursorImage != null) {
            if (cursorImage.getHeight() > cellHeight) {
                cellHeight = cursorImage.getHeight();
            }

            if (cursorImage.getWidth() > cellWidth) {
                cellWidth = cursorImage.getWidth();
            }
        }

        // Adds a 6 pixel margin on each side, once, so onLayout can run again on the same cells.
        // For example, 32 pixel icons give 44 pixel cells.
        cellWidth += 12;
        cellHeight += 12;
        this.onLayout();
    }

    /**
     * Chooses columns, then rows by rounded-up division. For example, 7 items, maxColumns 3, 44
     * pixel cells and contentWidth 120: 3 columns need 132 pixels, so it drops to 2, giving 4
     * rows, gridWidth 88 and gridHeight 176.
     */
    public final void onLayout() {
        if (itemCount > maxColumns) {
            columnCount = maxColumns;

            while (cellWidth * columnCount > contentWidth) {
                --columnCount;
            }
        } else {
            columnCount = itemCount;
        }

        rowCount = itemCount / columnCount;
        if (itemCount % columnCount != 0) {
            ++rowCount;
        }

        gridWidth = columnCount * cellWidth;
        gridHeight = rowCount * cellHeight;
        // If the grid is taller than the body, columns are chosen again for a width 8 pixels
        // narrower, the strip passed to setScrollbar at x = contentWidth - 8, and rows and grid
        // size are redone. With contentWidth 120, 2 columns of 44 still fit in 112.
        if (bodyHeight < gridHeight) {
            // leave room for the scrollbar
            if (itemCount > maxColumns) {
                columnCount = maxColumns;

                while (cellWidth * columnCount > contentWidth - 8) {
                    --columnCount;
                }
            }

            rowCount = itemCount / columnCount;
            if (itemCount % columnCount != 0) {
                ++rowCount;
            }

            gridWidth = columnCount * cellWidth;
            gridHeight = rowCount * cellHeight;
            this.setScrollbar(contentWidth - 8, headerHeight, bodyHeight, 0, gridHeight);
        }

        int index = 0;
        // Fills row by row, so the cell at row r, column c holds item r * columnCount + c, the
        // same number onKey stores in position. An index past the end raises
        // ArrayIndexOutOfBoundsException and a null array raises NullPointerException; both leave
        // the cell null, so 7 items in 2 columns leave cell [3][1] empty.
        iconGrid = new Image[rowCount][columnCount];

        int row;
        int col;
        for (row = 0; row < rowCount; ++row) {
            for (col = 0; col < columnCount; ++col) {
                try {
                    iconGrid[row][col] = icons[index];
                } catch (NullPointerException e) {
                    iconGrid[row][col] = null;
                } catch (ArrayIndexOutOfBoundsException e) {
                    iconGrid[row][col] = null;
                }

                ++index;
            }
        }

        index = 0;
        // Without selected icons this grid stays null and paintContent falls back to the normal
        // icon for the focused cell.
        if (selectedIcons != null) {
            selectedIconGrid = new Image[rowCount][columnCount];

            for (row = 0; row < rowCount; ++row) {
                for (col = 0; col < columnCount; ++col) {
                    try {
                        selectedIconGrid[row][col] = selectedIcons[index];
                    } catch (NullPointerException e) {
                        selectedIconGrid[row][col] = null;
                    } catch (ArrayIndexOutOfBoundsException e) {
                        selectedIconGrid[row][col] = null;
                    }

                    ++index;
                }
            }
        } else {
            selectedIconGrid = null;
        }

        // The label grid feeds setContent, which receives the label of the cell under the cursor.
        if (labels != null) {
            labelGrid = new String[rowCount][columnCount];
            index = 0;

            for (row = 0; row < rowCount; ++row) {
                for (col = 0; col < columnCount; ++col) {
                    try {
                        labelGrid[row][col] = labels[index];
                    } catch (NullPointerException e) {
                        labelGrid[row][col] = null;
                    } catch (ArrayIndexOutOfBoundsException e) {
                        labelGrid[row][col] = null;
                    }

                    ++index;
                }
            }
        }

        columnX = new int[columnCount];
        rowY = new int[rowCount];
        // Columns are centred horizontally: with contentWidth 120, gridWidth 88 and 44 pixel
        // cells, the first centre is 16 + 22 = 38 and the next 82.
        columnX[0] = (contentWidth - gridWidth) / 2 + cellWidth / 2;

        for (row = 1; row < columnX.length; ++row) {
            columnX[row] = columnX[row - 1] + cellWidth;
        }

        // A grid that fits is centred vertically under the header; a taller one starts just below
        // the header and is reached by scrolling.
        if (gridHeight < bodyHeight) {
            rowY[0] = headerHeight + (bodyHeight - gridHeight) / 2 + cellHeight / 2;

            for (row = 1; row < rowY.length; ++row) {
                rowY[row] = rowY[row - 1] + cellHeight;
            }
        } else {
            rowY[0] = headerHeight + cellHeight / 2;

            for (row = 1; row < rowY.length; ++row) {
                rowY[row] = rowY[row - 1] + cellHeight;
            }
        }

    }

    /**
     * Only cells with a normal icon are drawn, highlight included. Each image is centred on its
     * cell's centre point.
     */
    public final void paintContent(Graphics g) {

        for (int row = 0; row < rowCount; ++row) {
            for (int col = 0; col < columnCount; ++col) {
                if (iconGrid[row][col] != null) {
                    // The cursor image, or the cell-sized rounded rectangle with arc 10, is drawn
                    // before the icon so the icon stays on top; the selected icon is preferred
                    // when the grid and cell have one.
                    if (row == cursorRow && col == cursorColumn) {
                        if (cursorImage != null) {
                            g.drawImage(cursorImage, columnX[col] - offsetX, rowY[row] - offsetY, Graphics.HCENTER | Graphics.VCENTER);
                        } else if (highlightEnabled) {
                            g.setColor(highlightColor);
                            g.fillRoundRect(columnX[col] - offsetX - cellWidth / 2, rowY[row] - offsetY - cellHeight / 2, cellWidth, cellHeight, 10, 10);
                        }

                        if (selectedIconGrid != null && selectedIconGrid[row][col] != null) {
                            g.drawImage(selectedIconGrid[row][col], columnX[col] - offsetX, rowY[row] - offsetY, Graphics.HCENTER | Graphics.VCENTER);
                        } else if (iconGrid[row][col] != null) {
                            g.drawImage(iconGrid[row][col], columnX[col] - offsetX, rowY[row] - offsetY, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    } else if (iconGrid[row][col] != null) {
                        g.drawImage(iconGrid[row][col], columnX[col] - offsetX, rowY[row] - offsetY, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
            }
        }

    }

    /**
     * Each arrow branch moves the cursor, skips empty cells, then stores position, scrolls to the
     * cursor, passes the new cell's label to setContent and repaints. The examples below use 7
     * items in 3 columns, where row 2 holds one item in column 0.
     */
    public final void onKey(int keyCode) {
        switch (canvas.getGameAction(keyCode)) {
            // Leaving row 0 wraps to the last row, then climbs past empty cells: from row 0,
            // column 2, row 2 is empty there, so the cursor lands on row 1.
            case Canvas.UP:
                if (cursorRow - 1 < 0) {
                    cursorRow = rowCount - 1;

                    while (iconGrid[cursorRow][cursorColumn] == null) {
                        --cursorRow;
                    }
                } else {
                    --cursorRow;
                }

                // Row-major index of the cell, in the same order onLayout used to fill it; row 1,
                // column 2 gives 5.
                position = cursorRow * columnCount + cursorColumn;
                scrollToCursor();
                setContent(icon, iconAlign, labelGrid[cursorRow][cursorColumn]);
                canvas.repaint();
            // The UP branch reaches here by falling through and ends on this return.
            default:
                return;
            // At column 0 the cursor goes to the last column of the row above, or from row 0 to
            // the bottom-right cell, then steps left past empty cells: from row 0, column 0 it
            // tries row 2, columns 2 and 1, and stops on column 0.
            case Canvas.LEFT:
                if (cursorColumn - 1 < 0) {
                    cursorColumn = columnCount - 1;
                    if (cursorRow - 1 >= 0) {
                        --cursorRow;
                    } else {
                        cursorRow = rowCount - 1;
                        cursorColumn = columnCount - 1;
                    }

                    while (iconGrid[cursorRow][cursorColumn] == null) {
                        --cursorColumn;
                    }
                } else {
                    --cursorColumn;
                }

                position = cursorRow * columnCount + cursorColumn;
                scrollToCursor();
                setContent(icon, iconAlign, labelGrid[cursorRow][cursorColumn]);
                canvas.repaint();
                return;
            // At the last column the cursor goes to column 0 of the next row, or to 0,0 from the
            // last row. Inside a row, an empty cell to the right also wraps to 0,0, so row 2,
            // column 0 moves to the first item.
            case Canvas.RIGHT:
                if (cursorColumn + 1 >= columnCount) {
                    if (cursorRow + 1 < rowCount) {
                        cursorColumn = 0;
                        ++cursorRow;
                    } else {
                        cursorColumn = 0;
                        cursorRow = 0;
                    }

                    while (iconGrid[cursorRow][cursorColumn] == null) {
                        ++cursorColumn;
                    }
                } else if (iconGrid[cursorRow][cursorColumn + 1] != null) {
                    ++cursorColumn;
                } else {
                    cursorColumn = 0;
                    cursorRow = 0;
                }

                position = cursorRow * columnCount + cursorColumn;
                scrollToCursor();
                setContent(icon, iconAlign, labelGrid[cursorRow][cursorColumn]);
                canvas.repaint();
                break;
            // Down moves only onto a cell with an icon; otherwise it wraps to row 0 in the same
            // column, as from row 1, column 1 where row 2 is empty.
            case Canvas.DOWN:
                if (cursorRow + 1 < rowCount) {
                    if (iconGrid[cursorRow + 1][cursorColumn] != null) {
                        ++cursorRow;
                    } else {
                        cursorRow = 0;
                    }
                } else {
                    cursorRow = 0;
                }

                position = cursorRow * columnCount + cursorColumn;
                scrollToCursor();
                setContent(icon, iconAlign, labelGrid[cursorRow][cursorColumn]);
                canvas.repaint();
                return;
            // Fire reports List.SELECT_COMMAND to the command listener with the canvas as source;
            // the chosen item is in position.
            case Canvas.FIRE:
                commandListener.commandAction(List.SELECT_COMMAND, canvas);
        }

    }

    /**
     * The grids are static, so clearing their cells and the centre arrays here empties them for
     * every GridMenu until onLayout runs again.
     */
    public final void dispose() {
        int row;
        for (row = 0; row < rowCount; ++row) {
            for (int col = 0; col < columnCount; ++col) {
                iconGrid[row][col] = null;
                labelGrid[row][col] = null;
                if (selectedIconGrid != null) {
                    selectedIconGrid[row][col] = null;
                }
            }
        }

        cursorImage = null;
        columnX = null;
        rowY = null;
        super.dispose();
    }

    // scrolls so that the cell under the cursor is visible
    private void scrollToCursor() {
        // The cursor's first column or row resets the scroll to 0. Otherwise the scroll moves only
        // when a cell edge leaves the view, just far enough to show it. For example, rowY 300,
        // cellHeight 44, bodyHeight 200 and header 20 put the bottom edge at 322, past 220, so
        // offsetY becomes 102.
        if (progressVisible) {
            if (cursorColumn == 0) {
                offsetX = 0;
            } else if (columnX[cursorColumn] + cellWidth / 2 > contentWidth + offsetX) {
                offsetX = columnX[cursorColumn] + cellWidth / 2 - contentWidth;
            } else if (columnX[cursorColumn] - cellWidth / 2 < offsetX) {
                offsetX = columnX[cursorColumn] - cellWidth / 2;
            }

            this.setProgressFilled(offsetX);
        }

        if (scrollVisible) {
            if (cursorRow == 0) {
                offsetY = 0;
            } else if (rowY[cursorRow] + cellHeight / 2 > bodyHeight + headerHeight + offsetY) {
                offsetY = rowY[cursorRow] + cellHeight / 2 - bodyHeight - headerHeight;
            } else if (rowY[cursorRow] - cellHeight / 2 < offsetY + headerHeight) {
                offsetY = rowY[cursorRow] - cellHeight / 2 - headerHeight;
            }

            this.setScrollFilled(offsetY);
        }

    }

    /**
     * Inverse of the position formula: index 5 with 3 columns puts the cursor on row 1, column 2
     * and passes that cell's label to setContent.
     */
    public final void setSelectedIndex(int index) {
        position = index;
        cursorRow = position / columnCount;
        cursorColumn = position % columnCount;
        this.setContent(icon, iconAlign, labelGrid[cursorRow][cursorColumn]);
    }

    /**
     * Takes effect at the next onLayout, for every GridMenu.
     */
    public static void setMaxColumns(int mc) {
        maxColumns = mc;
    }

    public static void setHighlightEnabled(boolean highlight) {
        highlightEnabled = highlight;
    }

    public final void setHighlightColor(int color) {
        this.highlightColor = color;
    }
}
