package com.obvidor.mastermold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start-up jobs: the two MIDlets start under the emulator and show their first screen. */
public class StartTest {
	@Test
	public void debugShowsItsPageAndExits() throws Exception {
		Emulator.start("com.obvidor.mastermold.Debug");
		Emulator.waitFor("PageSelector");
		assertEquals("[Salir]", Emulator.labels().toString());
		Emulator.command("Salir");
		assertTrue(Emulator.destroyed());
	}
}
