package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Text screen with a bottom page bar holding arrows plus either dot images or an "n/p" counter.
 * LEFT and RIGHT only forward commands to the listener and never change currentPage here.
 */
public final class PageSelector extends BaseScreen {
/**
 * SCREEN VARIABLES
 */
	private int barColor = 0xFFFFFF, lineColor = 0x9F0610, textColor = 0x000000;
	private Image icon;
	private String label;
	private int iconHeight, lineCount, lineHeight, totalHeight;
	private char[][] labelChars;
	
	private int scrollOffset = 0, // List Scroll
		currentPage, pageCount;
	
	private String pageText;
	private int barTop, barHeight, width;
	private Image[] pageImages;
	private Image dotOn, dotOff, leftArrow, rightArrow;
	private int dotsWidth;
	private boolean useImages = false;
	private int dotsY, dotsX;
	
    public PageSelector(Image emblem, int iconAlign, String title, Image icon, String label, int currentPage, int pageCount, Image[] pageImages) {
		super(false);
		setContent(emblem, iconAlign, title);
		this.icon = icon;
		this.label = label;
		this.currentPage = currentPage;
		this.pageCount = pageCount;
		this.pageImages = pageImages;
		// Calculate label and create page string
		pageText = new StringBuffer().append(currentPage + 1).append("/").append(pageCount).toString();
		// If icon is not null, calculate his |height|
		if (icon != null) iconHeight = icon.getHeight();
		else iconHeight = 0;
		onLayout(); 
	}

	public final void onLayout() {
		totalHeight = icon != null ? iconHeight + (2 << 1) : 0; // Calc icon height
		if (pageImages != null) {
			// pageImages order is 0 left arrow, 1 right arrow, 2 current dot, 3 other dot. It
			// needs at least 4 entries once both arrows are present.
			if (pageImages[0] != null && pageImages[1] != null) {
				
				// Arrows
				leftArrow = pageImages[0];
				rightArrow = pageImages[1];
				
				// Dots
				dotOn = pageImages[2];
				dotOff = pageImages[3];
				
				// Obtain maximum dims
				int maxWidth = 0, maxHeight = 0;
				for (int i = 0; i < 4; i++) {
					if (pageImages[i] != null) {
						if (pageImages[i].getWidth() > maxWidth)
							maxWidth = pageImages[i].getWidth();
						if (pageImages[i].getHeight() > maxHeight)
							maxHeight = pageImages[i].getHeight();
					}
				}
				width = contentWidth;

				// Check if the width of dots can be drawn completely
				if (dotOn != null && dotOff != null) {
					// Shift binds after +, so the padding is (pageCount + 1) * 2. For example, 5
					// pages with 8-pixel dots give 8 + 32 + 12 = 52.
					dotsWidth = dotOn.getWidth() + dotOff.getWidth() * (pageCount - 1) + (pageCount + 1 << 1);
					// Dots are used only when both arrows and all dots fit with more than 4 pixels
					// to spare.
					useImages = 4 + (leftArrow.getWidth() << 1) + dotsWidth < width;
				} else useImages = false;

				// Height of the bar
				barHeight = maxHeight + (2 << 1) + 2;
				// Without dots the bar fits the arrow or the page counter
				if (!useImages) {
					// Without dots, the bar fits the taller of the arrow and the counter text,
					// plus 2 pixels of padding each side and the 2-pixel separator.
					if (leftArrow.getHeight() + (2 << 1) < textFont.getHeight() + (2 << 1))
						barHeight = textFont.getHeight() + (2 << 1) + 2;
					else barHeight = leftArrow.getHeight() + (2 << 1) + 2;
				}
			} else useImages = false;
		} else useImages = false;
		if (useImages == false) {
			width = contentWidth;
			barHeight = textFont.getHeight() + (2 << 1) + 2;
		}
		int textWidth = contentWidth - (4 << 1);
		// Format wrapped text, and use scrollbars
		labelChars = TextUtils.wrapText(label.toCharArray(), font, textWidth - 4, 100);
		lineCount = labelChars.length;
		lineHeight = font.getHeight();
		totalHeight = totalHeight + lineCount * lineHeight;
		// Compared against the body minus the bar, because bodyHeight is only reduced on the next
		// line.
		if (totalHeight > bodyHeight - barHeight)
			setScrollbar(textWidth, headerHeight, bodyHeight - barHeight, 0, totalHeight);
		// From here bodyHeight excludes the bar, so barTop and the DOWN scroll limit sit above it.
		bodyHeight = bodyHeight - barHeight;
		
		// Initialize bar
		barTop = bodyHeight + headerHeight;
		// X position of the first dot
		dotsX = width / 2 - (dotsWidth / 2) + 2;
		// Y center of the dots
		dotsY = barTop + (barHeight / 2);
	}

