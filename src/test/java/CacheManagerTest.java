import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/**
 * What CacheManager keeps in the record stores: node records, kept pages, prefetched pages and
 * partial downloads, and the size figures sent with page requests.
 */
public class CacheManagerTest {

	static final int[] SQUARE = { -10, -10, 10, -10, 10, 10, -10, 10 };

	static MediaSession engine(RichMedia midlet) throws Exception {
		Field f = RichMedia.class.getDeclaredField("engine");
		f.setAccessible(true);
		return (MediaSession) f.get(midlet);
	}

	/** Has the engine open url, as a link to it does. */
	static void open(RichMedia midlet, String url) throws Exception {
		engine(midlet).setDocumentUrl(url);
	}

	/** A page of one square of colour rgb at the centre. */
	static byte[] square(int rgb, String record, int time) throws Exception {
		PlatformBridge screen = RenderTest.start().screen;
		return new PageWriter().header(screen.getWidth(), screen.getHeight(), record, time, false).frame(0).polygon(null, null, rgb, -1, SQUARE).end().bytes();
	}

	/** The centre {x, y} of colour rgb on screen once it shows (or is gone when want is false), or null. */
	static int[] waitFor(RichMedia midlet, int rgb, boolean want) throws Exception {
		int[] b = null;
		for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			b = RenderTest.box(midlet.screen.getBuffer(), rgb);
			if ((b != null) == want)
				break;
		}
		return b == null ? null : new int[] { (b[0] + b[2]) / 2, (b[1] + b[3]) / 2 };
	}

	/** The centre {x, y} of colour rgb once it is at x, y (give or take a pixel), or where it last was. */
	static int[] waitAt(RichMedia midlet, int rgb, int x, int y) throws Exception {
		int[] b = null;
		for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			b = RenderTest.box(midlet.screen.getBuffer(), rgb);
			if (b != null && Math.abs((b[0] + b[2]) / 2 - x) <= 1 && Math.abs((b[1] + b[3]) / 2 - y) <= 1)
				break;
		}
		return b == null ? null : new int[] { (b[0] + b[2]) / 2, (b[1] + b[3]) / 2 };
	}

	/** Requests the server got for path. */
	static int count(TestServer server, String path) {
		int n = 0;
		synchronized (server.requests) {
			for (TestServer.Request r : server.requests)
				if (r.uri.startsWith(path))
					n++;
		}
		return n;
	}

	/** Waits until the server has got n requests for path and the prefetch queue has let key go. */
	static void waitFetched(TestServer server, String path, int n, String key) throws Exception {
		for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; Thread.sleep(50))
			if (count(server, path) >= n && !RequestScheduler.getInstance().contains(key))
				return;
	}

	/** Plays an lres page that fires the cmd:// links cmds, 100 ms apart. */
	static void commands(RichMedia midlet, String name, String... cmds) throws Exception {
		PageWriter p = new PageWriter().header(176, 220).frame(0);
		for (int i = 0; i < cmds.length; i++)
			p.link(null, null, cmds[i], 100 * i, -1);
		RenderTest.play(midlet, name, p.end().bytes());
	}

	static String prefetch(String url) {
		return "cmd://prefetch?url=" + url + "&key=" + url + "&timeout=60000&ready=true&cacheable=true&group=1&priority=1";
	}

	/** The error dialog's text once one shows within ms, after pressing its OK; or null. */
	static String dismissError(RichMedia midlet, int ms) throws Exception {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
			Displayable d = Display.getDisplay(midlet).getCurrent();
			if (d instanceof Form) {
				String text = ((StringItem) ((Form) d).get(0)).getLabel();
				midlet.commandAction(new Command("OK", Command.OK, 1), d);
				return text;
			}
		}
		return null;
	}

	/** The text of node id, or null while there is none. */
	static String text(RichMedia midlet, String id) {
		try {
			return engine(midlet).getTextContent2(id);
		} catch (Exception e) {
			return null;
		}
	}

	/** A page with text t4t and a square of colour rgb in group t4g, open at its frame at 100 ms. */
	static PageWriter recordPage(int rgb) throws Exception {
		PlatformBridge screen = RenderTest.start().screen;
		return new PageWriter().header(screen.getWidth(), screen.getHeight()).frame(0).group(null, "t4g", 0, 0)
				.polygon("t4g", "t4sq", rgb, -1, SQUARE).text(null, "t4t", "first", 0, 60, 0x102030).frame(100);
	}

	@Test
	public void nodeStateSavedByAPageComesBackAfterARestartUntilDeleted() throws Exception {
		RichMedia midlet = RenderTest.start();
		int cx = midlet.screen.getWidth() / 2, cy = midlet.screen.getHeight() / 2;
		RenderTest.play(midlet, "t4-save.stz", recordPage(0x13a4b5).setText("t4t", "kept").show("t4t", false)
				.move("t4g", 30, 20).saveRecord(41, 4, "t4t", "t4g").end().bytes());
		int[] at = waitAt(midlet, 0x13a4b5, cx + 30, cy - 20);
		assertTrue("the first page moves its group", at != null && at[0] == cx + 30);

		// A restart closes the stores and opens them again; a new page loads the record.
		CacheManager.getInstance().close();
		CacheManager.getInstance().init(midlet.screen, null);
		RenderTest.play(midlet, "t4-load.stz", recordPage(0x14a5b6).loadRecord(41, 4).end().bytes());
		at = waitAt(midlet, 0x14a5b6, cx + 30, cy - 20);
		assertTrue("the group's matrix comes back", at != null && at[0] == cx + 30 && Math.abs(at[1] - cy + 20) <= 1);
		assertEquals("kept", engine(midlet).getTextContent2("t4t"));
		assertFalse("the text stays hidden", engine(midlet).findNode("t4t").visible);

		RenderTest.play(midlet, "t4-drop.stz", recordPage(0x15a6b7).deleteRecord(41, 4).setText("t4t", "deleted").end().bytes());
		for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end
				&& !"deleted".equals(text(midlet, "t4t")); Thread.sleep(50))
			;
		CacheManager.getInstance().close();
		CacheManager.getInstance().init(midlet.screen, null);
		RenderTest.play(midlet, "t4-again.stz", recordPage(0x16a7b8).loadRecord(41, 4).move("t4g", -30, 0).end().bytes());
		assertNotNull(waitAt(midlet, 0x16a7b8, cx - 30, cy));
		assertEquals("a deleted record restores nothing", "first", engine(midlet).getTextContent2("t4t"));
		assertTrue(engine(midlet).findNode("t4t").visible);
	}

	@Test
	public void aRecordedPageIsKeptForItsTimeAndPlaysWithoutAConnection() throws Exception {
		RichMedia midlet = RenderTest.start();
		TestServer server = new TestServer();
		try {
			String kept = server.url("/t4-kept.stz"), brief = server.url("/t4-brief.stz");
			server.page("/t4-kept.stz", square(0x21c354, "", 60000)).page("/t4-brief.stz", square(0x22c455, "", 300));
			open(midlet, kept);
			assertNotNull(waitFor(midlet, 0x21c354, true));
			open(midlet, brief);
			assertNotNull(waitFor(midlet, 0x22c455, true));
			Thread.sleep(400);
			open(midlet, kept);
			assertNotNull("the kept page plays again", waitFor(midlet, 0x21c354, true));
			open(midlet, brief);
			assertNotNull(waitFor(midlet, 0x22c455, true));
			assertEquals("the kept page came from the store", 1, count(server, "/t4-kept.stz"));
			assertEquals("the page whose time ran out came from the server", 2, count(server, "/t4-brief.stz"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void aKeptPageThatFailsToDecodeIsDropped() throws Exception {
		RichMedia midlet = RenderTest.start();
		TestServer server = new TestServer();
		try {
			String url = server.url("/t4-broken.stz");
			// a header, then a packet of a tag no page has
			byte[] page = square(0x31d465, null, 0);
			int n = 10 + ((page[3] & 255) << 8 | page[4] & 255);
			byte[] broken = new byte[n + 10];
			System.arraycopy(page, 0, broken, 0, n);
			broken[n + 2] = 0x54;
			server.page("/t4-broken.stz", broken);
			commands(midlet, "t4-broken.stz", prefetch(url));
			waitFetched(server, "/t4-broken.stz", 1, url);
			server.page("/t4-broken.stz", page);
			open(midlet, url);
			assertNotNull("the kept page fails", dismissError(midlet, 8000));
			open(midlet, url);
			assertNotNull(waitFor(midlet, 0x31d465, true));
			assertEquals("it was dropped, so the page came from the server", 2, count(server, "/t4-broken.stz"));
		} finally {
			dismissError(midlet, 100);
			server.stop();
		}
	}

	@Test
	public void aPrefetchedPageIsStoredAndALinkToItIsServedFromTheStore() throws Exception {
		RichMedia midlet = RenderTest.start();
		TestServer server = new TestServer();
		try {
			String url = server.url("/t4-pre.stz");
			server.page("/t4-pre.stz", square(0x41e576, null, 0));
			commands(midlet, "t4-pre.stz", prefetch(url));
			waitFetched(server, "/t4-pre.stz", 1, url);
			commands(midlet, "t4-link.stz", url);
			assertNotNull(waitFor(midlet, 0x41e576, true));
			Thread.sleep(300);
			assertEquals("the page came from the prefetch", 1, count(server, "/t4-pre.stz"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void onlyAStzAnswerThatEchoesTheSessionIdIsKept() throws Exception {
		RichMedia midlet = RenderTest.start();
		TestServer server = new TestServer();
		try {
			byte[] page = square(0x51f687, null, 0);
			String missing = server.url("/t4-missing.stz"), html = server.url("/t4-html.stz"),
					unsigned = server.url("/t4-unsigned.stz"), good = server.url("/t4-good.stz");
			server.page("/t4-html.stz", "text/html", page).answer("/t4-unsigned.stz", 200, "application/x-stz", page)
					.page("/t4-good.stz", page);
			commands(midlet, "t4-rules.stz", prefetch(missing), prefetch(html), prefetch(unsigned), prefetch(good));
			waitFetched(server, "/t4-good.stz", 1, good);
			assertEquals("a failed request does not stop the queue", 1, count(server, "/t4-good.stz"));
			server.page("/t4-unsigned.stz", page);
			for (String path : new String[] { "/t4-html.stz", "/t4-unsigned.stz", "/t4-good.stz" }) {
				RenderTest.play(midlet, "t4-blank.stz", square(0x52f788, null, 0));
				assertNull(waitFor(midlet, 0x51f687, false));
				open(midlet, server.url(path));
				assertNotNull(path, waitFor(midlet, 0x51f687, true));
			}
			assertEquals("the text/html answer was not kept", 2, count(server, "/t4-html.stz"));
			assertEquals("the answer without the id was not kept", 2, count(server, "/t4-unsigned.stz"));
			assertEquals(1, count(server, "/t4-good.stz"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void aCancelledPrefetchKeepsItsPartAndResumesWithARange() throws Exception {
		RichMedia midlet = RenderTest.start();
		TestServer server = new TestServer();
		try {
			String big = server.url("/t4-big.stz");
			server.page("/t4-big.stz", new byte[16384]).slow("/t4-big.stz", 20).page("/t4-cut.stz", square(0x61a798, null, 0));
			commands(midlet, "t4-big.stz", prefetch(big));
			for (long end = System.currentTimeMillis() + 8000; count(server, "/t4-big.stz") == 0
					&& System.currentTimeMillis() < end; Thread.sleep(20))
				;
			Thread.sleep(300);
			// a page from the network pauses the queue, which cancels the download
			open(midlet, server.url("/t4-cut.stz"));
			assertNotNull(waitFor(midlet, 0x61a798, true));
			waitFetched(server, "/t4-big.stz", 2, big);
			assertEquals(2, count(server, "/t4-big.stz"));
			String range = null;
			for (TestServer.Request r : server.requests)
				if (r.uri.startsWith("/t4-big.stz"))
					range = r.headers.get("range");
			Matcher m = Pattern.compile("bytes=(\\d+)-").matcher(String.valueOf(range));
			assertTrue("the second request asks for the rest", m.matches());
			int from = Integer.parseInt(m.group(1));
			assertTrue("from the bytes already kept: " + from, from > 0 && from < 16384);
		} finally {
			server.stop();
		}
	}

	@Test
	public void cacheStatsAddTheStoreSizesToPageRequests() throws Exception {
		RichMedia midlet = RenderTest.start();
		TestServer server = new TestServer();
		try {
			int w = midlet.screen.getWidth(), h = midlet.screen.getHeight();
			// the first page, kept as it streams, holds 8 KB of text
			server.page("/t4-stats.stz", new PageWriter().header(w, h, "", 60000, false).frame(0).polygon(null, null, 0x71b8a9, -1, SQUARE)
					.text(null, null, new String(new char[8192]).replace('\0', 'x'), 0, 0, 0x71b8aa).end().bytes())
					.page("/t4-stats2.stz", square(0x72b9aa, null, 0));
			commands(midlet, "t4-stats.stz", "cmd://cachestats?on=true", server.url("/t4-stats.stz"));
			assertNotNull(waitFor(midlet, 0x71b8a9, true));
			open(midlet, server.url("/t4-stats2.stz"));
			assertNotNull(waitFor(midlet, 0x72b9aa, true));
			int[][] kb = new int[2][];
			for (int i = 0; i < 2; i++) {
				String uri = server.requests.get(i).uri;
				Matcher m = Pattern.compile(".*\\?__memUsedCache__=(\\d+)&__memFreeCache__=(\\d+)&__memTotalCache__=(\\d+)").matcher(uri);
				assertTrue(uri, m.matches());
				kb[i] = new int[] { Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)) };
				assertTrue("used and free make the total: " + uri, kb[i][1] > 0 && Math.abs(kb[i][0] + kb[i][1] - kb[i][2]) <= 1);
			}
			assertTrue("the kept page is counted as used", kb[1][0] - kb[0][0] >= 7);
		} finally {
			engine(midlet).setMuted(false);
			server.stop();
		}
	}
}
