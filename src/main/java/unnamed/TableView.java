package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Table stored column-first (cells[col][row]). It shows a window of whole columns and scrolls
 * vertically by rows, while LEFT/RIGHT page through the columns.
 */
public final class TableView extends BaseScreen {
/**
 * SCREEN VARIABLES
 */
	private String title;
	private int titleColor, titleBgColor, titleX, titleHeight;
	private String[] headers;
	private int headerColor, headerBgColor;
	private String[][] cells;
	private int rowCount;
	private int[][] cellColors;
	private int cellBgColor, rowHeight;
	
	private int firstColumn, lastColumn, visibleColumns, columnWidth;

	private String[] footer;
	private char[][][] footerLines;
	private Image centerIcon, leftArrow, rightArrow;
    private int[] footerColors;
	private int footerBgColor, centerX, centerIconY, leftArrowX, leftArrowY, rightArrowX, rightArrowY,
		footerHeight, arrowBandHeight;
	
	// List Scroll
	private int scrollOffset = 0, contentHeight;
	
    public TableView(Image emblem, int iconAlign, String title, String tableTitle, String[] headers, String[][] elements, String[] footer,
			Image centerIcon, Image leftArrow, Image rightArrow) {
        super(false);
		this.title = tableTitle;
		this.headers = headers;
		this.cells = elements;
		this.footer = footer;
		this.centerIcon = centerIcon;
		this.leftArrow = leftArrow;
		this.rightArrow = rightArrow;
		setContent(emblem, iconAlign, title);
		onLayout();
	}

    /**
     * LAYOUT, CLEARS & INSTANTIATES THE CONTENT
    **/
	public final void onLayout() {
		// Title
		if (title != null) {
			title = TextUtils.truncate(title, textFont, this.canvasWidth - 4, ".");
			titleX = (canvasWidth - textFont.stringWidth(title)) / 2;
			// Adds 2 pixels of padding above and below the title text, matching the +2 draw offset
			// in paintContent.
			titleHeight = textFont.getHeight() + (2 << 1);
		} else {
			title = null; titleHeight = 0;
		}
		
		// Columns
		rowHeight = font.getHeight() + 2;
		columnWidth = 0; rowCount = 0;
		// Get maximum row and column width
		if (headers != null) {
			for (int i = 0; i < headers.length; i++) {
				int width = font.stringWidth(headers[i]);
				if (width > columnWidth) columnWidth = width;
			}
		}
		// All columns share one width, taken from the widest header or cell text. rowCount is the
		// longest column, so shorter columns leave blank cells at the bottom.
		for (int col = 0; col < cells.length; col++) {
			for (int row = 0; row < cells[col].length; row++) {
				int width = font.stringWidth(cells[col][row]);
				if (width > columnWidth) columnWidth = width;
			}
			if (cells[col].length > rowCount) rowCount = cells[col].length;
		}
		// Adds 5 pixels on each side, so a widest text of 30 gives a columnWidth of 40.
		columnWidth = columnWidth + (5 << 1); // Padding
		
		// Amount of columns visible (table view)
		visibleColumns = (contentWidth - (4 << 1)) / columnWidth;
		// Only whole columns count. For example, contentWidth 128 and columnWidth 40 give (128 -
		// 8) / 40 = 3. The window starts at column 0, and lastColumn is clamped to the last index
		// when there are fewer columns.
		firstColumn = 0; lastColumn = visibleColumns - 1;
		lastColumn = visibleColumns < cells.length ? visibleColumns - 1 : cells.length - 1;
		
		// Get Footer line break
		if (footer != null) {
			footerLines = new char[footer.length][][];
			for (int i = 0; i < footer.length; i++) {
				footerLines[i] = TextUtils.wrapText(footer[i].toCharArray(), font, contentWidth - (4 << 1), 10);
			}
		} else { footerLines = null; }
		
		// Adjust for browse arrows
		if (this.visibleColumns < this.cells.length) {
			// Calculate X position (considering padding)
			this.centerX = (this.contentWidth - (4 << 1)) / 2;
			// Take the biggest height of the three items as a reference
			this.arrowBandHeight = this.centerIcon == null ? 0 : this.centerIcon.getHeight();
			// Get the X position of the arrows
			int halfIconWidth = this.centerIcon == null ? 0 : this.centerIcon.getWidth() / 2;
			
			int leftHeight = this.leftArrow == null ? this.textFont.getHeight() : this.leftArrow.getHeight();
			if (leftHeight > arrowBandHeight) arrowBandHeight = leftHeight;
			// Arrows sit 5 pixels beside the center icon. Without an image, the width of the '<'
			// character is used.
			this.leftArrowX = this.centerX - halfIconWidth - 5 - (this.leftArrow == null ? this.textFont.charWidth('<') : this.leftArrow.getWidth());
			
			this.rightArrowX = this.centerX + halfIconWidth + 5;
			int rightHeight = this.rightArrow == null ? this.textFont.getHeight() : this.rightArrow.getHeight();
			if (rightHeight > arrowBandHeight) arrowBandHeight = rightHeight;
			// The band is the tallest of the icon and arrows, plus 3 pixels above and below. Each
			// item is centered vertically, so a band of 26 and an arrow of 12 give a Y of 7.
			arrowBandHeight += (3 << 1); // Height of the arrow band (considering padding)
			// Get the Y position of the arrows
			if (this.centerIcon != null) this.centerIconY = (this.arrowBandHeight
				- this.centerIcon.getHeight()) / 2;
			this.leftArrowY = (this.arrowBandHeight - leftHeight) / 2;
			this.rightArrowY = (this.arrowBandHeight - rightHeight) / 2;
		} else { this.arrowBandHeight = 0; }
		
		// Get scroll content height
		this.contentHeight = this.headers != null ? this.rowHeight * (this.rowCount + 1) : this.rowHeight * this.rowCount;
		// contentHeight counts the header row when present, every row, and all wrapped footer
		// lines. The DOWN scroll limit in onKey depends on it.
		if (footerLines != null) {
			this.footerHeight = 0; // Footer
			for (int i = 0; i < this.footerLines.length; i++)
				this.footerHeight = this.footerHeight + (this.footerLines[i].length * this.font.getHeight());
			this.contentHeight += this.footerHeight; // Add footer height
		}
		
		// Use scrollbars
		if (this.titleHeight + this.contentHeight + this.arrowBandHeight > this.bodyHeight)
			setScrollbar(this.contentWidth - (4 << 1), this.headerHeight + this.titleHeight,
			this.bodyHeight - this.titleHeight - this.arrowBandHeight, 0, this.contentHeight);
	}

