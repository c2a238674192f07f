package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obvidor.mastermold.Emulator;
import com.obvidor.mastermold.ModuleManager;
import com.sun.net.httpserver.HttpServer;

/**
 * Resources: map, multiple, single and video images and the record index, against a server on
 * 127.0.0.1 that answers every request with one byte and keeps its query.
 */
public class ResourcesTest {
	static HttpServer server;
	static final List<String> asked = new Vector<String>();

	@BeforeClass
	public static void setUp() throws Exception {
		Emulator.start("com.obvidor.mastermold.Main");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", e -> {
			asked.add(e.getRequestURI().getRawQuery());
			e.sendResponseHeaders(200, 1);
			e.getResponseBody().write('x');
			e.close();
		});
		server.start();
		System.setProperty("server.url", "http://127.0.0.1:" + server.getAddress().getPort());
	}

	@AfterClass
	public static void tearDown() {
		server.stop(0);
		System.clearProperty("server.url");
	}

	/** A map built with a route asks the map server for that route. */
	@Test
	public void mapAsksForItsRoute() throws Exception {
		new MapImageLoader(new MapImageResource(1, 2, 17, 8, 8, "abc")).run();
		assertTrue(asked.toString(), asked.get(asked.size() - 1).endsWith("&path=enc:abc"));
	}

	/**
	 * The tiles of a multiple image paint for a language off the list; one with no path for the
	 * language is skipped, when painted and when copied to the record store.
	 */
	@Test
	public void multipleImageLanguages() throws Exception {
		int[] ids = ModuleManager.getLanguageIds();
		String[] paths = new String[ids.length];
		Arrays.fill(paths, "t13");
		Graphics g = Image.createImage(100, 100).getGraphics();
		new MultiImageResource(paths, 100, 100, 50, 50).paintLayout(99, g, 0, 0, 100, 100, 0, 0);
		paths[0] = null;
		MultiImageResource noFirst = new MultiImageResource(paths, 100, 100, 50, 50);
		noFirst.paintLayout(ids[0], g, 0, 0, 100, 100, 0, 0);
		noFirst.loadAllTiles(ids[0]);
	}

	/** A single image asked for in a language off the list comes from the JAR. */
	@Test
	public void imageForALanguageOffTheList() throws Exception {
		String[] paths = new String[ModuleManager.getLanguageIds().length];
		Arrays.fill(paths, "t2");
		assertNotNull(new ImageResource(paths, 0, null).loadScaledImage(0, 99, null));
	}

	/** The index keeps a moved record and forgets a removed module across a reload. */
	@Test
	public void indexChangesSurviveAReload() throws Exception {
		ResourceRequest r = new ResourceRequest(1, 0, null, null);
		int[] c = MediaResourceStore.getCounters();
		DataWriter w = (DataWriter) MediaResourceStore.obtainResource(r, "901", 1, 0, null, true);
		w.writeInt(7);
		w.close();
		w = (DataWriter) MediaResourceStore.obtainResource(r, "902", 1, 0, null, true);
		w.writeInt(8);
		w.close();
		MediaResourceStore.saveIndices();
		MediaResourceStore.updateRecord("" + c[0], c[1], "" + c[0], c[1] + 1);
		MediaResourceStore.saveIndices();
		MediaResourceStore.loadIndices();
		ResourceStore moved = MediaResourceStore.obtainResource(r, "901", 0, 0, null, true);
		assertEquals(8, moved.readInt());
		moved.close();
		MediaResourceStore.removeModuleRecords("901");
		MediaResourceStore.saveIndices();
		MediaResourceStore.loadIndices();
		assertEquals(-1, MediaResourceStore.findRecordIndex("901", 1, 0, null));
		// An empty parameter list is found again.
		MediaResourceStore.obtainResource(r, "903", 1, 0, new int[0], false);
		assertTrue(MediaResourceStore.findRecordIndex("903", 1, 0, new int[0]) >= 0);
	}

	/** Copying a video copies each tier's clip once. */
	@Test
	public void videoCopiesEveryTier() throws Exception {
		int[] ids = ModuleManager.getLanguageIds();
		String[][] sources = {new String[ids.length], new String[ids.length], new String[0]};
		Arrays.fill(sources[0], "clipA");
		Arrays.fill(sources[1], "clipB");
		asked.clear();
		new VideoPlayerFactory(sources).copyMedia(ids[0]);
		assertEquals(2, asked.size());
		assertTrue(asked.toString(), asked.get(0).contains("id_res=clipA") && asked.get(1).contains("id_res=clipB"));
	}
}
