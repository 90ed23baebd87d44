import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.After;
import org.junit.Test;

/** The jobs that run through PlatformBridge: drawing, pages over HTTP, files, media and the phone book. */
public class PlatformBridgeTest {
	static final RichMedia midlet = RenderTest.start();
	static final int W = midlet.screen.getWidth(), H = midlet.screen.getHeight(), CX = W / 2, CY = H / 2;
	/** MicroEmulator's FileConnection root: file:///c/x is this folder's c/x. */
	static final File fsRoot = new File(System.getProperty("user.home"), ".microemulator/filesystem");

	static MediaSession engine() throws Exception {
		Field f = RichMedia.class.getDeclaredField("engine");
		f.setAccessible(true);
		return (MediaSession) f.get(midlet);
	}

	/** A page as big as the screen, its first frame open. */
	static PageWriter page() throws Exception {
		return new PageWriter().header(W, H).frame(0);
	}

	/** The text of text node id, or null while there is none. */
	static String text(String id) {
		try {
			return engine().getTextContent2(id);
		} catch (Exception e) {
			return null;
		}
	}

	static Image frame() {
		return midlet.screen.getBuffer();
	}

	static int pixel(int x, int y) {
		int[] p = new int[1];
		frame().getRGB(p, 0, 1, x, y, 1, 1);
		return p[0] & 0xffffff;
	}

	static int[] box(int rgb) {
		return RenderTest.box(frame(), rgb);
	}

	/** Which pixels of the box of colour rgb have that colour, row by row; null when none does. */
	static String glyphs(int rgb) {
		int[] b = box(rgb);
		if (b == null)
			return null;
		StringBuilder s = new StringBuilder();
		for (int y = b[1]; y <= b[3]; y++, s.append('\n'))
			for (int x = b[0]; x <= b[2]; x++)
				s.append(pixel(x, y) == rgb ? '#' : '.');
		return s.toString();
	}

