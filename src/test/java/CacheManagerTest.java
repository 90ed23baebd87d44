import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * What CacheManager keeps in the record stores: node records, kept pages, prefetched pages and
 * partial downloads, and the size figures sent with page requests.
 */
public class CacheManagerTest {

	/**
	 * Corners of a 20 by 20 square about the centre, as x, y pairs in drawing order.
	 */
	static final int[] SQUARE = { -10, -10, 10, -10, 10, 10, -10, 10 };

	/**
	 * A new server for each test, so request counts and server.requests indexes start at zero.
	 */
	TestServer server;

	@Before
	public void startServer() throws Exception {
		server = new TestServer();
	}

	@After
	public void stopServer() {
		// Dialogs are closed before the server stops, so a leftover error dialog does not cover
		// the next test's canvas.
		RenderTest.closeDialogs();
		server.stop();
	}

	/** A page of one square of colour rgb at the centre. */
	static byte[] square(int rgb, String record, int time) throws Exception {
		PlatformBridge screen = RenderTest.start().screen;
		return new PageWriter().header(screen.getWidth(), screen.getHeight(), record, time, false).frame(0).polygon(null, null, rgb, -1, SQUARE).end().bytes();
	}

	/** The header of page, then a packet of a tag no page has. */
	static byte[] broken(byte[] page) {
		// The header length is the big-endian 16-bit value at bytes 3 and 4, plus 10; for example,
		// bytes 0x01 and 0x20 give 10 + 288 = 298.
		int n = 10 + ((page[3] & 255) << 8 | page[4] & 255);
		byte[] broken = new byte[n + 10];
		System.arraycopy(page, 0, broken, 0, n);
		// Only the byte two past the header gets a tag; the other nine bytes after the header stay
		// zero.
		broken[n + 2] = 0x54;
		return broken;
	}

	/** The centre {x, y} of colour rgb on screen (null while it is not drawn) once done holds of it, or where it last was. */
	static int[] waitFor(int rgb, Predicate<int[]> done) throws Exception {
		// A one-element array lets the lambda keep the last reading, since a captured local must
		// be effectively final.
		int[][] last = new int[1][];
		RenderTest.until(() -> {
			int[] b = RenderTest.box(rgb);
			// The centre is the integer midpoint of the box corners; for example, {100, 50, 121,
			// 70} gives {110, 60}.
			return done.test(last[0] = b == null ? null : new int[] { (b[0] + b[2]) / 2, (b[1] + b[3]) / 2 });
		});
		return last[0];
	}

	/** The centre of colour rgb once it shows (or null once it is gone when want is false). */
	static int[] waitFor(int rgb, boolean want) throws Exception {
		return waitFor(rgb, c -> (c != null) == want);
	}

	/** The centre of colour rgb once it is at x, y (give or take a pixel), or where it last was. */
	static int[] waitAt(int rgb, int x, int y) throws Exception {
		// One pixel of slack covers the rounding of the midpoint.
		return waitFor(rgb, c -> c != null && Math.abs(c[0] - x) <= 1 && Math.abs(c[1] - y) <= 1);
	}

	/** Requests the server got for path. */
	int count(String path) {
		return server.requests(path).size();
	}

	/** Waits until the server has got n requests for path and the prefetch queue has let key go. */
	void waitFetched(String path, int n, String key) throws Exception {
		// A request count alone does not show the page was stored; the key leaving the scheduler
		// marks the end of the prefetch.
		RenderTest.until(() -> count(path) >= n && !RequestScheduler.getInstance().contains(key));
	}

	/** Plays an lres page that fires the cmd:// links cmds, 100 ms apart. */
	static void commands(String name, String... cmds) throws Exception {
		PageWriter p = RenderTest.page();
		// Links fire at 0, 100, 200 ms and so on, in the order given.
		for (int i = 0; i < cmds.length; i++)
			p.link(null, null, cmds[i], 100 * i, -1);
		RenderTest.play(name, p.end().bytes());
	}

	static String prefetch(String url) {
		// The key is the URL itself, so waitFetched can be given the URL as the key.
		return "cmd://prefetch?url=" + url + "&key=" + url + "&timeout=60000&ready=true&cacheable=true&group=1&priority=1";
	}

	/** A page with text t4t and a square of colour rgb in group t4g, open at its frame at 100 ms. */
	static PageWriter recordPage(int rgb) throws Exception {
		return RenderTest.page().group(null, "t4g", 0, 0).polygon("t4g", "t4sq", rgb, -1, SQUARE)
				.text(null, "t4t", "first", 0, 60, 0x102030).frame(100);
	}

