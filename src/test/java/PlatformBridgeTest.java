import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.List;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.After;
import org.junit.Test;

/** The jobs that run through PlatformBridge: drawing, pages over HTTP, files, media and the phone book. */
public class PlatformBridgeTest {
	/**
	 * One player serves the whole class, so the tests share its screen.
	 */
	static final RichMedia midlet = RenderTest.start();
	static final int W = midlet.screen.getWidth(), H = midlet.screen.getHeight(), CX = W / 2, CY = H / 2;

	static int pixel(int x, int y) {
		int[] p = new int[1];
		midlet.screen.getBuffer().getRGB(p, 0, 1, x, y, 1, 1);
		// Drops the alpha byte so colours compare as 0xRRGGBB.
		return p[0] & 0xffffff;
	}

	/** Which pixels of the box of colour rgb have that colour, row by row; null when none does. */
	static String glyphs(int rgb) {
		// The box is left, top, right, bottom, all inclusive.
		int[] b = RenderTest.box(rgb);
		if (b == null)
			return null;
		StringBuilder s = new StringBuilder();
		// One line per row, so two renderings are equal only with the same pixels in the same
		// places.
		for (int y = b[1]; y <= b[3]; y++, s.append('\n'))
			for (int x = b[0]; x <= b[2]; x++)
				s.append(pixel(x, y) == rgb ? '#' : '.');
		return s.toString();
	}

	@After
	public void closeDialogs() {
		// Closes dialogs so none carries over into the next test.
		RenderTest.closeDialogs();
	}

	@Test
	public void imagesAreDecodedScaledAndRotated() throws Exception {
		RenderTest.play("t3-images.stz", RenderTest.page().image(null, "big", 1, -40, 0).scale("big", 3, 3)
				.image(null, "turned", 2, 40, 0).rotate("turned", 90)
				.imageData(1, RenderTest.png(4, 2, 0x00aa00, 0xaaaa00)).imageData(2, RenderTest.png(4, 2, 0xaa0000, 0x0000aa)).end().bytes());
		RenderTest.await("both images are drawn", () -> RenderTest.box(0x00aa00) != null && RenderTest.box(0xaa0000) != null && RenderTest.box(0x0000aa) != null);
		// 4 x 2 scaled 3 times, centred on its point: each half 6 x 6.
		assertArrayEquals(new int[] { CX - 46, CY - 3, CX - 41, CY + 2 }, RenderTest.box(0x00aa00));
		assertArrayEquals(new int[] { CX - 40, CY - 3, CX - 35, CY + 2 }, RenderTest.box(0xaaaa00));
		// Turned, the 4 x 2 image becomes 2 x 4 around CX + 40, CY: each half is two rows of two
		// pixels.
		int[] red = RenderTest.box(0xaa0000), blue = RenderTest.box(0x0000aa);
		// Turned a quarter counter-clockwise: the right half (blue) goes on top.
		assertArrayEquals(new int[] { CX + 39, CY - 2, CX + 40, CY - 1 }, blue);
		assertArrayEquals(new int[] { CX + 39, CY, CX + 40, CY + 1 }, red);
	}

	@Test
	public void aFilledAndOutlinedShapeIsDrawnThroughItsPoints() throws Exception {
		// A right triangle, the right angle at the bottom left; its outline goes from point to point.
		RenderTest.play("t3-rows.stz", RenderTest.page().polygon(null, "tri", 0x30c030, 0x9030c0, -30, -30, 30, -30, -30, 30).end().bytes());
		RenderTest.await("the triangle is drawn", () -> RenderTest.box(0x30c030) != null && RenderTest.box(0x9030c0) != null);
		// Screen y grows downwards, so scene point (-15, -15) is at CX - 15, CY + 15, inside x + y
		// < 0; (15, 15) lies past the slanted side.
		assertEquals("inside", 0x30c030, pixel(CX - 15, CY + 15));
		assertEquals("beyond the slanted side", 0xffffff, pixel(CX + 15, CY - 15));
		int[] fill = RenderTest.box(0x30c030), line = RenderTest.box(0x9030c0);
		// One pixel of slack for rounding at the edges.
		assertTrue("fill from the left side " + fill[0], Math.abs(fill[0] - (CX - 30)) <= 1);
		assertTrue("outline over the bottom and slanted sides", Math.abs(line[0] - (CX - 30)) <= 1 && Math.abs(line[2] - (CX + 30)) <= 1
				&& Math.abs(line[1] - (CY - 30)) <= 1 && Math.abs(line[3] - (CY + 30)) <= 1);
		assertTrue("the slanted side crosses the centre", pixel(CX, CY) == 0x9030c0 || pixel(CX - 1, CY) == 0x9030c0 || pixel(CX, CY - 1) == 0x9030c0);
	}