	static Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	static void await(String what, BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 8000; !done.getAsBoolean(); Thread.sleep(20))
			assertTrue(what, System.currentTimeMillis() < end);
	}

	/** A w x h PNG whose columns take the colours in turn, each as wide as the others. */
	static byte[] png(int w, int h, int... rgbs) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < w; x++)
			for (int y = 0; y < h; y++)
				img.setRGB(x, y, rgbs[x * rgbs.length / w]);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(img, "png", o);
		return o.toByteArray();
	}

	/** An empty folder at path under the FileConnection root. */
	static File folder(String path) {
		File dir = new File(fsRoot, path);
		File[] old = dir.listFiles();
		for (int i = 0; old != null && i < old.length; i++)
			old[i].delete();
		dir.mkdirs();
		return dir;
	}

	static void write(File f, byte[] data) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
	}

	/** Closes the dialog or list now shown as the user would, and waits until it is gone. */
	static void answer(Displayable shown, Command c) throws Exception {
		// Again until it goes: the waiting thread may not be waiting yet.
		for (long end = System.currentTimeMillis() + 8000; current() == shown; Thread.sleep(20)) {
			assertTrue("the screen closes", System.currentTimeMillis() < end);
			midlet.commandAction(c, shown);
		}
	}

	/** The error dialog's text once it shows; closes it with OK. */
	static String errorDialog() throws Exception {
		await("the error dialog shows", () -> current() instanceof Form);
		Form f = (Form) current();
		String shown = ((StringItem) f.get(0)).getLabel();
		answer(f, new Command("OK", Command.OK, 1));
		return shown;
	}

	/** Picks item in the List titled title, other than the one shown before, with the list's first command. */
	static List choose(List before, String title, String item) throws Exception {
		await("list " + title + " shown", () -> current() instanceof List && current() != before && title.equals(current().getTitle()));
		List list = (List) current();
		for (int i = 0; i < list.size(); i++)
			if (list.getString(i).equals(item))
				list.setSelectedIndex(i, true);
		assertEquals(item, list.getString(list.getSelectedIndex()));
		answer(list, (Command) midlet.pendingCommands.elementAt(0));
		return list;
	}

	/** A dialog or list left by a failed test would hold the page loader or the frame loop: close it. */
	@After
	public void closeDialogs() throws Exception {
		if (current() instanceof Form)
			midlet.commandAction(new Command("OK", Command.OK, 1), current());
		if (current() instanceof List && midlet.pendingCommands.size() > 0)
			midlet.commandAction((Command) midlet.pendingCommands.elementAt(0), current());
	}

	@Test
	public void imagesAreDecodedScaledAndRotated() throws Exception {
		RenderTest.play(midlet, "t3-images.stz", page().image(null, "big", 1, -40, 0).scale("big", 3, 3)
				.image(null, "turned", 2, 40, 0).rotate("turned", 90)
				.imageData(1, png(4, 2, 0x00aa00, 0xaaaa00)).imageData(2, png(4, 2, 0xaa0000, 0x0000aa)).end().bytes());
		await("both images are drawn", () -> box(0x00aa00) != null && box(0xaa0000) != null && box(0x0000aa) != null);
		// 4 x 2 scaled 3 times, centred on its point: each half 6 x 6.
		assertArrayEquals(new int[] { CX - 46, CY - 3, CX - 41, CY + 2 }, box(0x00aa00));
		assertArrayEquals(new int[] { CX - 40, CY - 3, CX - 35, CY + 2 }, box(0xaaaa00));
		int[] red = box(0xaa0000), blue = box(0x0000aa);
		// Turned a quarter counter-clockwise: the right half (blue) goes on top.
		assertArrayEquals(new int[] { CX + 39, CY - 2, CX + 40, CY - 1 }, blue);
		assertArrayEquals(new int[] { CX + 39, CY, CX + 40, CY + 1 }, red);
	}

	@Test
	public void aFilledAndOutlinedShapeIsDrawnThroughItsPoints() throws Exception {
		// A right triangle, the right angle at the bottom left; its outline goes from point to point.
		RenderTest.play(midlet, "t3-rows.stz", page().polygon(null, "tri", 0x30c030, 0x9030c0, -30, -30, 30, -30, -30, 30).end().bytes());
		await("the triangle is drawn", () -> box(0x30c030) != null && box(0x9030c0) != null);
		assertEquals("inside", 0x30c030, pixel(CX - 15, CY + 15));
		assertEquals("beyond the slanted side", 0xffffff, pixel(CX + 15, CY - 15));
		int[] fill = box(0x30c030), line = box(0x9030c0);
		assertTrue("fill from the left side " + fill[0], Math.abs(fill[0] - (CX - 30)) <= 1);
		assertTrue("outline over the bottom and slanted sides", Math.abs(line[0] - (CX - 30)) <= 1 && Math.abs(line[2] - (CX + 30)) <= 1
				&& Math.abs(line[1] - (CY - 30)) <= 1 && Math.abs(line[3] - (CY + 30)) <= 1);
		assertTrue("the slanted side crosses the centre", pixel(CX, CY) == 0x9030c0 || pixel(CX - 1, CY) == 0x9030c0 || pixel(CX, CY - 1) == 0x9030c0);
	}

	@Test
	public void textsAreAlignedClippedToTheirWidthAndDrawnInTheirFont() throws Exception {
		String wide = "WWWWWWWWWWWWWWWW";
		RenderTest.play(midlet, "t3-texts.stz", page().text(null, "start", wide, -70, 40, 0xc04000, 2, 60, 0)
				.text(null, "end", wide, 70, -40, 0x0040c0, 1, 60, 2).end().bytes());
		await("both texts are drawn", () -> box(0xc04000) != null && box(0x0040c0) != null);
		int[] start = box(0xc04000), end = box(0x0040c0);
		assertTrue("starts at its point " + start[0], Math.abs(start[0] - (CX - 70)) <= 2);
		assertTrue("cut at its width " + start[2], start[2] <= CX - 70 + 59 && start[2] >= CX - 70 + 50);
		assertTrue("ends at its point " + end[2], Math.abs(end[2] - (CX + 70)) <= 2);
		assertTrue("cut at its width " + end[0], end[0] >= CX + 70 - 60 && end[0] <= CX + 70 - 50);
		assertTrue("the large font is taller than the small", end[3] - end[1] > start[3] - start[1]);
	}

	@Test
	public void aPageOfAnotherShapeThanTheScreenGetsBlackBars() throws Exception {
		// Half as high as the screen: bars above and below.
		RenderTest.play(midlet, "t3-wide.stz", new PageWriter().header(W, H / 2).frame(0)
				.polygon(null, "all", 0x40a0a0, -1, -W / 2, -H / 4, W / 2, -H / 4, W / 2, H / 4, -W / 2, H / 4).end().bytes());
		await("the page is drawn", () -> box(0x40a0a0) != null);
		int[] page = box(0x40a0a0);
		assertTrue("the page in the middle " + page[1] + ".." + page[3], Math.abs(page[1] - H / 4) <= 1 && Math.abs(page[3] - 3 * H / 4) <= 1);
		assertEquals(0, pixel(CX, 1));
		assertEquals(0, pixel(CX, H - 2));
		assertEquals(0x40a0a0, pixel(1, CY));
		// Half as wide: bars left and right.
		RenderTest.play(midlet, "t3-tall.stz", new PageWriter().header(W / 2, H).frame(0)
				.polygon(null, "all", 0xa0a040, -1, -W / 4, -H / 2, W / 4, -H / 2, W / 4, H / 2, -W / 4, H / 2).end().bytes());
		await("the page is drawn", () -> box(0xa0a040) != null);
		page = box(0xa0a040);
		assertTrue("the page in the middle " + page[0] + ".." + page[2], Math.abs(page[0] - W / 4) <= 1 && Math.abs(page[2] - 3 * W / 4) <= 1);
		assertEquals(0, pixel(1, CY));
		assertEquals(0, pixel(W - 2, CY));
		assertEquals(0xa0a040, pixel(CX, 1));
	}

	@Test
	public void withTheFlagOnHebrewIsDrawnInReversedOrder() throws Exception {
		String logical = "\u05d0\u05d1\u05d2\u05d3", reversed = "\u05d3\u05d2\u05d1\u05d0";
		try {
			RenderTest.play(midlet, "t3-bidi-off.stz", page().link(null, null, "cmd://bidi?on=false", 0, -1)
					.text(null, "l", logical, 0, 40, 0x806000).text(null, "r", reversed, 0, -40, 0x008060).end().bytes());
			await("both texts are drawn", () -> box(0x806000) != null && box(0x008060) != null);
			String asWritten = glyphs(0x806000), inReverse = glyphs(0x008060);
			assertNotEquals("the order of the letters shows", asWritten, inReverse);
			RenderTest.play(midlet, "t3-bidi-on.stz", page().link(null, null, "cmd://bidi?on=true", 0, -1)
					.text(null, "l", logical, 0, 0, 0x600080).end().bytes());
			await("the text is drawn in reverse", () -> inReverse.equals(glyphs(0x600080)));
		} finally {
			engine().setPlatformFlag(false);
		}
	}

	@Test
	public void anHttpPageOpensWithTheUserAgentAndReplacesThePage() throws Exception {
		TestServer server = new TestServer();
		try {
			server.page("/t3/next.stz", page().polygon(null, "new", 0x11aa55, -1, -20, -20, 20, -20, 20, 20, -20, 20).end().bytes());
			RenderTest.play(midlet, "t3-http.stz", page().polygon(null, "old", 0xaa5511, -1, -20, -20, 20, -20, 20, 20, -20, 20)
					.link(null, null, server.url("/t3/next.stz"), 300, -1).end().bytes());
			await("the first page shows", () -> box(0xaa5511) != null);
			await("the page from the server replaces it", () -> box(0x11aa55) != null && box(0xaa5511) == null);
			String agent = server.requests.get(0).headers.get("user-agent");
			assertTrue(agent, agent.startsWith("STZ/") && agent.contains(" w=" + W + " h=" + H + " ") && agent.contains(" snz="));
		} finally {
			server.stop();
		}
	}

	@Test
	public void aRefusedConnectionAndAMissingPageShowTheErrorDialogWithTheirCodes() throws Exception {
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = s.getLocalPort();
		s.close();
		RenderTest.play(midlet, "t3-refused.stz", page().link(null, null, "http://127.0.0.1:" + port + "/t3.stz", 0, -1).end().bytes());
		String shown = errorDialog();
		assertTrue(shown, shown.endsWith(" (15)."));
		TestServer server = new TestServer();
		try {
			RenderTest.play(midlet, "t3-404.stz", page().link(null, null, server.url("/t3/none.stz"), 0, -1).end().bytes());
			shown = errorDialog();
			assertTrue(shown, shown.endsWith(" (4)."));
		} finally {
			server.stop();
		}
	}

	@Test
	public void fileAttributeGivesAFilesSizeAndStartsMissingForNoFile() throws Exception {
		write(new File(folder("c/t3attr"), "a.bin"), new byte[1234]);
		PageWriter w = page();
		w.text(null, "size", "-", 0, 20, 0).text(null, "state", "-", 0, -20, 0).action(null, "gone", -1, () -> w.setText("state", "missing"))
				.link(null, null, "cmd://fileattribute?path=c/t3attr/a.bin&attribute=SIZE&node=size", 0, -1)
				.link(null, null, "cmd://fileattribute?path=c/t3attr/b.bin&attribute=SIZE&node=size&missing=gone", 100, -1);
		RenderTest.play(midlet, "t3-attr.stz", w.end().bytes());
		await("the missing node starts", () -> "missing".equals(text("state")));
		assertEquals("1234", text("size"));
	}

	@Test
	public void aDownloadWhoseNameIsTakenIsSavedUnderTheNextFreeName() throws Exception {
		TestServer server = new TestServer();
		try {
			byte[] body = new byte[1500];
			for (int i = 0; i < body.length; i++)
				body[i] = (byte) (i * 13);
			server.answer("/t3/x.bin", 200, "application/x-t3", body);
			File dir = folder("c/t3dl");
			write(new File(dir, "x.bin"), "old".getBytes());
			PageWriter w = page();
			w.text(null, "name", "-", 0, 0, 0).text(null, "state", "-", 0, -20, 0).action(null, "done", -1, () -> w.setText("state", "done"))
					.link(null, null, "cmd://download?url=" + server.url("/t3/x.bin") + "&target=2&path=c/t3dl&file=x.bin&messages=,done,,,,name", 0, -1);
			RenderTest.play(midlet, "t3-download.stz", w.end().bytes());
			await("the download ends", () -> "done".equals(text("state")));
			assertEquals("x1.bin", text("name"));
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
		PageWriter w = page();
		w.sound(null, "snd", 1, false, 0).text(null, "state", "-", 0, 0, 0)
				.action(null, "ended", -1, () -> w.setText("state", "ended"))
				.action(null, "failed", -1, () -> w.setText("state", "failed")).onMedia("snd", "ended", 8).onMedia("snd", "failed", 7)
				.mediaData(1, 1, 2, wav());
		RenderTest.play(midlet, "t3-sound.stz", w.end().bytes());
		await("the sound plays to its end or fails", () -> "ended".equals(text("state")) || "failed".equals(text("state")));
		assertEquals("played to the end (needs an audio line: ALSA_CONFIG_PATH=src/test/resources/asound.conf)", "ended", text("state"));
	}

	@Test
	public void pickContactPutsTheChosenNameAndNumberInTheNode() throws Exception {
		File pim = File.createTempFile("t3pim", ".pim");
		pim.deleteOnExit();
		write(pim, "contact|Phone|Smith|Zoe||mobile=0600\ncontact|Phone|Adams|Bob||home=0101|work=0202\n".getBytes("UTF-8"));
		System.setProperty("pim.file", pim.getPath());
		PageWriter w = page();
		w.text(null, "who", "-", 0, 0, 0).link(null, null, "cmd://pickcontact?prompt=t3who&node=who", 0, -1);
		RenderTest.play(midlet, "t3-pick.stz", w.end().bytes());
		List names = choose(null, "t3who", "Bob Adams");
		assertEquals(2, names.size());
		choose(names, "t3who", "Work");
		await("the node shows the choice", () -> "Bob Adams:0202".equals(text("who")));
	}
}