	public final void paintContent(Graphics g) {
		g.translate(0, scrollOffset);
		// Paint text information
		int contentOffset = headerHeight;
		if (icon != null) {
			g.drawImage(icon, contentWidth / 2, contentOffset + 2, Graphics.TOP | Graphics.HCENTER);
			contentOffset = contentOffset + iconHeight + (2 << 1);
		}
		// Paint wrapped line text
		g.setFont(font);
		g.setColor(contentTextColor);
		for (int i = 0; i < lineCount; i++) {
			g.drawChars(labelChars[i], 0, labelChars[i].length, 2, contentOffset, Graphics.TOP | Graphics.LEFT);
			// Break lines
			contentOffset += lineHeight;
		}
		
		// Draw bar background and separator line
		g.setColor(barColor);
		// Subtracting getTranslateY() cancels the scroll translation so the bar stays fixed at the bottom.
		g.fillRect( 0, -g.getTranslateY() + barTop, this.width, barHeight );
		g.setColor(lineColor);
		g.fillRect( 0, -g.getTranslateY() + barTop, this.width, 2 );

		// Draw the Next and Previous arrows
		if (useImages) {
			// Arrows start 4 pixels down, 2 for the separator and 2 of padding. The right arrow
			// is anchored at its top right corner, at width - 2.
			if (currentPage > 0) // Draw 'previous' arrow
				g.drawImage(leftArrow, 2, -g.getTranslateY() + barTop + 2 + 2, Graphics.TOP | Graphics.LEFT);
			if (currentPage < pageCount - 1) // Draw 'next' arrow
				g.drawImage(rightArrow, width - 2, -g.getTranslateY() + barTop + 2 + 2, Graphics.TOP | Graphics.RIGHT);

			// Draw the pagination dots at the band center
			int dotX = dotsX;
			int dotY = -g.getTranslateY() + dotsY;
			for (int curs = 0; curs < pageCount; curs++)
				if (curs == currentPage) {
					// Each dot is centered on dotsY. Each step adds the dot width plus 2, matching
					// dotsWidth.
					g.drawImage(dotOn, dotX, dotY, Graphics.VCENTER | Graphics.LEFT);
					dotX = dotX + dotOn.getWidth() + 2;
				} else {
					g.drawImage(dotOff, dotX, dotY, Graphics.VCENTER | Graphics.LEFT);
					dotX = dotX + dotOff.getWidth() + 2;
				}
		} else {
			// Arrows as images or plain chars
			if (leftArrow != null && rightArrow != null) {
				if (currentPage > 0) // Draw 'previous' arrow
					g.drawImage(leftArrow, 2, -g.getTranslateY() + barTop + 2 + 2, Graphics.TOP | Graphics.LEFT);
				if (currentPage < pageCount - 1) // Draw 'next' arrow
					g.drawImage(rightArrow, width - 2, -g.getTranslateY() + barTop + 2 + 2, Graphics.TOP | Graphics.RIGHT);
			} else {
				if (currentPage > 0) // Draw 'previous' arrow
					g.drawString("<", 2, -g.getTranslateY() + barTop + 2 + 2, Graphics.TOP | Graphics.LEFT);
				if (currentPage < pageCount - 1) // Draw 'next' arrow
					g.drawString(">", width - 2, -g.getTranslateY() + barTop + 2 + 2, Graphics.TOP | Graphics.RIGHT);
			}
			// Draw the "n/p" string at the band center
			g.setFont(textFont);
			g.setColor(textColor);
			g.drawString(pageText, width / 2 - textFont.stringWidth(pageText) / 2,
				-g.getTranslateY() + barTop + (barHeight / 2) - textFont.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	/**
	 * Color information
	 * @param barColor Int value
	 * @param separatorColor Int value
	 * @param labelColor Int value
	 */
	public final void setColors(int barColor, int separatorColor, int labelColor) {
		this.barColor = barColor;
		lineColor = separatorColor;
		textColor = labelColor;
	}

	public final void onKey(final int key) {
		switch ( canvas.getGameAction(key) ) {
		case Canvas.UP: // Scroll up by one line, and use scrollbars
			if (scrollVisible) {
				scrollOffset += lineHeight;
				if (scrollOffset > 0)
					scrollOffset = 0;
				setScrollFilled( -scrollOffset );
				canvas.repaint();
			} return;
		case Canvas.DOWN: // Scroll down by one line, and use scrollbars
			if (scrollVisible) {
				scrollOffset -= lineHeight;
				if (scrollOffset < bodyHeight - totalHeight)
					scrollOffset = bodyHeight - totalHeight;
				setScrollFilled( -scrollOffset );
				canvas.repaint();
			} return;

		// No repaint happens here, so the listener decides what the page change does.
		case Canvas.RIGHT: // Advance to next screen
			if (commandListener != null)
				commandListener.commandAction(BaseScreen.nextCommand, canvas); break;
		case Canvas.FIRE: // Select
			if (commandListener != null)
				commandListener.commandAction(List.SELECT_COMMAND, canvas); break;
        case Canvas.LEFT: // Back to previous screen
			if (commandListener != null)
				commandListener.commandAction(BaseScreen.previousCommand, canvas); break;
		}
	}
	
	/**
	 * Calculates a size from the touch regions
	 * @return int array holding the same size twice
	 */
	public static int[] getNavIconSize() {
		// Width
		int width = BaseScreen.touchRegions[0][1] / 6;
		// One sixth of the height, so 300 gives 50. Results under 10 are raised to 10.
		if (width < 10) width = 10; // Not below 10 pixels
		
		return new int[] { width, width };
	}
	
	/**
	 * Drops the wrapped rows and images, then runs the parent dispose last.
	 */
	public final void dispose() { // Array
		// Strings
		if (labelChars != null) {
			for (int i = 0; i < labelChars.length; i++)
				labelChars[i] = null;
			labelChars = null;
		}
		// Images
		icon = null;
		leftArrow = null;
		rightArrow = null;
		dotOn = null;
		dotOff = null;
		super.dispose(); // Parent
	}
}