	@Test
	public void textsAreAlignedClippedToTheirWidthAndDrawnInTheirFont() throws Exception {
		String wide = "WWWWWWWWWWWWWWWW";
		RenderTest.play("t3-texts.stz", RenderTest.page().text(null, "start", wide, -70, 40, 0xc04000, 2, 60, 0)
				.text(null, "end", wide, 70, -40, 0x0040c0, 1, 60, 2).end().bytes());
		RenderTest.await("both texts are drawn", () -> RenderTest.box(0xc04000) != null && RenderTest.box(0x0040c0) != null);
		int[] start = RenderTest.box(0xc04000), end = RenderTest.box(0x0040c0);
		// Starting at -70 and clipped to 60, the text's last pixel is at most CX - 70 + 59;
		// sixteen W's must fill at least 50 of those pixels.
		assertTrue("starts at its point " + start[0], Math.abs(start[0] - (CX - 70)) <= 2);
		assertTrue("cut at its width " + start[2], start[2] <= CX - 70 + 59 && start[2] >= CX - 70 + 50);
		assertTrue("ends at its point " + end[2], Math.abs(end[2] - (CX + 70)) <= 2);
		assertTrue("cut at its width " + end[0], end[0] >= CX + 70 - 60 && end[0] <= CX + 70 - 50);
		assertTrue("the large font is taller than the small", end[3] - end[1] > start[3] - start[1]);
	}

	@Test
	public void aPageOfAnotherShapeThanTheScreenGetsBlackBars() throws Exception {
		// Half as high as the screen: bars above and below.
		RenderTest.play("t3-wide.stz", new PageWriter().header(W, H / 2).frame(0)
				.polygon(null, "all", 0x40a0a0, -1, -W / 2, -H / 4, W / 2, -H / 4, W / 2, H / 4, -W / 2, H / 4).end().bytes());
		RenderTest.await("the page is drawn", () -> RenderTest.box(0x40a0a0) != null);
		int[] page = RenderTest.box(0x40a0a0);
		assertTrue("the page in the middle " + page[1] + ".." + page[3], Math.abs(page[1] - H / 4) <= 1 && Math.abs(page[3] - 3 * H / 4) <= 1);
		assertEquals(0, pixel(CX, 1));
		assertEquals(0, pixel(CX, H - 2));
		assertEquals(0x40a0a0, pixel(1, CY));
		// Half as wide: bars left and right.
		RenderTest.play("t3-tall.stz", new PageWriter().header(W / 2, H).frame(0)
				.polygon(null, "all", 0xa0a040, -1, -W / 4, -H / 2, W / 4, -H / 2, W / 4, H / 2, -W / 4, H / 2).end().bytes());
		// Now the height fits, so the page is W/2 wide, on columns W/4 to 3W/4.
		RenderTest.await("the page is drawn", () -> RenderTest.box(0xa0a040) != null);
		page = RenderTest.box(0xa0a040);
		assertTrue("the page in the middle " + page[0] + ".." + page[2], Math.abs(page[0] - W / 4) <= 1 && Math.abs(page[2] - 3 * W / 4) <= 1);
		assertEquals(0, pixel(1, CY));
		assertEquals(0, pixel(W - 2, CY));
		assertEquals(0xa0a040, pixel(CX, 1));
	}

