/*
 * Shows a scrollable text screen. onLayout wraps the main and detail text, adds their height to
 * the icon's, and turns on a scrollbar when the total exceeds bodyHeight. paintContent draws the
 * main lines, then the icon, then the detail lines, all shifted by scrollOffset. onKey moves
 * scrollOffset one line at a time and forwards FIRE as a select command.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class TextBlock extends BaseScreen {
	private char[][] wrappedLines, wrappedDetails;
	private Image icon;
	private String detailLines, lines;
	private int totalHeight, iconHeight, lineCount, detailCount, lineHeight;
	
	private int scrollOffset = 0;
	
	public TextBlock(Image emblem, int iconAlign, String title, Image icon, String lines, String detailLines) {
		super(false);
		this.icon = icon;
		this.lines = lines;
		this.detailLines = detailLines;
		setContent(emblem, iconAlign, title);
		onLayout();
	}

	public final void onLayout() {
		totalHeight = 0; // Calc icon height
		if (icon != null) {
			iconHeight = icon.getHeight();
			// The extra 4 pixels match paintContent, which adds 2 above the icon and 2 below it.
			totalHeight = totalHeight + 4 + iconHeight;
		} else iconHeight = 0;
		int textWidth = contentWidth - (4 << 1);
		// Wrap the main text
		if (lines != null && lines.length() > 0) {
			// Wrapping uses textWidth minus 4, so contentWidth minus 12. If lines is null or
			// empty, wrappedLines is not built and lineCount keeps its old value, which is 0 on
			// first layout.
			wrappedLines = TextUtils.wrapText(lines.toCharArray(), font, textWidth - 4, 100);
			lineCount = wrappedLines.length;
			lineHeight = font.getHeight();
			totalHeight = totalHeight + lineCount * lineHeight;
		}
		if (detailLines != null && detailLines.length() > 0) {
			wrappedDetails = TextUtils.wrapText(detailLines.toCharArray(), font, textWidth - 4, 100);
			detailCount = wrappedDetails.length;
			lineHeight = font.getHeight();
			totalHeight = totalHeight + detailCount * lineHeight;
		}
		
		// Use scrollbars
		if ((scrollVisible = totalHeight > bodyHeight))
			setScrollbar(textWidth, headerHeight, bodyHeight, 0, totalHeight);
	}

	public final void paintContent(Graphics g) {
		g.translate(0, scrollOffset);
		// Paint text information
		int contentOffset = headerHeight;
		// Paint the wrapped main text
		g.setFont(font);
		g.setColor(contentTextColor);
		for (int i = 0; i < lineCount; i++) {
			g.drawChars(wrappedLines[i], 0, wrappedLines[i].length, 2, contentOffset, Graphics.TOP | Graphics.LEFT);
			// Break lines
			contentOffset += lineHeight;
		}
		// Paint icon at content center
		if (icon != null) {
			contentOffset = contentOffset + 2;
			g.drawImage(icon, contentWidth / 2, contentOffset, Graphics.TOP | Graphics.HCENTER);
			contentOffset = contentOffset + iconHeight + (1 << 1);
		}
		// Paint the wrapped detail text
		for (int i = 0; i < detailCount; i++) {
			g.drawChars(wrappedDetails[i], 0, wrappedDetails[i].length, 2, contentOffset, Graphics.TOP | Graphics.LEFT);
			// Break line
			contentOffset += lineHeight;
		}
	}

	public final void onKey(final int key) {
		switch ( canvas.getGameAction(key) ) {
		case Canvas.UP:
			if (scrollVisible) {
				// Scroll up by one line, and use scrollbars
				scrollOffset += lineHeight;
				// The clamp at 0 stops the text from moving down past its start below the header.
				if (scrollOffset > 0)
					scrollOffset = 0;
				// setScrollFilled receives the positive distance scrolled so far.
				setScrollFilled( -scrollOffset );
				canvas.repaint();
			} return;
		case Canvas.DOWN:
			if (scrollVisible) {
				// Scroll down by one line, and use scrollbars
				scrollOffset -= lineHeight;
				// Lower bound example: with bodyHeight 200 and totalHeight 260, scrollOffset stops
				// at -60, which puts the last line at the bottom.
				if (scrollOffset < bodyHeight - totalHeight)
					scrollOffset = bodyHeight - totalHeight;
				setScrollFilled( -scrollOffset );
				canvas.repaint();
			} return;
		case Canvas.FIRE: // Select
			commandListener.commandAction(List.SELECT_COMMAND, canvas); return;
		}
	}
	
	/**
	 * Clears each wrapped row, then both arrays and the icon, and then runs the parent's dispose.
	 */
	public final void dispose() {
		// Strings
		if (wrappedLines != null) {
			for (int i = 0; i < wrappedLines.length; i++)
				wrappedLines[i] = null;
			wrappedLines = null;
		}
		if (wrappedDetails != null) {
			for (int i = 0; i < wrappedDetails.length; i++)
				wrappedDetails[i] = null;
			wrappedDetails = null;
		}
		// Icon
		icon = null;
		// Parent
		super.dispose();
	}
}