	@Test
	public void nodeStateSavedByAPageComesBackAfterARestartUntilDeleted() throws Exception {
		RichMedia midlet = RenderTest.start();
		int cx = midlet.screen.getWidth() / 2, cy = midlet.screen.getHeight() / 2;
		RenderTest.play("t4-save.stz", recordPage(0x13a4b5).setText("t4t", "kept").show("t4t", false)
				.move("t4g", 30, 20).saveRecord(41, 4, "t4t", "t4g").end().bytes());
		// A move of (30, 20) shows at cx + 30, cy - 20, so a positive y moves the node up the
		// screen.
		int[] at = waitAt(0x13a4b5, cx + 30, cy - 20);
		assertTrue("the first page moves its group", at != null && at[0] == cx + 30);

		// A restart closes the stores and opens them again; a new page loads the record.
		CacheManager.getInstance().close();
		CacheManager.getInstance().init(midlet.screen, null);
		RenderTest.play("t4-load.stz", recordPage(0x14a5b6).loadRecord(41, 4).end().bytes());
		at = waitAt(0x14a5b6, cx + 30, cy - 20);
		assertTrue("the group's matrix comes back", at != null && at[0] == cx + 30 && Math.abs(at[1] - cy + 20) <= 1);
		assertEquals("kept", RenderTest.engine().getTextContent("t4t"));
		assertFalse("the text stays hidden", RenderTest.engine().findNode("t4t").visible);

		RenderTest.play("t4-drop.stz", recordPage(0x15a6b7).deleteRecord(41, 4).setText("t4t", "deleted").end().bytes());
		// Waiting for the new text makes sure the delete has run before the stores close.
		RenderTest.until(() -> "deleted".equals(RenderTest.text("t4t")));
		CacheManager.getInstance().close();
		CacheManager.getInstance().init(midlet.screen, null);
		RenderTest.play("t4-again.stz", recordPage(0x16a7b8).loadRecord(41, 4).move("t4g", -30, 0).end().bytes());
		assertNotNull(waitAt(0x16a7b8, cx - 30, cy));
		// "first" is the text recordPage gives; a loaded record would have set "kept".
		assertEquals("a deleted record restores nothing", "first", RenderTest.engine().getTextContent("t4t"));
		assertTrue(RenderTest.engine().findNode("t4t").visible);
	}

	@Test
	public void aRecordedPageIsKeptForItsTimeAndPlaysWithoutAConnection() throws Exception {
		String kept = server.url("/t4-kept.stz"), brief = server.url("/t4-brief.stz");
		// The brief page is kept for 300 ms, so the 400 ms sleep below lets its time run out while
		// the kept page's 60000 ms does not.
		server.page("/t4-kept.stz", square(0x21c354, "", 60000)).page("/t4-brief.stz", square(0x22c455, "", 300));
		RenderTest.open(kept);
		assertNotNull(waitFor(0x21c354, true));
		RenderTest.open(brief);
		assertNotNull(waitFor(0x22c455, true));
		Thread.sleep(400);
		RenderTest.open(kept);
		assertNotNull("the kept page plays again", waitFor(0x21c354, true));
		RenderTest.open(brief);
		assertNotNull(waitFor(0x22c455, true));
		assertEquals("the kept page came from the store", 1, count("/t4-kept.stz"));
		assertEquals("the page whose time ran out came from the server", 2, count("/t4-brief.stz"));
	}

	@Test
	public void aKeptPageThatFailsToDecodeIsDropped() throws Exception {
		String url = server.url("/t4-broken.stz");
		byte[] page = square(0x31d465, null, 0);
		// The prefetch stores the broken page; the good page is served only afterwards, so any
		// second fetch gets a page that decodes.
		server.page("/t4-broken.stz", broken(page));
		commands("t4-broken.stz", prefetch(url));
		waitFetched("/t4-broken.stz", 1, url);
		server.page("/t4-broken.stz", page);
		RenderTest.open(url);
		// the kept page fails
		RenderTest.errorDialog();
		RenderTest.open(url);
		assertNotNull(waitFor(0x31d465, true));
		assertEquals("it was dropped, so the page came from the server", 2, count("/t4-broken.stz"));
	}

	@Test
	public void aPrefetchedPageIsStoredAndALinkToItIsServedFromTheStore() throws Exception {
		String url = server.url("/t4-pre.stz");
		server.page("/t4-pre.stz", square(0x41e576, null, 0));
		commands("t4-pre.stz", prefetch(url));
		waitFetched("/t4-pre.stz", 1, url);
		commands("t4-link.stz", url);
		assertNotNull(waitFor(0x41e576, true));
		// The sleep gives a late second request time to reach the server before the count.
		Thread.sleep(300);
		assertEquals("the page came from the prefetch", 1, count("/t4-pre.stz"));
	}