	@Test
	public void withTheFlagOnHebrewIsDrawnInReversedOrder() throws Exception {
		String logical = "\u05d0\u05d1\u05d2\u05d3", reversed = "\u05d3\u05d2\u05d1\u05d0";
		try {
			RenderTest.play("t3-bidi-off.stz", RenderTest.page().link(null, null, "cmd://bidi?on=false", 0, -1)
					.text(null, "l", logical, 0, 40, 0x806000).text(null, "r", reversed, 0, -40, 0x008060).end().bytes());
			RenderTest.await("both texts are drawn", () -> RenderTest.box(0x806000) != null && RenderTest.box(0x008060) != null);
			String asWritten = glyphs(0x806000), inReverse = glyphs(0x008060);
			// With the flag off, each string is drawn as stored, so the two must differ for the
			// order to be seen.
			assertNotEquals("the order of the letters shows", asWritten, inReverse);
			RenderTest.play("t3-bidi-on.stz", RenderTest.page().link(null, null, "cmd://bidi?on=true", 0, -1)
					.text(null, "l", logical, 0, 0, 0x600080).end().bytes());
			// With the flag on, the logical string must look as the reversed one did with the flag
			// off.
			RenderTest.await("the text is drawn in reverse", () -> inReverse.equals(glyphs(0x600080)));
		} finally {
			// The flag outlives the page, so it is reset for later tests.
			RenderTest.engine().setRightToLeft(false);
		}
	}

	@Test
	public void arabicFirstMakesTheLineRightToLeftAndAMinusBetweenHebrewLettersJoinsThem() throws Exception {
		String[] logical = { "\u0627b\u05d0", "a\u05d0-\u05d1" }, shown = { "\u05d0b\u0627", "a\u05d1-\u05d0" };
		// The second page's colours differ in the lowest bit, so its boxes never match pixels left
		// over from the first page.
		int[] rgbs = { 0x706050, 0x507060 }, onRgbs = { 0x706051, 0x507061 };
		String[] expected = new String[2];
		try {
			PageWriter off = RenderTest.page().link(null, null, "cmd://bidi?on=false", 0, -1), on = RenderTest.page().link(null, null, "cmd://bidi?on=true", 0, -1);
			for (int i = 0; i < 2; i++) {
				off.text(null, "t11s" + i, shown[i], 0, 40 - 80 * i, rgbs[i]);
				on.text(null, "t11l" + i, logical[i], 0, 40 - 80 * i, onRgbs[i]);
			}
			RenderTest.play("t11-bidi-off.stz", off.end().bytes());
			RenderTest.await("the texts are drawn", () -> RenderTest.box(rgbs[0]) != null && RenderTest.box(rgbs[1]) != null);
			for (int i = 0; i < 2; i++)
				expected[i] = glyphs(rgbs[i]);
			RenderTest.play("t11-bidi-on.stz", on.end().bytes());
			// Waits for both to match, then asserts, so a mismatch reports which line failed.
			RenderTest.until(() -> expected[0].equals(glyphs(onRgbs[0])) && expected[1].equals(glyphs(onRgbs[1])));
			assertEquals("Arabic, a Latin letter and Hebrew", expected[0], glyphs(onRgbs[0]));
			assertEquals("a Latin letter then Hebrew with a minus", expected[1], glyphs(onRgbs[1]));
		} finally {
			RenderTest.engine().setRightToLeft(false);
		}
	}

