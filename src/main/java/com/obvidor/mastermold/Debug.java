package com.obvidor.mastermold;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.BaseScreen;
import unnamed.PageSelector;

/**
 * MIDlet that pages through debug messages on screen; its static log methods also write numbered
 * lines to the console.
 */
public class Debug extends MIDlet implements CommandListener {
	//	Nivel de depuración para los mensajes de error por la consola
	private static int debugLevel;

	//	Índice del mensaje mostrado en pantalla
	private static int messageIndex;
	private static RecordStore recordStore = null;

	private static final CachedImage background = new CachedImage(null, 0, 0xFFFFFF);
	
	/*	0-1: colores de la pantalla
		2: color del texto
		3-5: colores de la pantalla
	*/
	private static final int[] layout = { 0, 0xFFFFFF, 0, 0xFFFFFF, 0, 0 };
	private static final Command exitCommand			= new Command("Salir", Command.EXIT, 0);
	private static final Command deleteCommand		= new Command("Borrar RMS", Command.SCREEN, 1);
	private static Display display;

	private static int messageCount;

	public Debug() {
	}

	protected void startApp() {
		//	Obtiene la referencia al Display de la aplicación
		if (display == null) {
			// The Display is fetched only on the first start; later calls to startApp, for example
			// after a pause, reuse it and redisplay the current message.
			display = Display.getDisplay(this);
			// Console numbering restarts only on the first start, not on resume.
			messageCount = 0;
			
			try {
				if (false) {
					throw new RecordStoreException();
				}
				//	No se leen mensajes del RMS, se muestra el aviso por defecto
				debugLevel = 0;
				// -1 marks that the default notice is on screen rather than a stored message.
				messageIndex = -1;
				showAlert(this, null, "DEBUG", "No hay ningún mensaje de debug para mostrar.", 0, 1, null, background, layout);
			} catch (RecordStoreException ex) {
				System.err.println("ERROR AL DEBUGEAR: Debug.startApp");
				ex.printStackTrace();
			}
		} else {
			//	Muestra el mensaje actual
			showMessage(messageIndex);
		} // Fin si else
	} // Fin startApp()

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
	} // Fin destroyApp

	protected void pauseApp() {
	} // Fin pauseApp

	public void commandAction(Command command, Displayable displayable) {
		// Previous only moves while the index is above 0, so it never steps below 0 from here.
		if (command == BaseScreen.previousCommand) {
			if (messageIndex > 0) {
				showMessage(--messageIndex);
			}
		} else if (command == BaseScreen.nextCommand) {
			if (messageIndex < -1) {
				showMessage(++messageIndex);
			}
		} else if (command == deleteCommand) {
			try {
				// Deletes the whole store by name; a failure is logged and also shown on screen.
				RecordStore.deleteRecordStore("DEBUG_MASTERMOLD");
				showAlert(this, null, "DEBUG", "Textos borrados correctamente.", 0, 1, null, background, layout);
			} catch (RecordStoreException ex) {
				System.err.println("ERROR AL DEBUGEAR: Debug.commandAction: " + ex);
				ex.printStackTrace();
				showAlert(this, null, "DEBUG", "Error al intentar borrar el Record Store: " + ex, 0, 1, null, background, layout);
			}
		} else if (command == exitCommand) {
			try {
				destroyApp(true);
			} catch (MIDletStateChangeException ex) {
				System.err.println("ERROR AL DEBUGEAR: Debug.commandAction: " + ex);
				ex.printStackTrace();
			} // Fin try
			// notifyDestroyed runs even when destroyApp throws, so the exit always completes.
			notifyDestroyed();
		} // Fin si else if
	} // Fin commandAction()

	//	Muestra un mensaje por la consola si el nivel lo permite
	public static void logMessage(int level, String msg) {
		// Only levels 0 and below print, so calls at level 1 print nothing; each printed line
		// takes the next shared counter value, e.g. 0, 1, 2.
		if (level <= 0) System.err.println(messageCount++ + ": " + msg);
	} // Fin logMessage()

	//	Muestra una excepción por la consola si el nivel lo permite
	public static void logException(int level, Exception e) {
		// Shares the counter with logMessage, so console numbers stay in one sequence.
		if (level <= 0) {
			System.err.println(messageCount++ + ": EXCEPCION CAPTURADA (printStackTrace a continuación)");
			e.printStackTrace();
		}
	} // Fin logException()

	//	Muestra en pantalla el mensaje con el índice especificado
	private void showMessage(int index) {
		showAlert(this, null, "DEBUG", "null", index, 0, null, background, layout);
	}

	/**
	 * colors follows the layout order: 0-1 and 3-5 are screen colors, 2 is the text color. Only the
	 * exit command is added.
	 */
	private static void showAlert(CommandListener listener, Image headerImage, String headerTag, String text, int currentPage, int pageCount, Image[] images, CachedImage background, int[] colors) {
		PageSelector screen = new PageSelector(null, 0, headerTag, null, text, currentPage, pageCount, null);
		screen.addCommand(exitCommand);
		screen.setCommandListener(listener);
		screen.setColors(colors[0], colors[1]);
		screen.setBackgroundImage(background.getColor(), background.getImage(), background.getFlags());
		screen.setContentTextColor(colors[2]);
		screen.setColors(colors[3], colors[4], colors[5]);
		// display must already be set by startApp, or this throws NullPointerException.
		display.setCurrent(screen.getCanvas());
	} // Fin showAlert();
} // Fin class Debug
