package com.obvidor.mastermold;

import static com.obvidor.mastermold.Emulator.get;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import unnamed.BaseModule;
import unnamed.CompositeModule;
import unnamed.ServicesTest;

/**
 * The bus modules 17-23, saved to RMS on a pause, read their texts back from there when opened
 * again from the root menu.
 */
public class ReadBackTest {
	static HttpServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = ServicesTest.startServer();
		Emulator.wipe();
		Emulator.startInEnglish();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
		System.clearProperty("server.url");
	}

	/** Root menu -> module of type t (kept between visits), once its phase has settled on its first screen. */
	static BaseModule open(int t) throws Exception {
		BaseModule m = ((BaseModule[]) get(CompositeModule.class, ModuleManager.getRootModule(), "subModules"))[t - 2];
		Emulator.set(BaseModule.class, m, "phase", Integer.valueOf(0));
		Main.showModule(ModuleManager.getRootModule(), false);
		Emulator.waitPhase(ModuleManager.getRootModule(), 2);
		Emulator.choose(t - 2);
		for (int still = 0; still < 5 || Emulator.phase(m) < 2; still++) {
			assertTrue("module " + t + " not shown", still < 100);
			int phase = Emulator.phase(m);
			Thread.sleep(100);
			if (phase != Emulator.phase(m)) {
				still = 0;
			}
		}
		return m;
	}

	/** Back from the module's first screen to the root menu. */
	static void leave() throws Exception {
		Emulator.waitForCommand(Main.backCommand.getLabel());
		Emulator.leave();
	}

	@Test
	public void textsReadBackAfterPause() throws Exception {
		String[] texts = {"strings", "labels", "texts", "labels", "labels", "texts", "labels"};
		for (int t = 17; t <= 23; t++) {
			BaseModule m = open(t);
			String[] read = (String[]) get(m.getClass(), null, texts[t - 17]);
			Emulator.access().pauseApp();
			Emulator.access().startApp();
			leave();
			open(t);
			assertArrayEquals("module " + t, read, (String[]) get(m.getClass(), null, texts[t - 17]));
			leave();
		}
	}
}