	@Test
	public void anHttpPageOpensWithTheUserAgentAndReplacesThePage() throws Exception {
		TestServer server = new TestServer();
		try {
			server.page("/t3/next.stz", RenderTest.page().polygon(null, "new", 0x11aa55, -1, -20, -20, 20, -20, 20, 20, -20, 20).end().bytes());
			RenderTest.play("t3-http.stz", RenderTest.page().polygon(null, "old", 0xaa5511, -1, -20, -20, 20, -20, 20, 20, -20, 20)
					.link(null, null, server.url("/t3/next.stz"), 300, -1).end().bytes());
			RenderTest.await("the first page shows", () -> RenderTest.box(0xaa5511) != null);
			// Replaced means the new colour shows and the old one is gone.
			RenderTest.await("the page from the server replaces it", () -> RenderTest.box(0x11aa55) != null && RenderTest.box(0xaa5511) == null);
			String agent = server.requests.get(0).headers.get("user-agent");
			assertTrue(agent, agent.startsWith("STZ/") && agent.contains(" w=" + W + " h=" + H + " ") && agent.contains(" snz="));
		} finally {
			server.stop();
		}
	}

	@Test
	public void aRefusedConnectionAndAMissingPageShowTheErrorDialogWithTheirCodes() throws Exception {
		// Binds a free loopback port and closes it, so connecting to it is refused.
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = s.getLocalPort();
		s.close();
		RenderTest.play("t3-refused.stz", RenderTest.page().link(null, null, "http://127.0.0.1:" + port + "/t3.stz", 0, -1).end().bytes());
		String shown = RenderTest.errorDialog();
		assertTrue(shown, shown.endsWith(" (15)."));
		TestServer server = new TestServer();
		try {
			RenderTest.play("t3-404.stz", RenderTest.page().link(null, null, server.url("/t3/none.stz"), 0, -1).end().bytes());
			shown = RenderTest.errorDialog();
			assertTrue(shown, shown.endsWith(" (4)."));
		} finally {
			server.stop();
		}
	}

	@Test
	public void afterASignedPageAnUnsignedOneIsRefusedAndACorruptOneThenGivesItsOwnCode() throws Exception {
		TestServer server = new TestServer();
		try {
			server.page("/t10/signed.stz", CacheManagerTest.square(0x10a0b0, null, 0))
					.answer("/t10/nosig.stz", 200, "application/x-stz", CacheManagerTest.square(0x10a0b1, null, 0));
			RenderTest.open(server.url("/t10/signed.stz"));
			RenderTest.await("the signed page shows", () -> RenderTest.box(0x10a0b0) != null);
			RenderTest.open(server.url("/t10/nosig.stz"));
			String shown = RenderTest.errorDialog();
			assertTrue(shown, shown.endsWith(" (15)."));
			RenderTest.play("t10-corrupt.stz", CacheManagerTest.broken(CacheManagerTest.square(0x10a0b2, null, 0)));
			shown = RenderTest.errorDialog();
			assertTrue(shown, shown.endsWith(" (6)."));
		} finally {
			server.stop();
		}
	}

	@Test
	public void fileAttributeGivesAFilesSizeAndStartsMissingForNoFile() throws Exception {
		// 1234 bytes, the size the SIZE attribute must report.
		RenderTest.write(new File(RenderTest.folder("c/t3attr"), "a.bin"), new byte[1234]);
		PageWriter w = RenderTest.page();
		// The second link asks 100 ms later about a file that does not exist, which starts gone
		// instead of setting size.
		w.text(null, "size", "-", 0, 20, 0).text(null, "state", "-", 0, -20, 0).action(null, "gone", -1, () -> w.setText("state", "missing"))
				.link(null, null, "cmd://fileattribute?path=c/t3attr/a.bin&attribute=SIZE&node=size", 0, -1)
				.link(null, null, "cmd://fileattribute?path=c/t3attr/b.bin&attribute=SIZE&node=size&missing=gone", 100, -1);
		RenderTest.play("t3-attr.stz", w.end().bytes());
		RenderTest.await("the missing node starts", () -> "missing".equals(RenderTest.text("state")));
		assertEquals("1234", RenderTest.text("size"));
	}