	@Test
	public void onlyAStzAnswerThatEchoesTheSessionIdIsKept() throws Exception {
		byte[] page = square(0x51f687, null, 0);
		String missing = server.url("/t4-missing.stz"), html = server.url("/t4-html.stz"),
				unsigned = server.url("/t4-unsigned.stz"), good = server.url("/t4-good.stz");
		// The text/html answer and the answer made with answer() are both served to the prefetch;
		// only the page from page() is expected to be kept.
		server.page("/t4-html.stz", "text/html", page).answer("/t4-unsigned.stz", 200, "application/x-stz", page)
				.page("/t4-good.stz", page);
		// The missing page comes first, to show that its failure does not stop the prefetches
		// after it.
		commands("t4-rules.stz", prefetch(missing), prefetch(html), prefetch(unsigned), prefetch(good));
		waitFetched("/t4-good.stz", 1, good);
		assertEquals("a failed request does not stop the queue", 1, count("/t4-good.stz"));
		// From here on, the unsigned path serves a proper page, so opening it works but counts as
		// a second request.
		server.page("/t4-unsigned.stz", page);
		for (String path : new String[] { "/t4-html.stz", "/t4-unsigned.stz", "/t4-good.stz" }) {
			// A blank page clears the square, so each open is seen to draw it anew.
			RenderTest.play("t4-blank.stz", square(0x52f788, null, 0));
			assertNull(waitFor(0x51f687, false));
			RenderTest.open(server.url(path));
			assertNotNull(path, waitFor(0x51f687, true));
		}
		// 2 is one request from the prefetch plus one from the open, because the answer was not
		// kept.
		assertEquals("the text/html answer was not kept", 2, count("/t4-html.stz"));
		assertEquals("the answer without the id was not kept", 2, count("/t4-unsigned.stz"));
		assertEquals(1, count("/t4-good.stz"));
	}

