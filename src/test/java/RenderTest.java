import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts RichMedia in headless MicroEmulator, plays a page and reads the frame's pixels. */
public class RenderTest {

	/** Starts the MIDlet as MicroEmulator does (once per test JVM), with the properties of RichMedia.jad, and returns it. */
	static RichMedia start() {
		if (MIDletBridge.getCurrentMIDlet() == null)
			Headless.main(new String[] { "--usesystemclassloader", "RichMedia", "--propertiesjad", resource("RichMedia.jad").getPath() });
		return (RichMedia) MIDletBridge.getCurrentMIDlet();
	}

	/** The file of a test resource. */
	static File resource(String name) {
		try {
			return new File(RenderTest.class.getResource("/" + name).toURI());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Writes page where lres:// finds it and has the MIDlet's engine open it. */
	static void play(RichMedia midlet, String name, byte[] page) throws Exception {
		File dir = new File(RenderTest.class.getResource("RenderTest.class").toURI()).getParentFile();
		FileOutputStream f = new FileOutputStream(new File(dir, name));
		f.write(page);
		f.close();
		Field engine = RichMedia.class.getDeclaredField("engine");
		engine.setAccessible(true);
		((MediaSession) engine.get(midlet)).setDocumentUrl("lres://" + name);
	}

	/** The bounding box {x0, y0, x1, y1} of the pixels of colour rgb in the frame, or null. */
	static int[] box(Image frame, int rgb) {
		int w = frame.getWidth(), h = frame.getHeight();
		int[] px = new int[w * h], b = null;
		frame.getRGB(px, 0, w, 0, 0, w, h);
		for (int i = 0; i < px.length; i++)
			if ((px[i] & 0xffffff) == rgb) {
				int x = i % w, y = i / w;
				b = b == null ? new int[] { x, y, x, y }
						: new int[] { Math.min(b[0], x), Math.min(b[1], y), Math.max(b[2], x), Math.max(b[3], y) };
			}
		return b;
	}

	@Test
	public void textAndPolygonAtTheSceneCentreAreAtTheScreenCentre() throws Exception {
		RichMedia midlet = start();
		int w = midlet.screen.getWidth(), h = midlet.screen.getHeight();
		play(midlet, "render.stz", new PageWriter().header(w, h).frame(0)
				.polygon(null, "square", 0xff0000, -1, -20, -20, 20, -20, 20, 20, -20, 20)
				.text(null, "title", "Hi", 0, 0, 0x0000ff).end().bytes());
		int[] square = null, text = null;
		for (long end = System.currentTimeMillis() + 10000; text == null && System.currentTimeMillis() < end; Thread.sleep(100)) {
			square = box(midlet.screen.getBuffer(), 0xff0000);
			text = box(midlet.screen.getBuffer(), 0x0000ff);
		}
		assertTrue("the text is drawn", text != null && square != null);
		assertTrue("square centred", Math.abs(square[0] + square[2] - w) <= 2 && Math.abs(square[1] + square[3] - h) <= 2);
		assertTrue("square 40 px", square[2] - square[0] >= 38 && square[2] - square[0] <= 41);
		assertTrue("text centred", Math.abs(text[0] + text[2] - w) <= 4 && Math.abs(text[1] + text[3] - h) <= 8);
	}
}
