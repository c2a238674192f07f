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
	private int style;
	private int width;
	private int height;
	private int anchor;
	private CommandListener listener;

	public MenuEntry(ImageResource source, String label, int style, CommandListener listener, int width, int height, int anchor) {
		this.source	 = source;
		this.label		 = label;
		this.style		 = style;
		this.listener = listener;
		this.width		 = width;
		this.height	 = height;
		this.anchor	 = anchor;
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
	 * Drops references so the image can be collected; style, width, height and anchor are kept,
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
		Main.showSplash(listener, icon, label, style, height, anchor);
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

	public final int getHeight() {
		return height;
	} // Fin getHeight()

	public final int getAnchor() {
		return anchor;
	} // Fin getAnchor()

	public final int getStyle() {
		return style;
	} // Fin getStyle()

	private MenuEntry() {
	}
} // Fin class MenuEntry
