package com.obvidor.mastermold;

import java.io.IOException;

import javax.microedition.lcdui.Image;

import unnamed.BaseScreen;
import unnamed.ImageResource;

/**
 * Image loaded on demand, kept together with the color and flags passed with it when set as a
 * background.
 */
public final class CachedImage {
	private ImageResource source;
	private Image image;
	private int flags;
	private int color;

	public CachedImage(ImageResource source, int flags, int color) {
		this.source = source;
		this.flags	 = flags;
		this.color	 = color;
	} // Fin constructor CachedImage()

	//	Carga la imagen solo si aún no está cargada y el tipo de almacén es 0
	public final void loadImage(int storeType, int language) throws IOException {
		// Loads once and only for store type 0; with a null source getImage stays null.
		if (source != null && image == null && storeType == 0) {
			image = source.loadScaledImage(storeType, language, BaseScreen.touchRegions[0]);
		}
	} // Fin loadImage

	/**
	 * Flags and color survive release.
	 */
	public final void release() {
		source = null;
		image	 = null;
	} // Fin release

	public final Image getImage() {
		return image;
	} // End getImage()

	public final ImageResource getSource() {
		return source;
	} // Fin getSource()

	public final int getFlags() {
		return flags;
	} // Fin getFlags()

	public final int getColor() {
		return color;
	} //Fin getColor()
} // Fin class CachedImage
