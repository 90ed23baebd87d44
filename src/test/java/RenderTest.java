import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts RichMedia in headless MicroEmulator, plays a page and reads the frame's pixels; the helpers all tests share. */
public class RenderTest {

	/** The JAD the MIDlet starts with. */
	static String jad = "src/main/jad/RichMedia.jad";

	/** Starts the MIDlet as the start command does (once per test JVM), with the properties of the shipped JAD, and returns it. */
	static RichMedia start() {
		// Headless starts the MIDlet only while none is current. Every later call reuses it, so
		// jad is read only at the first start in a JVM.
		if (MIDletBridge.getCurrentMIDlet() == null)
			Headless.main(new String[] { "--usesystemclassloader", "RichMedia", "--propertiesjad", jad });
		return (RichMedia) MIDletBridge.getCurrentMIDlet();
	}

	/** The folder lres:// reads pages from. */
	static File classes() throws Exception {
		return new File(RenderTest.class.getResource("RenderTest.class").toURI()).getParentFile();
	}

	static MediaSession engine() throws Exception {
		// The engine field is private, so it is read by reflection.
		Field f = RichMedia.class.getDeclaredField("engine");
		f.setAccessible(true);
		return (MediaSession) f.get(start());
	}

	/** Has the engine open url, as a link to it does. */
	static void open(String url) throws Exception {
		engine().setDocumentUrl(url);
	}

	/** Writes page where lres:// finds it and has the MIDlet's engine open it. */
	static void play(String name, byte[] page) throws Exception {
		write(new File(classes(), name), page);
		open("lres://" + name);
	}

	/** A page as big as the screen, its first frame open. */
	static PageWriter page() throws Exception {
		return new PageWriter().header(start().screen.getWidth(), start().screen.getHeight()).frame(0);
	}

	/** The text of text node id, or null while there is none. */
	static String text(String id) {
		try {
			return engine().getTextContent(id);
		} catch (Exception e) {
			// Any failure reads as "no text yet", so a caller polling through until() keeps
			// waiting instead of throwing.
			return null;
		}
	}

	/** The bounding box {x0, y0, x1, y1} of the pixels of colour rgb in the frame, or null. */
	static int[] box(Image frame, int rgb) {
		int w = frame.getWidth(), h = frame.getHeight();
		int[] px = new int[w * h], b = null;
		frame.getRGB(px, 0, w, 0, 0, w, h);
		// Alpha is masked off before comparing. Index i maps to x = i % w and y = i / w; with w =
		// 240, i = 500 gives x = 20, y = 2.
		for (int i = 0; i < px.length; i++)
			if ((px[i] & 0xffffff) == rgb) {
				int x = i % w, y = i / w;
				b = b == null ? new int[] { x, y, x, y }
						: new int[] { Math.min(b[0], x), Math.min(b[1], y), Math.max(b[2], x), Math.max(b[3], y) };
			}
		return b;
	}

	/** The bounding box of colour rgb in the frame on screen, or null. */
	static int[] box(int rgb) {
		return box(start().screen.getBuffer(), rgb);
	}

	/** Whether done holds within 8 s. */
	static boolean until(BooleanSupplier done) throws InterruptedException {
		// done is checked before the deadline and polled every 20 ms. A condition that already
		// holds returns true without sleeping.
		for (long end = System.currentTimeMillis() + 8000; !done.getAsBoolean(); Thread.sleep(20))
			if (System.currentTimeMillis() >= end)
				return false;
		return true;
	}

	/** Waits until done holds; fails with what after 8 s. */
	static void await(String what, BooleanSupplier done) throws InterruptedException {
		assertTrue(what, until(done));
	}

	/** An empty folder at path under MicroEmulator's FileConnection root: file:///c/x is the root's c/x. */
	static File folder(String path) {
		File dir = new File(System.getProperty("user.home"), ".microemulator/filesystem/" + path);
		File[] old = dir.listFiles();
		// Only the entries directly inside dir are removed. File.delete leaves a subfolder that is
		// not empty.
		for (int i = 0; old != null && i < old.length; i++)
			old[i].delete();
		dir.mkdirs();
		return dir;
	}

