package com.obvidor.mastermold;

import static com.obvidor.mastermold.Emulator.press;
import static com.obvidor.mastermold.Emulator.waitPhase;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.emu.EmuServer;
import com.sun.net.httpserver.HttpServer;

import unnamed.BaseModule;
import unnamed.BluetoothPMV;
import unnamed.Favorites;
import unnamed.NearbyPanelScreen;
import unnamed.Route;

/**
 * Issue 7 on BlueCove's emulated radio: its server and the app in this JVM, each panel program
 * (pmv1001, and pmv1003 for the favourites' search) in its own, as the README starts them. Methods
 * run in name order: the alert needs the radio without the panel, the later jobs start it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluetoothPanelTest {
	static final int FIRE = -5;
	/** What the panel program printed (its log), read to see which requests reached it. */
	static final StringBuffer panelLog = new StringBuffer();
	static File config;
	static String port;
	static Process panel, second;

	@BeforeClass
	public static void startRadioAndApp() throws Exception {
		config = File.createTempFile("emu", ".properties");
		config.deleteOnExit();
		FileWriter w = new FileWriter(config);
		w.write("deviceInquiryDuration=1\ndeviceInquiryRandomDelay=false\n0B1000F01001.deviceName=pmv1001\n0B1000F01003.deviceName=pmv1003\n");
		w.close();
		ServerSocket free = new ServerSocket(0);
		port = String.valueOf(free.getLocalPort());
		free.close();
		System.setProperty("bluecove.emulator.properties", config.getPath());
		Thread server = new Thread() {
			public void run() {
				try {
					EmuServer.main(new String[] { "--port", port });
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		server.setDaemon(true);
		server.start();
		BlueCoveImpl.setConfigProperty("bluecove.stack", "emulator");
		BlueCoveImpl.setConfigProperty("bluecove.emu.rmiRegistryPort", port);
		Emulator.set(Main.class, null, "initialized", Boolean.FALSE);
		Emulator.wipe();
		Emulator.start("com.obvidor.mastermold.Main");
		Emulator.waitFor("ImageChoice");
		press(FIRE);
		waitPhase(ModuleManager.getRootModule(), 2);
	}

	@AfterClass
	public static void stop() {
		BluetoothPMV.cancelSearch();
		for (Process p : new Process[] { panel, second }) {
			if (p != null) {
				p.destroy();
			}
		}
	}

	/** With the radio but no panel in range, the search ends in the no-panel alert. */
	@Test
	public void alertWithoutPanel() throws Exception {
		BaseModule m = open(24);
		assertEquals(2, phase(m));
		waitPhase(m, 4);
		assertEquals("Sin panel", dialogTitle());
		Emulator.command("Aceptar");
		waitCurrent(ModuleManager.getRootModule());
	}

	/**
	 * Job 2: with favourite stops 1001 and 1003, both panels in range, turning the panel search on
	 * in Settings, and then the app's start, send pulsar to each panel once per sighting; turning it
	 * off cancels the search.
	 */
	@Test
	public void backgroundSearchOfFavouritePanels() throws Exception {
		startPanel();
		second = panel("1003");
		Favorites.add(new Route("1001", "Plaza Central", "", 40.4195, -3.7010, "1001", (Vector) null));
		Favorites.add(new Route("1003", "Avenida del Rio", "", 40.4168, -3.7035, "1003", (Vector) null));
		BaseModule settings = open(25);
		select(1);
		waitPhase(settings, 4);
		select(0);
		waitPhase(settings, 2);
		assertTrue(unnamed.SettingsScreen.isPanelSearchEnabled());
		waitFor("pmv1001: pulsar");
		waitFor("pmv1003: pulsar");
		// later inquiries still see both, but a panel is sent pulsar once per sighting
		Thread.sleep(3000);
		assertEquals(1, count("pmv1001: pulsar"));
		assertEquals(1, count("pmv1003: pulsar"));
		Emulator.command("Atrás");
		// the app starts again, in a new VM: no search running, no panel seen yet
		BluetoothPMV.cancelSearch();
		((Vector) Emulator.get(BluetoothPMV.class, null, "foundPanelNames")).removeAllElements();
		Emulator.set(Main.class, null, "initialized", Boolean.FALSE);
		Emulator.start("com.obvidor.mastermold.Main");
		waitFor("pmv1001: pulsar", 2);
		Emulator.waitFor("ImageChoice");
		press(FIRE);
		waitPhase(ModuleManager.getRootModule(), 2);
		settings = open(25);
		select(1);
		waitPhase(settings, 4);
		select(1);
		waitPhase(settings, 2);
		assertFalse(unnamed.SettingsScreen.isPanelSearchEnabled());
		Thread.sleep(1500);
		assertFalse(((Boolean) Emulator.get(BluetoothPMV.class, null, "searchRunning")).booleanValue());
		assertEquals(2, count("pmv1001: pulsar"));
		Emulator.command("Atrás");
		second.destroy();
		second.waitFor();
		second = null;
	}

	/** Job 1: the nearby panel's two options: its arrival estimates, and pulsar, which returns to the options. */
	@Test
	public void nearbyPanelOptions() throws Exception {
		startPanel();
		int pulsars = count("pmv1001: pulsar");
		BaseModule m = open(24);
		waitPhase(m, 3);
		select(0);
		waitPhase(m, 6);
		String text = (String) Emulator.get(unnamed.TextBlock.class, Main.getCurrentScreen(), "lines");
		assertTrue(text, text.startsWith("Parada 1001 "));
		Emulator.command("Atrás");
		waitPhase(m, 3);
		select(1);
		waitFor("pmv1001: pulsar", pulsars + 1);
		waitPhase(m, 3);
		Emulator.command("Atrás");
		waitCurrent(ModuleManager.getRootModule());
	}

	/** After a pause (saveData to RMS) the module, opened again, reads back its texts. */
	@Test
	public void nearbyPanelReadBackAfterPause() throws Exception {
		startPanel();
		waitPhase(open(24), 3);
		String[] labels = (String[]) Emulator.get(NearbyPanelScreen.class, null, "labels");
		Emulator.access().pauseApp();
		Emulator.access().startApp();
		waitPhase(current(), 3);
		Emulator.command("Atrás");
		waitCurrent(ModuleManager.getRootModule());
		waitPhase(open(24), 3);
		assertArrayEquals(labels, (String[]) Emulator.get(NearbyPanelScreen.class, null, "labels"));
		Emulator.command("Atrás");
		waitCurrent(ModuleManager.getRootModule());
	}

	/**
	 * Job 1 over a stand-in link: estimates that come in two pieces are shown whole, and after a
	 * reply with a wrong length the app closes the link.
	 */
	@Test
	public void nearbyPanelEstimatesOverStandInLink() throws Exception {
		startPanel();
		BaseModule m = open(24);
		waitPhase(m, 3);
		final String text = "Parada 1001 10:00\nLinea 7: 3 min";
		final boolean[] closed = new boolean[2];
		HttpServer link = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		link.createContext("/", x -> {
			x.sendResponseHeaders(200, 0);
			OutputStream out = x.getResponseBody();
			try {
				if (!closed[0]) {
					closed[0] = true;
					out.write(("\0\0\0" + (char) text.length() + text.substring(0, 12)).getBytes());
					out.flush();
					Thread.sleep(300);
					out.write(text.substring(12).getBytes());
				}
				for (int i = 0; i < 30; i++) {
					out.write(new byte[] {-1, 0, 0, 0});
					out.flush();
					Thread.sleep(100);
				}
			} catch (Exception e) {
				closed[1] = true;
			}
		});
		link.start();
		Emulator.set(BluetoothPMV.class, null, "connectionUrl", "http://127.0.0.1:" + link.getAddress().getPort() + "/");
		select(0);
		waitPhase(m, 6);
		assertEquals(text, Emulator.get(unnamed.TextBlock.class, Main.getCurrentScreen(), "lines"));
		Emulator.command("Atrás");
		waitPhase(m, 3);
		closed[1] = false;
		select(0);
		waitPhase(m, 7);
		for (long end = System.currentTimeMillis() + 3500; !closed[1] && System.currentTimeMillis() < end;) {
			Thread.sleep(30);
		}
		link.stop(0);
		assertTrue("link left open", closed[1]);
		Emulator.command("Aceptar");
		waitPhase(m, 3);
		Emulator.command("Atrás");
		waitCurrent(ModuleManager.getRootModule());
	}

	static void startPanel() throws Exception {
		if (panel == null) {
			panel = panel("1001");
		}
	}

	/** Starts the panel program as the README does, in its own JVM, on this radio; its log lines join panelLog. */
	static Process panel(String id) throws Exception {
		final Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryPort=" + port,
				"-Dbluecove.emulator.properties=" + config.getPath(), "panel.PanelDevice", id).redirectErrorStream(true).start();
		new Thread() {
			public void run() {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
					for (String line = in.readLine(); line != null; line = in.readLine()) {
						panelLog.append(line + "\n");
					}
				} catch (Exception e) {
				}
			}
		}.start();
		waitFor("pmv" + id + ": on the radio");
		return p;
	}

	static BaseModule open(int type) throws Exception {
		BaseModule root = ModuleManager.getRootModule();
		// the module is kept between visits: its phase is cleared to see this visit's advance
		BaseModule m = ((BaseModule[]) Emulator.get(unnamed.CompositeModule.class, root, "subModules"))[type - 2];
		Emulator.set(BaseModule.class, m, "phase", Integer.valueOf(0));
		((unnamed.ListMenu) Main.getCurrentScreen()).setSelectedIndex(type - 2);
		press(FIRE);
		long end = System.currentTimeMillis() + 5000;
		while (current() == root || phase(current()) < 2) {
			assertTrue("module " + type + " not opened", System.currentTimeMillis() < end);
			Thread.sleep(30);
		}
		return current();
	}

	static BaseModule current() throws Exception {
		return (BaseModule) Emulator.get(Main.class, null, "currentModule");
	}

	static int phase(BaseModule m) throws Exception {
		return ((Integer) Emulator.get(BaseModule.class, m, "phase")).intValue();
	}

	static void waitCurrent(BaseModule m) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (current() != m) {
			assertTrue("module not shown", System.currentTimeMillis() < end);
			Thread.sleep(30);
		}
		Thread.sleep(100);
	}

	static int count(String line) {
		int n = 0;
		for (int i = panelLog.indexOf(line); i >= 0; i = panelLog.indexOf(line, i + 1)) {
			n++;
		}
		return n;
	}

	static void waitFor(String line) throws Exception {
		waitFor(line, 1);
	}

	static void waitFor(String line, int times) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (count(line) < times) {
			assertTrue("panel log lacks " + line, System.currentTimeMillis() < end);
			Thread.sleep(30);
		}
	}

	/** The title of the alert shown over the current screen. */
	static String dialogTitle() throws Exception {
		return (String) Emulator.get(unnamed.MessageBox.class, null, "title");
	}

	/** Chooses the item of the current list. */
	static void select(int item) throws Exception {
		((unnamed.ListMenu) Main.getCurrentScreen()).setSelectedIndex(item);
		press(FIRE);
	}
}
