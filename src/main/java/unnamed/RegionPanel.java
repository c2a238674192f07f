/*
 * Shows a background picture with a highlight image drawn over the selected region, and lets the
 * user step through regions with the arrow keys. The constructor takes parallel per-region arrays
 * of texts, highlight images and center coordinates, passes the first text to setContent, and
 * calls onLayout to measure the images and center the background. Each move updates selectedIndex,
 * passes that region's text to setContent, switches the highlight through setRegionImage, which
 * also scrolls the background to keep the region on screen, and repaints. FIRE reports the choice
 * to the command listener, and getSelectedIndex gives the result.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class RegionPanel extends BaseScreen {

    private Image backgroundImage;
    private Image regionImage;
    private int backgroundWidth;
    /**
     * Shift applied to both the background and the highlight when painting: centering values from
     * onLayout, later changed by setRegionImage.
     */
    private int offsetX;
    private int backgroundHeight;
    private int offsetY;
    /**
     * Taken from the length of regionImages; texts, regionX and regionY are read at the same
     * index, so each must hold at least this many entries.
     */
    private int regionCount;
    private String[] texts;

    /**
     * Center of each region in background pixels.
     */
    private short[] regionX;
    private short[] regionY;
    private int regionWidth;
    private int regionHeight;
    private int selectedIndex;
    /**
     * Off by default, so moves stop at the first and last region.
     */
    private boolean wrapAround = false;
    private Image[] regionImages = null;

    public RegionPanel(Image piconoBuscado, int iconoAlign, String[] pathListaTexto, Image pathImagenSegundoPlano, Image[] pathRegionesSeleccionadas, short[] coordenadasX, short[] coordenadasY) {
        super(false);

        this.regionImages = pathRegionesSeleccionadas;
        this.regionX = coordenadasX;
        this.regionY = coordenadasY;
        this.texts = pathListaTexto;
        this.backgroundImage = pathImagenSegundoPlano;

        // With null texts, setContent is not called here.
        if (this.texts != null)
            setContent(piconoBuscado, iconoAlign, this.texts[0]);

        this.onLayout();
    }

    public final void onLayout() {
    	if (this.backgroundImage != null) {
	        try {
	            this.backgroundWidth = this.backgroundImage.getWidth();
	            this.backgroundHeight = this.backgroundImage.getHeight();
	            
	            // Per axis, an image larger than the area starts at offset 0 and a smaller one is
	            // centered: a 100-pixel-tall image in a 160-pixel body gets offsetY 30.
	            if (this.backgroundHeight > this.bodyHeight) 
	            	this.offsetY = 0;
	            else 
	            	this.offsetY = (this.bodyHeight - this.backgroundHeight)/2;
	
	            if (this.backgroundWidth > this.contentWidth)
	            	this.offsetX = 0;
	            else
	            	this.offsetX = (this.contentWidth - this.backgroundWidth)/2;
	        } catch (Exception e) {
	            // A null background makes paintContent draw nothing.
	            this.backgroundImage = null;
	            System.out.println("La imagen pathImagenSegundoPlano es NULL o no pudo ser creada");
	        }
        }

        // A null first entry drops the background, so nothing is painted.
        if (this.regionImages[0] != null) {
	        this.regionCount = this.regionImages.length;
	        try {
	            // The highlight's size is compared with the background only to print warnings.
	            this.regionImage = Image.createImage(this.regionImages[0]);

	            this.regionWidth = regionImage.getWidth();
	            this.regionHeight = regionImage.getHeight();

	            if (this.regionWidth > this.backgroundWidth)
	                System.out.println("ADVERTENCIA: la imagen de la region seleccionada es mas ANCHA que la de fondo");
	            if (this.regionHeight > this.backgroundHeight)
	                System.out.println("ADVERTENCIA: la imagen de la region seleccionada es mas ALTA que la de fondo");
	        } catch (Exception e) {
	            this.backgroundImage = null;
	            System.out.println("La imagen pathRegionesSeleccionadas[0] es NULL o no pudo ser creada");
	        }
        } else {
        	this.backgroundImage = null;
        }
    }

    public final void paintContent(Graphics g) {
    	if (this.backgroundImage != null) {
	        // The shift moves both images together; the highlight is centered on its coordinate,
	        // which sits in the background's frame measured from its top-left corner.
	        g.translate(this.offsetX, this.offsetY);
	        g.drawImage(this.backgroundImage, 0, headerHeight, Graphics.TOP | Graphics.LEFT);
	        g.drawImage(this.regionImage, this.regionX[this.selectedIndex], this.regionY[this.selectedIndex] + headerHeight, Graphics.HCENTER | Graphics.VCENTER);
    	}
    }

    public final void onKey(int key) {
        switch (canvas.getGameAction(key)) {
        	case Canvas.UP:
        	case Canvas.RIGHT:
        	{
        		// With 3 regions at index 2, RIGHT does nothing unless wrapAround is on, which
        		// moves to index 0.
        		if (this.selectedIndex < this.regionCount - 1 || this.wrapAround)
                {
                    if (this.selectedIndex < this.regionCount - 1)
                    	this.selectedIndex++;
                    else if (this.wrapAround)
                    	this.selectedIndex = 0;

                    setContent(this.icon, this.iconAlign, this.texts[this.selectedIndex]);
                    setRegionImage(this.regionImages[this.selectedIndex]);
                    this.canvas.repaint();
                }
                break;
        	}
	 
	        case Canvas.LEFT:
	        case Canvas.DOWN:
	        {
	        	// At index 0, LEFT moves to the last region only when wrapAround is on.
	        	if (this.selectedIndex > 0 || this.wrapAround)
	            {
                    if (this.selectedIndex > 0)
                    	this.selectedIndex--;
                    else if (this.wrapAround)
                    	this.selectedIndex = this.regionCount - 1;

                    setContent(this.icon, this.iconAlign, this.texts[this.selectedIndex]);
                    setRegionImage(this.regionImages[this.selectedIndex]);
                    this.canvas.repaint();
                }
                break;
	        }
            // FIRE reports SELECT_COMMAND to the listener, which can read getSelectedIndex.
            case Canvas.FIRE:
                if (this.commandListener != null)
                    this.commandListener.commandAction(List.SELECT_COMMAND, this.canvas);
                break;
	    }
    }

    public final void dispose() {
        this.regionX = null;
        this.regionY = null;
        this.regionImages = null;
        this.backgroundImage = null;
        this.regionImage = null;
        this.texts = null;

        super.dispose();
    }

    public final void setWrapAround(boolean wrapAround) {
        this.wrapAround = wrapAround;
    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    /**
     * Jumps straight to index and runs the same update as a key press; index must be valid for
     * every per-region array.
     */
    public final void setSelectedIndex(int index) {
        this.selectedIndex = index;
        setContent(this.icon, this.iconAlign, this.texts[index]);
        setRegionImage(this.regionImages[index]);
        this.canvas.repaint();
    }

    /**
     * Swaps in a region's highlight and then adjusts the offsets only as far as needed to bring
     * that region's edges inside the content area.
     */
    private void setRegionImage(Image image) {
        if (image != null) {
            this.regionImage = image;
            this.regionWidth = this.regionImage.getWidth();
            this.regionHeight = this.regionImage.getHeight();
            if (this.regionWidth > this.backgroundWidth)
                System.out.println("indice = " + this.selectedIndex + " | ADVERTENCIA: la imagen de la region seleccionada es mas AHNCHA que la de fondo");
            if (this.regionHeight > this.backgroundHeight)
                System.out.println("indice = " + this.selectedIndex + " | ADVERTENCIA: la imagen de la region seleccionada es mas ALTA que la de fondo");
        } else {
            // A null highlight drops the background, so nothing is painted afterwards.
            this.backgroundImage = null;
        }

        // scroll the background so that the selected region stays on screen
        if (this.offsetX + this.regionX[this.selectedIndex] - this.regionWidth / 2 < 0) {
            // Left edge off screen: with x 10, width 40 and offsetX 0 the edge sits at -10, so
            // offsetX becomes 10; a background wider than the content is then clamped back to
            // offset 0.
            this.offsetX = -this.regionX[this.selectedIndex] + this.regionWidth / 2;
            if (this.offsetX > 0 && this.backgroundWidth > this.contentWidth)
                this.offsetX = 0;
        } 
        else if (this.offsetX + this.regionX[this.selectedIndex] + this.regionWidth / 2 > this.contentWidth - 1) {
            // Right edge off screen: with content 176, background 300, x 250 and width 40, offsetX
            // becomes 176 - 250 - 20 - 1 = -95, which stays above the floor of 176 - 300 = -124
            // that keeps the background's right edge from moving left of the content's.
            this.offsetX = this.contentWidth - this.regionX[this.selectedIndex] - this.regionWidth / 2 - 1;
            if (this.offsetX < this.contentWidth - this.backgroundWidth && this.backgroundWidth > this.contentWidth)
                this.offsetX = this.contentWidth - this.backgroundWidth;
        }

        if (this.offsetY + this.regionY[this.selectedIndex] - this.regionHeight / 2 < 0) {
            // The same top-edge rule as for x, measured against bodyHeight.
            this.offsetY = -this.regionY[this.selectedIndex] + this.regionHeight / 2;
            if (this.offsetY > 0 && this.backgroundHeight > this.bodyHeight)
                this.offsetY = 0;
        } 
        else if (this.offsetY + this.regionY[this.selectedIndex] + this.regionHeight / 2 > this.bodyHeight - 1) {
            // Bottom edge off screen: the region is moved up to end at bodyHeight - 1, with a
            // taller background floored at bodyHeight - backgroundHeight.
            this.offsetY = this.bodyHeight - this.regionY[this.selectedIndex] - this.regionHeight / 2 - 1;
            if (this.offsetY < this.bodyHeight - this.backgroundHeight && this.backgroundHeight > this.bodyHeight)
                this.offsetY = this.bodyHeight - this.backgroundHeight;
        }
    }
}