	static File write(File f, byte[] data) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		return f;
	}

	/** Points the PIM stand-in at a new file of records. */
	static void pim(String records) throws Exception {
		File f = File.createTempFile("pimtest", ".pim");
		f.deleteOnExit();
		// Each call makes a new temp file and points pim.file at it, so records never carry over
		// from an earlier test.
		System.setProperty("pim.file", write(f, records.getBytes("UTF-8")).getPath());
	}

	static byte[] bytes(int n) {
		byte[] b = new byte[n];
		// The pattern i * 7 + 3 wraps when cast to byte; i = 40 gives 283, stored as 27.
		for (int i = 0; i < n; i++)
			b[i] = (byte) (i * 7 + 3);
		return b;
	}

	/** A w x h PNG whose columns take the colours in turn, each as wide as the others. */
	static byte[] png(int w, int h, int... rgbs) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		// Column x takes colour x * n / w. With w = 8 and three colours, x 0-2, 3-5 and 6-7 take
		// colours 0, 1 and 2.
		for (int x = 0; x < w; x++)
			for (int y = 0; y < h; y++)
				img.setRGB(x, y, rgbs[x * rgbs.length / w]);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(img, "png", o);
		return o.toByteArray();
	}

	static Displayable current() {
		return Display.getDisplay(start()).getCurrent();
	}

	/** Closes the dialog or list now shown as the user would, and waits until it is gone. */
	static void answer(Displayable shown, Command c) throws Exception {
		// Again until it goes: the waiting thread may not be waiting yet.
		for (long end = System.currentTimeMillis() + 8000; current() == shown; Thread.sleep(20)) {
			assertTrue("the screen closes", System.currentTimeMillis() < end);
			// The command is sent again on each pass until the shown screen changes.
			start().commandAction(c, shown);
		}
	}

	/** The error dialog's text once it shows; closes it with OK. */
	static String errorDialog() throws Exception {
		await("the error dialog shows", () -> current() instanceof Form);
		Form f = (Form) current();
		// The label of the form's first item holds the error text.
		String shown = ((StringItem) f.get(0)).getLabel();
		answer(f, new Command("OK", Command.OK, 1));
		return shown;
	}

	/** Picks item in the List titled title as the user does, with the list's command of that priority; returns the list once gone. */
	static List choose(String title, String item, int priority) throws Exception {
		await("list " + title + " shown", () -> current() instanceof List && title.equals(current().getTitle()));
		List list = (List) current();
		// If no item matches, the earlier selection stays and the assertion below fails.
		for (int i = 0; i < list.size(); i++)
			if (list.getString(i).equals(item))
				list.setSelectedIndex(i, true);
		assertEquals(item, list.getString(list.getSelectedIndex()));
		// The commands are iterated as an array copy rather than through the live vector.
		for (Object c : start().pendingCommands.toArray())
			if (((Command) c).getPriority() == priority)
				answer(list, (Command) c);
		return list;
	}

	/** A dialog or list left by a failed test would hold the page loader or the frame loop: close it. */
	static void closeDialogs() {
		if (current() instanceof Form)
			start().commandAction(new Command("OK", Command.OK, 1), current());
		if (current() instanceof List && start().pendingCommands.size() > 0)
			start().commandAction((Command) start().pendingCommands.elementAt(0), current());
	}

	@Test
	public void textAndPolygonAtTheSceneCentreAreAtTheScreenCentre() throws Exception {
		RichMedia midlet = start();
		int w = midlet.screen.getWidth(), h = midlet.screen.getHeight();
		play("render.stz", page().polygon(null, "square", 0xff0000, -1, -20, -20, 20, -20, 20, 20, -20, 20)
				.text(null, "title", "Hi", 0, 0, 0x0000ff).end().bytes());
		int[] square = null, text = null;
		// Polls every 100 ms for up to 10 s, stopping once the text colour appears.
		for (long end = System.currentTimeMillis() + 10000; text == null && System.currentTimeMillis() < end; Thread.sleep(100)) {
			square = box(0xff0000);
			text = box(0x0000ff);
		}
		assertTrue("the text is drawn", text != null && square != null);
		// x0 + x1 equal to w puts the box's midpoint at w / 2. With w = 240, a box from 100 to 139
		// sums to 239, within the 2 px allowed.
		assertTrue("square centred", Math.abs(square[0] + square[2] - w) <= 2 && Math.abs(square[1] + square[3] - h) <= 2);
		// The square spans -20 to 20. Its pixel width x1 - x0 may round to 38 to 41.
		assertTrue("square 40 px", square[2] - square[0] >= 38 && square[2] - square[0] <= 41);
		assertTrue("text centred", Math.abs(text[0] + text[2] - w) <= 4 && Math.abs(text[1] + text[3] - h) <= 8);
	}

	@Test
	public void aPageWhoseMediaHaveListenersGivesWayToTheNextPage() throws Exception {
		PageWriter w = page();
		for (int i = 1; i <= 3; i++)
			w.image(null, "t10img" + i, 1, 0, 0).action(null, "t10act" + i, -1, () -> {}).onMedia("t10img" + i, "t10act" + i, 8);
		play("t10-listeners.stz", w.imageData(1, png(8, 8, 0x0a0b0c)).end().bytes());
		await("the first page shows", () -> box(0x0a0b0c) != null);
		play("t10-next.stz", page().polygon(null, null, 0x0d0e0f, -1, -20, -20, 20, -20, 20, 20, -20, 20).end().bytes());
		await("the next page replaces it", () -> box(0x0d0e0f) != null);
	}

	@Test
	public void aSwitcherShowsTheChildWhoseIntervalHoldsTheTime() throws Exception {
		PageWriter w = page();
		int[] rgbs = { 0x0b1c2d, 0x0b1c2e, 0x0b1c2f };
		for (int i = 0; i < 3; i++)
			w.polygon(null, "t11c" + i, rgbs[i], -1, -20, -20, 20, -20, 20, 20, -20, 20);
		play("t11-switcher.stz", w.switcher(null, "t11sw", 0, new String[] { "t11c0", "t11c1", "t11c2" }, 300, 3000, 300).end().bytes());
		await("the switcher shows a child", () -> box(rgbs[0]) != null || box(rgbs[1]) != null);
		// The await above returns at 0.3 s at the latest, so 1.2 s later the time lies between 1.2
		// s and 1.5 s, well inside the second child's 0.3-3.3 s.
		Thread.sleep(1200);
		assertTrue("the second child shows from 0.3 s to 3.3 s", box(rgbs[1]) != null && box(rgbs[0]) == null);
	}

	@Test
	public void tracksMoveAGroupByAReplacedMediasTimeAndScaleAnImageFromAMatrixKey() throws Exception {
		int w = start().screen.getWidth();
		PageWriter p = page().group(null, "t18g", 0, 0).polygon("t18g", null, 0x0c1d2e, -1, -10, -10, 10, -10, 10, 10, -10, 10)
				.sound(null, "t18snd", 2, false, -1).track(null, "t18mv", "t18g", 0, 0, 1, 40, 0).timeline("t18mv", "t18snd")
				.remove("t18snd").polygon(null, "t18snd", 0x0c1d2f, -1, 0, 60, 4, 60, 4, 64)
				.image(null, "t18img", 1, 0, -60).track(null, "t18sc", "t18img", 0, 9000, 1, 2, 2, 1000, 0, 1, 1);
		play("t18-tracks.stz", p.imageData(1, png(8, 8, 0x0c1d30)).end().bytes());
		await("the image shows scaled by the matrix key before the first key", () -> {
			int[] b = box(0x0c1d30);
			// An 8 px image scaled by 2 covers 16 pixels, so x1 - x0 is 15.
			return b != null && b[2] - b[0] == 15;
		});
		await("the group moves to the track's key", () -> {
			int[] b = box(0x0c1d2e);
			// A box sum of w + 80 puts the group's midpoint 40 px right of the screen centre, the
			// track's key.
			return b != null && Math.abs(b[0] + b[2] - w - 80) <= 2;
		});
	}

	/** In a new JVM: starts the MIDlet with the JAD args[0] and exits 0 once a missing page shows the network error text args[1]. */
	public static void main(String[] args) {
		try {
			// jad must be set before anything calls start(), because the MIDlet reads it only once
			// per JVM.
			jad = args[0];
			play("t11-locale.stz", page().link(null, null, "lres://t11-nosuch.stz", 0, -1).end().bytes());
			String shown = errorDialog();
			System.exit(shown.startsWith(args[1]) ? 0 : 1);
		} catch (Throwable e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	@Test
	public void eachLocaleAndAnUnknownOneShowTheNetworkErrorTextOfTheirLanguage() throws Exception {
		// The unknown locale xx-yy is expected to show the French text.
		String[][] locales = { { "xx-yy", "Erreur r\u00e9seau" }, { "fr-fr", "Erreur r\u00e9seau" }, { "it-it", "Errore rete" } };
		String shipped = new String(java.nio.file.Files.readAllBytes(new File(jad).toPath()), "UTF-8");
		for (String[] locale : locales) {
			File jadOfLocale = File.createTempFile("t11", ".jad");
			jadOfLocale.deleteOnExit();
			write(jadOfLocale, (shipped + "stz-locale: " + locale[0] + "\n").getBytes("UTF-8"));
			// Each locale needs a new JVM, because start() runs the MIDlet only once per JVM.
			// main() reports the result through its exit code.
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
					"RenderTest", jadOfLocale.getPath(), locale[1]).inheritIO().start();
			assertEquals("the error dialog of " + locale[0] + " shows " + locale[1], 0, p.waitFor());
		}
	}
}
