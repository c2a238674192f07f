/*
 * Lets the user key in a number of up to a set count of digits, shown under a wrapped, centered
 * prompt. The constructor stores the prompt and the digit limit, seeds the digit buffer, then
 * calls onLayout, which wraps the prompt and places the text block and the entry box. paintContent
 * draws from those stored positions, and onKey edits the buffer and repaints. All layout and input
 * state is held in static fields, so every instance shares one set, and getValue reads the buffer
 * of the most recently built screen.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class NumberEntryScreen extends BaseScreen 
{
	/**
	 * Bold, large and monospaced, so every digit has the same width and a box sized from
	 * sizingText fits any number of that length.
	 */
	private static final Font labelFont;
	
	static 
	{
		labelFont =
            Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
	}

	private static char[][] textLines;
	private static int textCenterX;
    private static String text;
    private static int lineCount;
    private static int lineHeight;

    private static int textY;

    private static int boxWidth;
    private static int boxHeight;

    private static int boxX;
    private static int boxY;
    private static int boxColor;

    private static int maxDigits;
    private static StringBuffer inputBuffer;
    /**
     * Kept equal to the buffer length by each edit in onKey.
     */
    private static int digitCount;
    private static int digitX;
    private static int digitY;
    private static int digitColor;
    /**
     * Only its width is used, to size the box: it starts as "0" and onLayout appends i % 10 for
     * each further allowed digit, so a limit of 4 gives "0123".
     */
    private static String sizingText;

    public NumberEntryScreen(Image icon, int iconAlign, String pathTitulo, String pathTextoNumerico, int valorNumericoPreestablecido, int valorNumericoMinimo, int valorNumericoMaximo) 
    {
        super(false);

        text = pathTextoNumerico;
        // The last int argument becomes the digit limit used by onKey and for the box width.
        maxDigits = valorNumericoMaximo;

        sizingText = "0";

        setContent(icon, iconAlign, pathTitulo);

        // A preset of -1 means no preset and starts an empty buffer; any other value, such as 42,
        // starts the buffer as "42".
        if (valorNumericoPreestablecido != -1)
            inputBuffer = new StringBuffer(Integer.toString(valorNumericoPreestablecido));
        else
            inputBuffer = new StringBuffer("");

        digitCount = inputBuffer.length();

        this.onLayout();
    }

    public final void onLayout() 
    {
        lineHeight = font.getHeight();

        boxHeight = labelFont.getHeight() + 4;

        // Lines that fit above the box after margins of 5, 10 and 5 pixels: with a body of 200, a
        // 24-pixel box and 15-pixel lines, (200 - 5 - 10 - 24 - 5) / 15 gives 10 lines.
        int maxLineCount =  (bodyHeight - 5 - 10 - boxHeight - 5) / lineHeight;        

        // one digit per allowed position, used to size the entry box
        for (int i = 1; i < maxDigits; i++)
            sizingText = sizingText + i % 10;

        // Wraps to the content width less 5 pixels on each side and at most maxLineCount lines;
        // lineCount is how many lines come back.
        textLines = TextUtils.wrapText(
            text.toCharArray(), 
            font, 
            contentWidth - 2 * 5, 
            maxLineCount
        );

        lineCount = textLines.length;

        int textHeight = lineCount * lineHeight;

        textCenterX = contentWidth / 2;

        // Half the body left beside the digit row, less the 5 and 10 pixel margins; the prompt is
        // centered in it when it fits, otherwise it starts 5 pixels below the header.
        int availableHeight = (bodyHeight - labelFont.getHeight()) / 2 - 5 - 10;

        if (textHeight < availableHeight)
            textY = headerHeight + 5 + (availableHeight - textHeight) / 2;
        else
            textY = headerHeight + 5;

        boxWidth = labelFont.stringWidth(sizingText) + 4;

        // When the box plus 2 pixels on each side is wider than the content, it is set 2 pixels
        // from the right edge; otherwise it is centered.
        if (contentWidth < boxWidth + 4)
            boxX = contentWidth - boxWidth - 2;
        else
            boxX = (contentWidth - boxWidth) / 2;

        // Centered in the body, then pushed down so at least 10 pixels separate it from the last
        // prompt line.
        boxY = headerHeight + (bodyHeight - boxHeight) / 2;

        if (boxY < textY + textHeight + 10)
            boxY = textY + textHeight + 10;

        // Digits are drawn with a RIGHT anchor 2 pixels inside the box's right edge, so each new
        // digit pushes the older ones left.
        digitX = boxX + boxWidth - 2;
        digitY = boxY + 2;
    }

    public final void paintContent(Graphics g) 
    {
        g.setFont(font);
        g.setColor(contentTextColor);

        int lineY = textY;
        for (int line = 0; line < lineCount; line++) 
        {
            g.drawChars(
                textLines[line], 
                0, 
                textLines[line].length, 
                textCenterX, 
                lineY, 
                Graphics.HCENTER | Graphics.TOP
            );

            lineY += lineHeight;
        }

        // boxColor and digitColor stay 0 until the static setters are called.
        g.setColor(boxColor);
        g.fillRect(boxX, boxY, boxWidth, boxHeight);

        g.setFont(labelFont);
        g.setColor(digitColor);
        g.drawString(
            inputBuffer.toString(), 
            digitX, 
            digitY, 
            Graphics.TOP | Graphics.RIGHT
        );
    }

    public final void onKey(int key) 
    {
        // -1 marks a key that is not a number key.
        int digit = -1;
        switch (key) 
        {
        	case Canvas.KEY_NUM0:
                digit = 0;
                break;

            case Canvas.KEY_NUM1:
                digit = 1;
                break;

            case Canvas.KEY_NUM2:
                digit = 2;
                break;

            case Canvas.KEY_NUM3:
                digit = 3;
                break;

            case Canvas.KEY_NUM4:
                digit = 4;
                break;

            case Canvas.KEY_NUM5:
                digit = 5;
                break;

            case Canvas.KEY_NUM6:
                digit = 6;
                break;

            case Canvas.KEY_NUM7:
                digit = 7;
                break;

            case Canvas.KEY_NUM8:
                digit = 8;
                break;

            case Canvas.KEY_NUM9:
                digit = 9;
                break;
        }

        if (digit != -1) 
        {
            // when full, the last digit is replaced
            if (digitCount >= maxDigits) 
            {
                // With a limit of 3 and "123" typed, pressing 4 gives "124".
                inputBuffer.deleteCharAt(inputBuffer.length() - 1);
                digitCount--;
            }

            inputBuffer.append(digit);
            digitCount++;

            canvas.repaint();
        } 
        else if (canvas.getGameAction(key) == Canvas.FIRE) 
        {
            if (commandListener != null)
                commandListener.commandAction(List.SELECT_COMMAND, canvas);
        } 
        else if (inputBuffer.length() > 0 && (key == Canvas.KEY_STAR || key == Canvas.KEY_POUND)) 
        {
            inputBuffer.deleteCharAt(inputBuffer.length() - 1);
            digitCount--;
            canvas.repaint();
        }
    }

    public final void dispose() 
    {
        // getValue has to be read before this, since the buffer is dropped here.
        inputBuffer = null;

        for (int i = 0; i < textLines.length; i++)
            textLines[i] = null;

        textLines = null;

        super.dispose();
    }

    /**
     * The typed digits, as text: leading zeros stay, and an empty buffer gives "".
     */
    public static String getValue() 
    {
        return inputBuffer.toString();
    }
    
    /**
     * Static, so the color applies to every number entry screen.
     */
    public static void setDigitColor(int color) 
    {
        digitColor = color;
    }

    public static void setBoxColor(int color) 
    {
        boxColor = color;
    }
}
