package com.obvidor.mastermold;

import java.io.IOException;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

import unnamed.ImageResource;

/**
 * Menu item whose icon is loaded on demand from source; show() hands every field but the width,
 * which Main.showSplash takes no value for, to Main.showSplash.
 */
public class MenuEntry {
	private ImageResource source;
	private Image icon;
	private String label;
	private int displayTicks;
	private int width;
	private int textColor;
	private int bgColor;
	private CommandListener listener;

	public MenuEntry(ImageResource source, String label, int displayTicks, CommandListener listener, int width, int textColor, int bgColor) {
		this.source	 = source;
		this.label		 = label;
		this.displayTicks		 = displayTicks;
		this.listener = listener;
		this.width		 = width;
		this.textColor	 = textColor;
		this.bgColor	 = bgColor;
	} // Fin constructor MenuEntry()

	//	Carga la imagen solo si aún no está cargada y el tipo de almacén es 0
	public final void loadImage(int storeType, int language) throws IOException {
		// The icon loads once and only for store type 0; after release() the source is null, so it
		// never loads again.
		if (source != null && icon == null && storeType == 0) {
			icon = source.loadScaledImage(storeType, language, Main.getAvailableArea(label));
		} // Fin if
	} // Fin loadImage()

	/**
	 * Drops references so the image can be collected; display ticks, width and colours are kept,
	 * and show() then passes a null icon and label.
	 */
	public final void release() {
		source	= null;
		label		= null;
		listener	= null;
		icon		= null;
	} // Fin release()

	//	Muestra la entrada con su icono
	public final void show() {
		Main.showSplash(listener, icon, label, displayTicks, textColor, bgColor);
	} // Fin show()

	public final ImageResource getSource() {
		return source;
	} // Fin getSource()

	public final String getLabel() {
		return label;
	} // Fin getLabel()

	public final int getWidth() {
		return width;
	} // Fin getWidth()

	public final int getTextColor() {
		return textColor;
	} // Fin getTextColor()

	public final int getBgColor() {
		return bgColor;
	} // Fin getBgColor()

	public final int getDisplayTicks() {
		return displayTicks;
	} // Fin getDisplayTicks()

	private MenuEntry() {
	}
} // Fin class MenuEntry
