package com.obvidor.mastermold;

import static com.obvidor.mastermold.Emulator.choose;
import static com.obvidor.mastermold.Emulator.get;
import static com.obvidor.mastermold.Emulator.screen;
import static com.obvidor.mastermold.Emulator.waitPhase;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.BaseModule;

/**
 * The offline timetable browser (type 15) over its JAR files under /xml/smtc/, and the bus
 * modules 17-24 opening from the root menu over their data files.
 */
public class BusRouteTest {
	@BeforeClass
	public static void startInSpanish() throws Exception {
		Emulator.wipe();
		Emulator.start("com.obvidor.mastermold.Main");
		Emulator.waitFor("ImageChoice");
		Emulator.command(Emulator.labels().get(0));
		waitPhase(ModuleManager.getRootModule(), 2);
	}

	/** Root menu -> module of type t (item t - 2), waiting until it shows phase 2 or later. */
	private static BaseModule open(int t) throws Exception {
		Main.showModule(ModuleManager.getRootModule(), false);
		waitPhase(ModuleManager.getRootModule(), 2);
		choose(t - 2);
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			BaseModule m = (BaseModule) get(Main.class, null, "currentModule");
			if (m != ModuleManager.getRootModule() && ((Integer) get(BaseModule.class, m, "phase")).intValue() >= 2) {
				Thread.sleep(200);
				return m;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("module " + t + " did not show its first screen");
	}

	private static void step(BaseModule m, String label, int phase) throws Exception {
		Emulator.command(label);
		waitPhase(m, phase);
	}

	/** Range -> stop -> weekday -> line -> timetable, direction toggle, Back through every screen. */
	@Test
	public void browsesATimetableAndBacksOut() throws Exception {
		BaseModule m = open(15);
		String back = Main.backCommand.getLabel();
		assertEquals("Ca-Ce", ((String[]) screen("itemLabels"))[3]);
		choose(3);
		waitPhase(m, 3);
		assertArrayEquals(new String[]{"Calle Mayor", "Centro"}, (String[]) screen("itemLabels"));
		choose(0);
		waitPhase(m, 4);
		assertEquals(7, ((String[]) screen("itemLabels")).length);
		choose(5);
		waitPhase(m, 5);
		assertArrayEquals(new String[]{"11", "A"}, (String[]) screen("itemLabels"));
		choose(0);
		waitPhase(m, 6);
		assertEquals("-> Halles", screen("title"));
		assertEquals("08", ((String[]) screen("headers"))[0]);
		assertArrayEquals(new String[]{"15"}, ((String[][]) screen("cells"))[0]);
		String direction = (String) Emulator.labels().get(1);
		step(m, direction, 6);
		assertEquals("-> Arcadie", screen("title"));
		assertArrayEquals(new String[]{"45"}, ((String[][]) screen("cells"))[0]);
		step(m, back, 5);
		assertEquals(0, Main.getSelectedIndex());
		step(m, back, 4);
		assertEquals(5, Main.getSelectedIndex());
		step(m, back, 3);
		step(m, back, 2);
		assertEquals(3, Main.getSelectedIndex());
		Emulator.command(back);
		waitPhase(ModuleManager.getRootModule(), 2);
		assertTrue(get(Main.class, null, "currentModule") == ModuleManager.getRootModule());
	}

	/** Only days with lines are listed; one-direction lines, skipped rows, notes and their colours. */
	@Test
	public void timetableRules() throws Exception {
		BaseModule m = open(15);
		choose(2);
		waitPhase(m, 3);
		choose(0); // Biblioteca: lines on Wednesday to Friday and Sunday only
		waitPhase(m, 4);
		assertEquals(4, ((String[]) screen("itemLabels")).length);
		Emulator.command(Main.backCommand.getLabel());
		waitPhase(m, 3);
		Emulator.command(Main.backCommand.getLabel());
		waitPhase(m, 2);
		choose(0);
		waitPhase(m, 3);
		choose(0); // Aeropuerto: line 12 has direction 1 only
		waitPhase(m, 4);
		choose(0);
		waitPhase(m, 5);
		choose(2);
		waitPhase(m, 6);
		assertEquals("-> Navarre", screen("title"));
		assertEquals(1, Emulator.labels().size());
		int[] legendColors = (int[]) screen("footerColors");
		String[] legend = (String[]) screen("footer");
		assertEquals(2, legend.length);
		assertEquals(legendColors[1], ((int[][]) screen("cellColors"))[1][0]);
		Emulator.command(Main.backCommand.getLabel());
		waitPhase(m, 5);
		choose(0); // line 11 on a weekday: notes 2, 0, 1 in order of first appearance
		waitPhase(m, 6);
		legend = (String[]) screen("footer");
		assertEquals(4, legend.length);
		assertEquals("Sale de cocheras", legend[1]);
		assertEquals("Solo días lectivos", legend[2]);
		int[][] colors = (int[][]) screen("cellColors");
		legendColors = (int[]) screen("footerColors");
		assertEquals(legendColors[1], colors[0][0]);
		assertEquals(legendColors[2], colors[1][1]);
		assertFalse(colors[0][0] == colors[0][1]);
		Emulator.command(Main.backCommand.getLabel());
		waitPhase(m, 5);
		Emulator.command(Main.backCommand.getLabel());
		waitPhase(m, 4);
		Emulator.command(Main.backCommand.getLabel());
		waitPhase(m, 3);
		Emulator.command(Main.backCommand.getLabel());
		waitPhase(m, 2);
		choose(3);
		waitPhase(m, 3);
		choose(1); // Centro: line 11 skips rows 1 and 2 of direction 0
		waitPhase(m, 4);
		choose(0);
		waitPhase(m, 5);
		choose(0);
		waitPhase(m, 6);
		assertArrayEquals(new String[]{"10"}, ((String[][]) screen("cells"))[0]);
		assertEquals("07", ((String[]) screen("headers"))[1]);
		assertArrayEquals(new String[]{"40"}, ((String[][]) screen("cells"))[1]);
	}

	/** Modules 17-24 open from the root menu over their data files and show their first screen. */
	@Test
	public void busModulesOpen() throws Exception {
		String[][] texts = {{"WhereAmIScreen", "strings"}, {"RouteFinderScreen", "labels"},
			{"RegistrationScreen", "texts"}, {"RegisterForm", "labels"}, {"LineBrowserScreen", "labels"},
			{"StopMapScreen", "texts"}, {"CatalogScreen", "labels"}, {"NearbyPanelScreen", "labels"}};
		for (int t = 17; t <= 24; t++) {
			BaseModule m = open(t);
			assertEquals(texts[t - 17][0], m.getClass().getSimpleName());
			// the module read its texts file up to its last field
			String[] read = (String[]) get(m.getClass(), m, texts[t - 17][1]);
			java.util.Scanner in = new java.util.Scanner(getClass().getResourceAsStream("/xml/0/" + t + ".bxm"), "ISO-8859-1");
			String[] fields = in.useDelimiter("\\A").next().split("#");
			in.close();
			assertEquals(fields[fields.length - 1], read[read.length - 1]);
			assertNotNull(Emulator.current());
			assertTrue(Main.getCurrentScreen() != null);
			// let a module's first request answer (an alert without the stand-in server) before leaving
			for (int still = 0; still < 5; still++) {
				Object phase = get(BaseModule.class, m, "phase");
				Thread.sleep(100);
				if (!phase.equals(get(BaseModule.class, m, "phase"))) {
					still = 0;
				}
			}
		}
	}
}