	@Test
	public void aDownloadWhoseNameIsTakenIsSavedUnderTheNextFreeName() throws Exception {
		TestServer server = new TestServer();
		try {
			byte[] body = RenderTest.bytes(1500);
			server.answer("/t3/x.bin", 200, "application/x-t3", body);
			File dir = RenderTest.folder("c/t3dl");
			// An existing x.bin that the download must leave unchanged.
			RenderTest.write(new File(dir, "x.bin"), "old".getBytes());
			PageWriter w = RenderTest.page();
			// In messages, the second entry is the node started at the end, and the sixth is the
			// text node that receives the saved name.
			w.text(null, "name", "-", 0, 0, 0).text(null, "state", "-", 0, -20, 0).action(null, "done", -1, () -> w.setText("state", "done"))
					.link(null, null, "cmd://download?url=" + server.url("/t3/x.bin") + "&target=2&path=c/t3dl&file=x.bin&messages=,done,,,,name", 0, -1);
			RenderTest.play("t3-download.stz", w.end().bytes());
			RenderTest.await("the download ends", () -> "done".equals(RenderTest.text("state")));
			assertEquals("x1.bin", RenderTest.text("name"));
			String[] names = dir.list();
			Arrays.sort(names);
			assertArrayEquals(new String[] { "x.bin", "x1.bin" }, names);
			assertArrayEquals("old".getBytes(), Files.readAllBytes(new File(dir, "x.bin").toPath()));
			assertArrayEquals(body, Files.readAllBytes(new File(dir, "x1.bin").toPath()));
		} finally {
			server.stop();
		}
	}

	/** 0.1 s of a 8 kHz 8-bit mono tone as a WAV file. */
	static byte[] wav() throws Exception {
		// 800 unsigned samples at 8 kHz last 0.1 s; eight at 0x60 then eight at 0xa0 make a 500 Hz
		// square wave around the 0x80 midpoint.
		byte[] pcm = new byte[800];
		for (int i = 0; i < pcm.length; i++)
			pcm[i] = (byte) (i % 16 < 8 ? 0x60 : 0xa0);
		AudioFormat f = new AudioFormat(8000f, 8, 1, false, false);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), f, pcm.length), AudioFileFormat.Type.WAVE, o);
		return o.toByteArray();
	}

	@Test
	public void aWavSoundPlaysToItsEndAndStartsTheNodeTheLinkRegistered() throws Exception {
		PageWriter w = RenderTest.page();
		// Event 8 (end of media) starts ended and event 7 (error) starts failed; the WAV goes
		// under tag 1 as object 1 with request code 2.
		w.sound(null, "snd", 1, false, 0).text(null, "state", "-", 0, 0, 0)
				.action(null, "ended", -1, () -> w.setText("state", "ended"))
				.action(null, "failed", -1, () -> w.setText("state", "failed")).onMedia("snd", "ended", 8).onMedia("snd", "failed", 7)
				.mediaData(1, 1, 2, wav());
		RenderTest.play("t3-sound.stz", w.end().bytes());
		// Waits for either outcome, so a failure reaches the message below rather than a timeout.
		RenderTest.await("the sound plays to its end or fails", () -> "ended".equals(RenderTest.text("state")) || "failed".equals(RenderTest.text("state")));
		assertEquals("played to the end (needs an audio line: ALSA_CONFIG_PATH=src/test/resources/asound.conf)", "ended", RenderTest.text("state"));
	}

	@Test
	public void pickContactPutsTheChosenNameAndNumberInTheNode() throws Exception {
		// Bob Adams has two numbers, so a second list asks which one to use.
		RenderTest.pim("contact|Phone|Smith|Zoe||mobile=0600\ncontact|Phone|Adams|Bob||home=0101|work=0202\n");
		PageWriter w = RenderTest.page();
		w.text(null, "who", "-", 0, 0, 0).link(null, null, "cmd://pickcontact?prompt=t3who&node=who", 0, -1);
		RenderTest.play("t3-pick.stz", w.end().bytes());
		List names = RenderTest.choose("t3who", "Bob Adams", 0);
		// The first list shows both contacts.
		assertEquals(2, names.size());
		RenderTest.choose("t3who", "Work", 0);
		RenderTest.await("the node shows the choice", () -> "Bob Adams:0202".equals(RenderTest.text("who")));
	}
}