	@Test
	public void aPrefetchCutByAReadErrorLetsTheQueueGoOnAndASignatureAfterAVersionPacketIsKept() throws Exception {
		// Port 0 takes any free port; a backlog of 1 is enough for the single prefetch.
		ServerSocket cut = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try (Socket s = cut.accept()) {
				s.getInputStream().read(new byte[4096]);
				// Content-Length promises 5000 bytes but only 300 are sent.
				s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: application/x-stz\r\nContent-Length: 5000\r\n\r\n".getBytes());
				s.getOutputStream().write(new byte[300]);
				Thread.sleep(300);
				// the connection is reset halfway through the answer
				s.setSoLinger(true, 0);
			} catch (Exception e) {
			}
		}).start();
		String broken = "http://127.0.0.1:" + cut.getLocalPort() + "/t15-cut.stz", url = server.url("/t15-ver.stz");
		// The version packet and the page are served together in one answer.
		server.page("/t15-ver.stz", new PageWriter().version("52").bytes(), square(0x15c3d4, null, 0));
		commands("t15-pre.stz", prefetch(broken), prefetch(url));
		waitFetched("/t15-ver.stz", 1, url);
		cut.close();
		commands("t15-link.stz", url);
		assertNotNull(waitFor(0x15c3d4, true));
		assertEquals("the page came from the prefetch", 1, count("/t15-ver.stz"));
	}

	@Test
	public void aCancelledPrefetchKeepsItsPartAndResumesWithARangeIntoTheWholePage() throws Exception {
		String big = server.url("/t4-big.stz");
		PlatformBridge screen = RenderTest.start().screen;
		server.page("/t4-big.stz", new PageWriter().header(screen.getWidth(), screen.getHeight()).frame(0).polygon(null, null, 0x62a899, -1, SQUARE)
				.text(null, null, new String(new char[16384]).replace('\0', 'x'), 0, 0, 0x62a89a).end().bytes())
				.slow("/t4-big.stz", 20).page("/t4-cut.stz", square(0x61a798, null, 0));
		commands("t4-big.stz", prefetch(big));
		RenderTest.until(() -> count("/t4-big.stz") > 0);
		// The sleep lets part of the page arrive and be kept before the download is cancelled.
		Thread.sleep(300);
		// a page from the network pauses the queue, which cancels the download
		RenderTest.open(server.url("/t4-cut.stz"));
		assertNotNull(waitFor(0x61a798, true));
		waitFetched("/t4-big.stz", 2, big);
		assertEquals(2, count("/t4-big.stz"));
		// Header names are looked up in lower case.
		String range = server.requests("/t4-big.stz").get(1).headers.get("range");
		Matcher m = Pattern.compile("bytes=(\\d+)-").matcher(String.valueOf(range));
		assertTrue("the second request asks for the rest", m.matches());
		int from = Integer.parseInt(m.group(1));
		// The range must start inside the page: above zero, so the kept part is reused, and below
		// the text length, so the cut came mid-page.
		assertTrue("from the bytes already kept: " + from, from > 0 && from < 16384);
		commands("t4-bigl.stz", big);
		assertNotNull(waitFor(0x62a899, true));
		// The count stays at 2, so the joined part and rest were played without another request.
		assertEquals("the joined page came from the store", 2, count("/t4-big.stz"));
	}

	@Test
	public void aDownloadHoldsThePrefetchQueueUntilItEnds() throws Exception {
		String held = server.url("/t10-held.stz");
		server.answer("/t10/dl.bin", 200, "application/octet-stream", RenderTest.bytes(8192)).slow("/t10/dl.bin", 20)
				.page("/t10-held.stz", square(0x19aabb, null, 0));
		java.io.File dir = RenderTest.folder("c/t10dl");
		commands("t10-hold.stz", "cmd://download?url=" + server.url("/t10/dl.bin") + "&target=2&path=c/t10dl&file=dl.bin", prefetch(held));
		RenderTest.until(() -> count("/t10/dl.bin") > 0);
		// The slow 8192-byte download is still running during this sleep.
		Thread.sleep(300);
		assertEquals("nothing is fetched while the download runs", 0, count("/t10-held.stz"));
		waitFetched("/t10-held.stz", 1, held);
		assertEquals("fetched once the download ended", 1, count("/t10-held.stz"));
		assertTrue(new java.io.File(dir, "dl.bin").exists());
	}

	@Test
	public void aRecordCountsOnlyTheNodesItWritesAndLoadsBack() throws Exception {
		// Deleting first removes any record left by an earlier run, so the saved record holds only
		// this page's node.
		RenderTest.play("t10-gone.stz", RenderTest.page().text(null, "t10gone", "g", 0, 0, 0).deleteRecord(41, 5).saveRecord(41, 5, "t10gone").end().bytes());
		RenderTest.await("the first record is saved", () -> CacheManager.getInstance().loadRecord(41, 5) != null);
		byte[] first = CacheManager.getInstance().loadRecord(41, 5);
		// the node of the first key is not on this page
		RenderTest.play("t10-save.stz", recordPage(0x17a8b9).setText("t4t", "kept").saveRecord(41, 5, "t4t").end().bytes());
		// A change of length shows the second save has replaced the first record.
		RenderTest.await("the record is saved again", () -> CacheManager.getInstance().loadRecord(41, 5).length != first.length);
		RenderTest.play("t10-load.stz", recordPage(0x18a9ba).loadRecord(41, 5).end().bytes());
		assertNotNull(waitFor(0x18a9ba, true));
		RenderTest.await("the text comes back", () -> "kept".equals(RenderTest.text("t4t")));
	}

	@Test
	public void cacheStatsAddTheStoreSizesToPageRequests() throws Exception {
		try {
			PlatformBridge screen = RenderTest.start().screen;
			// the first page, kept as it streams, holds 8 KB of text
			server.page("/t4-stats.stz", new PageWriter().header(screen.getWidth(), screen.getHeight(), "", 60000, false).frame(0)
					.polygon(null, null, 0x71b8a9, -1, SQUARE).text(null, null, new String(new char[8192]).replace('\0', 'x'), 0, 0, 0x71b8aa)
					.end().bytes()).page("/t4-stats2.stz", square(0x72b9aa, null, 0));
			commands("t4-stats.stz", "cmd://cachestats?on=true", server.url("/t4-stats.stz"));
			assertNotNull(waitFor(0x71b8a9, true));
			RenderTest.open(server.url("/t4-stats2.stz"));
			assertNotNull(waitFor(0x72b9aa, true));
			int[][] kb = new int[2][];
			for (int i = 0; i < 2; i++) {
				// Requests 0 and 1 are the two pages, since the server is new for this test.
				String uri = server.requests.get(i).uri;
				Matcher m = Pattern.compile(".*\\?__memUsedCache__=(\\d+)&__memFreeCache__=(\\d+)&__memTotalCache__=(\\d+)").matcher(uri);
				assertTrue(uri, m.matches());
				kb[i] = new int[] { Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)) };
				// the free figure follows the heap, so it moves between the readings
				assertTrue("free and total are given: " + uri, kb[i][1] > 0 && kb[i][2] > kb[i][0]);
			}
			// Figures are in kilobytes; the 8192-character text should add at least 7 of them.
			assertTrue("the kept page is counted as used", kb[1][0] - kb[0][0] >= 7);
		} finally {
			// Cache stats are turned off even on failure, so later page requests carry no figures.
			RenderTest.engine().setCacheStats(false);
		}
	}
}