	/**
	 * The table and footer move with the translation. The arrow band and title undo the translation so
	 * they stay fixed on screen. The title is painted last so it covers rows scrolled beneath it.
	 */
	public final void paintContent(Graphics g) {
		// Move Scroll Offset
		g.translate(0, this.scrollOffset);
		// Paint Table Header & Cells
		int contentOffset = this.headerHeight + this.titleHeight;
		if (this.headers != null) {
			// Paint table header
			g.setFont(this.textFont);
			g.setColor(this.headerBgColor);
			g.fillRect(0, contentOffset, this.canvasWidth, this.rowHeight);
			g.setColor(this.headerColor);
			// X offset of the table headers
			int x = this.columnWidth / 2;
			// headers needs an entry for every column index of cells.
			for (int i = this.firstColumn; i <= this.lastColumn; i++) {
				g.drawString(this.headers[i], x, contentOffset + 1, Graphics.TOP | Graphics.HCENTER);
				x += this.columnWidth;
			} // Break line
			contentOffset = contentOffset + this.rowHeight;
		}
		// Paint table cells background
		g.setFont(this.font);
		g.setColor(this.cellBgColor);
		g.fillRect(0, contentOffset, this.contentWidth, this.rowHeight * this.rowCount);
		for (int row = 0; row < this.rowCount; row++) {
			int x = this.columnWidth / 2;
			for (int col = this.firstColumn; col <= this.lastColumn; col++) {
				// cellColors must have the same [col][row] shape as cells.
				if (row < this.cells[col].length) {
					g.setColor(this.cellColors[col][row]);
					g.drawString(this.cells[col][row], x, contentOffset + 1, Graphics.TOP | Graphics.HCENTER);
				}
				x += columnWidth;
			} // Break line
			contentOffset += this.rowHeight;
		}
		// Paint Footer lines
		if (this.footerLines != null) {
			g.setColor(this.footerBgColor);
			g.fillRect(0, contentOffset, this.contentWidth, this.footerHeight);
			for (int footLabel = 0; footLabel < this.footerLines.length; footLabel++) {
				// footerColors needs one color per footer string, and all wrapped lines of that
				// string share it.
				g.setColor(this.footerColors[footLabel]);
				for (int i = 0; i < this.footerLines[footLabel].length; i++) {
					g.drawChars(this.footerLines[footLabel][i], 0, this.footerLines[footLabel][i].length, 0, contentOffset, Graphics.TOP | Graphics.LEFT);
					// Break line
					contentOffset += this.font.getHeight();
				}
			}
		}
		// Paint Browse arrows
		if (visibleColumns < cells.length) {
			contentOffset = this.usableHeight - this.arrowBandHeight;
			g.setColor(this.footerBgColor);
			g.fillRect(0, -g.getTranslateY() + contentOffset, this.canvasWidth, this.arrowBandHeight);
			// Color black for all items except Center Icon
			g.setFont(this.textFont);
			g.setColor(0);
			if (this.centerIcon != null) g.drawImage(this.centerIcon, this.centerX, -g.getTranslateY() + contentOffset
				+ this.centerIconY, Graphics.TOP | Graphics.HCENTER);
			// An arrow only shows when there is a column page in that direction.
			if (firstColumn > 0) {
				if (this.leftArrow == null) // Draw '<'
					g.drawChar('<', this.leftArrowX, -g.getTranslateY() + contentOffset + this.leftArrowY, Graphics.TOP | Graphics.LEFT);
				else g.drawImage(this.leftArrow, this.leftArrowX, -g.getTranslateY() + contentOffset + this.leftArrowY, Graphics.TOP | Graphics.LEFT);
			}
			if (lastColumn < cells.length - 1) {
				if (this.rightArrow == null) // Draw '>'
					g.drawChar('>', this.rightArrowX, -g.getTranslateY() + contentOffset + this.rightArrowY, Graphics.TOP | Graphics.LEFT);
				else g.drawImage(this.rightArrow, this.rightArrowX, -g.getTranslateY() + contentOffset + this.rightArrowY, Graphics.TOP | Graphics.LEFT);
			}
		}
		// Paint table title
		if (title != null) {
			g.setFont(textFont);
			g.setColor(titleBgColor);
			g.fillRect(0, -g.getTranslateY() + headerHeight, canvasWidth, titleHeight);
			g.setColor(titleColor);
			g.drawString(title, titleX, -g.getTranslateY() + headerHeight + 2, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	public final void onKey(final int key) {
		switch ( canvas.getGameAction(key) ) {
		case Canvas.UP:
			if (scrollVisible) {
				// Scroll up by one row, and use scrollbars
				scrollOffset += rowHeight;
				if (scrollOffset > 0)
					scrollOffset = 0;
				setScrollFilled( -scrollOffset );
			} else return;
			break;
		case Canvas.DOWN:
			if (scrollVisible) {
				// Scroll down by one row, and use scrollbars
				scrollOffset -= rowHeight;
				// The lowest offset puts the end of the table at the bottom of the body, above the
				// arrow band. The offset stays at or below 0, and setScrollFilled receives the
				// positive distance scrolled.
				if (scrollOffset < bodyHeight - titleHeight - contentHeight - arrowBandHeight)
					scrollOffset = bodyHeight - titleHeight - contentHeight - arrowBandHeight;
				setScrollFilled( -scrollOffset );
			} else return;
			break;
		case Canvas.LEFT:
			if (visibleColumns < cells.length) {
				if (firstColumn > 0) {
					// firstColumn moves in steps of visibleColumns starting from 0, so it never
					// goes below 0. For example, 7 columns with 3 visible give pages 0-2, 3-5 and
					// 6-6.
					firstColumn -= visibleColumns;
					lastColumn = firstColumn + visibleColumns - 1;
					if (lastColumn >= cells.length)
						lastColumn = cells.length - 1;
				} else return;
			} else return;
			break;
		case Canvas.RIGHT:
			if (visibleColumns < cells.length) {
				if (lastColumn < cells.length - 1) {
					firstColumn += visibleColumns;
					lastColumn += visibleColumns;
					// Only the last page can be partial, so lastColumn is clamped to the last
					// index.
					if (lastColumn >= cells.length)
						lastColumn = cells.length - 1;
				} else return;
			} else return;
			break;
		case Canvas.FIRE: // Select
			commandListener.commandAction(List.SELECT_COMMAND, canvas); return;
		// Keys that change nothing return early, so only actual moves reach the repaint.
		default: return;
		}
		canvas.repaint();
	}
	
	/**
	 * Color information
	 * @param values {base color 1, base color 2, titleColor, titleBgColor, headerColor, headerBgColor, cellBgColor, footerBgColor}
	 * @param cellCols {rgb values}
	 * @param footerCols {rgb values}
	*/
	public final void setColors(int[] values, int[][] cellCols, int[] footerCols) {
		// values needs at least 8 entries, in the order given above.
		setColors(values[0], values[1]);
		titleColor = values[2];
		titleBgColor = values[3];
		headerColor = values[4];
		headerBgColor = values[5];
		
		cellBgColor = values[6];
		footerBgColor = values[7];
		cellColors = cellCols;
		footerColors = footerCols;
	}
}
