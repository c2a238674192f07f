package com.obvidor.mastermold;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import unnamed.BaseModule;

/**
 * Test helper: starts a MIDlet in-process the way MicroEmulator's headless launcher does, keeps the
 * record stores across starts (as a phone does), records platformRequest URLs, and drives the
 * current screen through its commands and keys.
 */
public final class Emulator {
	/** URLs the MIDlet passed to platformRequest, in order. */
	public static final List<String> requests = new ArrayList<String>();
	/** What platformRequest answers. */
	public static boolean platformAnswer = false;

	private static RecordStoreManager recordStores;
	private static MIDlet midlet;

	private Emulator() {
	}

	/**
	 * Starts the MIDlet class and returns it once startApp has run. The classes stay loaded
	 * between starts, so the MIDlet class's own static fields are first set back to their
	 * defaults, as in a new process.
	 */
	public static MIDlet start(String midletClass) throws Exception {
		for (Field f : Class.forName(midletClass).getDeclaredFields()) {
			int mod = f.getModifiers();
			if (Modifier.isStatic(mod) && !Modifier.isFinal(mod)) {
				f.setAccessible(true);
				Class<?> t = f.getType();
				f.set(null, !t.isPrimitive() ? null : t == boolean.class ? (Object) Boolean.FALSE : (Object) Integer.valueOf(0));
			}
		}
		EmulatorContext context = new EmulatorContext() {
			private final DisplayComponent displayComponent = new NoUiDisplayComponent();
			private final InputMethod inputMethod = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return displayComponent;
			}

			public InputMethod getDeviceInputMethod() {
				return inputMethod;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fontManager;
			}

			public InputStream getResourceAsStream(String name) {
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				requests.add(url);
				return platformAnswer;
			}
		};
		Common common = new Common(context);
		List<String> params = new ArrayList<String>();
		params.add("--rms");
		params.add("memory");
		params.add("--appclassloader");
		params.add("system");
		params.add(midletClass);
		common.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		if (recordStores == null) {
			recordStores = common.getRecordStoreManager();
		} else {
			common.setRecordStoreManager(recordStores);
		}
		common.initMIDlet(true);
		midlet = MIDletBridge.getCurrentMIDlet();
		return midlet;
	}

	/** Forgets the record stores, as a new phone. */
	public static void wipe() {
		recordStores = null;
	}

	public static MIDletAccess access() {
		return MIDletBridge.getMIDletAccess(midlet);
	}

	public static Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** The screen object behind the current Displayable (a BaseScreen's owner), or the Displayable. */
	public static Object screen() throws Exception {
		Displayable d = current();
		try {
			Field f = d.getClass().getDeclaredField("owner");
			f.setAccessible(true);
			return f.get(d);
		} catch (NoSuchFieldException e) {
			return d;
		}
	}

	/** Waits until the current screen is of the given class (simple name) and returns it. */
	public static Object waitFor(String simpleName) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		Object s = null;
		while (System.currentTimeMillis() < end) {
			Displayable d = current();
			if (d != null) {
				s = screen();
				if (s != null && s.getClass().getSimpleName().equals(simpleName)) {
					Thread.sleep(200);
					return s;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("screen " + simpleName + " not shown; current is " + (s == null ? null : s.getClass().getName()));
	}

	/** Waits until the current screen carries a command with this label and returns the screen. */
	public static Object waitForCommand(String label) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			if (current() != null && labels().contains(label)) {
				Thread.sleep(200);
				return screen();
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no command " + label + " shown; current has " + labels());
	}

	@SuppressWarnings("unchecked")
	public static List<Command> commands() throws Exception {
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		return new ArrayList<Command>((Vector<Command>) m.invoke(current()));
	}

	public static List<String> labels() throws Exception {
		List<String> out = new ArrayList<String>();
		for (Command c : commands()) {
			out.add(c.getLabel());
		}
		return out;
	}

	/** Fires the current screen's command with this label. */
	public static void command(String label) throws Exception {
		Displayable d = current();
		for (Command c : commands()) {
			if (c.getLabel().equals(label)) {
				Method m = Displayable.class.getDeclaredMethod("getCommandListener");
				m.setAccessible(true);
				((CommandListener) m.invoke(d)).commandAction(c, d);
				return;
			}
		}
		throw new AssertionError("no command " + label + " in " + labels());
	}

	/** Whether the MIDlet has called notifyDestroyed. */
	public static boolean destroyed() {
		return MIDletBridge.getCurrentMIDlet() != midlet;
	}

	/** Presses and releases a key on the current screen, and waits until the screen has handled it. */
	public static void key(int keyCode) throws InterruptedException {
		DisplayAccess da = access().getDisplayAccess();
		da.keyPressed(keyCode);
		da.keyReleased(keyCode);
		final Object done = new Object();
		final boolean[] ran = new boolean[1];
		synchronized (done) {
			Display.getDisplay(midlet).callSerially(new Runnable() {
				public void run() {
					synchronized (done) {
						ran[0] = true;
						done.notifyAll();
					}
				}
			});
			long end = System.currentTimeMillis() + 5000;
			while (!ran[0] && System.currentTimeMillis() < end) {
				done.wait(100);
			}
		}
	}

	/** Waits until the MIDlet has called notifyDestroyed. */
	public static void waitDestroyed() throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!destroyed()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("MIDlet not destroyed");
			}
			Thread.sleep(50);
		}
	}

	/** The field of this name in c or its superclasses, made accessible. */
	public static Field field(Class<?> c, String name) throws Exception {
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** The value of the field of this name, declared in c or its superclasses, of o (null for a static field). */
	public static Object get(Class<?> c, Object o, String name) throws Exception {
		return field(c, name).get(o);
	}

	/** The value of the field of this name, declared in o's class or its superclasses. */
	public static Object get(Object o, String name) throws Exception {
		return field(o.getClass(), name).get(o);
	}

	public static void set(Class<?> c, Object o, String name, Object v) throws Exception {
		field(c, name).set(o, v);
	}

	public static void set(Object o, String name, Object v) throws Exception {
		field(o.getClass(), name).set(o, v);
	}

	/** The module's phase; 0 for no module. */
	public static int phase(BaseModule m) throws Exception {
		return m == null ? 0 : ((Integer) get(BaseModule.class, m, "phase")).intValue();
	}

	/** Waits until the module is in this phase, and a moment more. */
	/** Starts Main, chooses the second language (English) and waits for the root menu. */
	public static void startInEnglish() throws Exception {
		start("com.obvidor.mastermold.Main");
		Object s = waitFor("ImageChoice");
		s.getClass().getMethod("setSelectedIndex", int.class).invoke(s, 1);
		command(labels().get(0));
		waitPhase(ModuleManager.getRootModule(), 2);
	}

	/** The module shown once the root menu has handed over to another one (10 s at most). */
	public static BaseModule openedModule() throws Exception {
		BaseModule m;
		long end = System.currentTimeMillis() + 10000;
		do {
			m = (BaseModule) get(Main.class, null, "currentModule");
			Thread.sleep(50);
		} while (m == ModuleManager.getRootModule() && System.currentTimeMillis() < end);
		return m;
	}

	public static void waitPhase(BaseModule module, int phase) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (((Integer) get(BaseModule.class, module, "phase")).intValue() != phase) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("phase " + phase + " not reached; at " + get(BaseModule.class, module, "phase"));
			}
			Thread.sleep(30);
		}
		Thread.sleep(100);
	}

	/** Selects row index of the current list and fires Main.languageCommand. */
	public static void choose(int index) throws Exception {
		Object s = Main.getCurrentScreen();
		s.getClass().getMethod("setSelectedIndex", int.class).invoke(s, index);
		command(Main.languageCommand.getLabel());
	}

	/** The field of this name of Main's current screen. */
	public static Object screen(String field) throws Exception {
		Object s = Main.getCurrentScreen();
		return get(s.getClass(), s, field);
	}

	/** The title of the MessageBox. */
	public static String alert() throws Exception {
		return (String) get(Class.forName("unnamed.MessageBox"), null, "title");
	}

	/** Back from a module's main menu returns to the root menu. */
	public static void leave() throws Exception {
		command(Main.backCommand.getLabel());
		long end = System.currentTimeMillis() + 10000;
		while (get(Main.class, null, "currentModule") != ModuleManager.getRootModule()) {
			assertTrue("still in the module", System.currentTimeMillis() < end);
			Thread.sleep(30);
		}
	}

	/** Presses a key (key) and then waits until the display's event thread has run what it queued. */
	public static void press(int code) throws Exception {
		key(code);
		final Object done = new Object();
		synchronized (done) {
			Display.getDisplay((MIDlet) get(Main.class, null, "instance")).callSerially(new Runnable() {
				public void run() {
					synchronized (done) {
						done.notify();
					}
				}
			});
			done.wait(2000);
		}
	}
}
