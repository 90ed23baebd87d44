import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Test;

/** The page commands of CommandDispatcher, each sent by a link in a page the MIDlet plays. */
public class CommandTest {
	static final RichMedia midlet = RenderTest.start();
	static final TestServer server = server();
	/** MicroEmulator's FileConnection root: file:///c/x is this folder's c/x. */
	static final File fsRoot = new File(System.getProperty("user.home"), ".microemulator/filesystem");

	static TestServer server() {
		try {
			return new TestServer();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static MediaSession engine() throws Exception {
		Field f = RichMedia.class.getDeclaredField("engine");
		f.setAccessible(true);
		return (MediaSession) f.get(midlet);
	}

	/** A page as big as the screen, its first frame open. */
	static PageWriter page() throws Exception {
		return new PageWriter().header(midlet.screen.getWidth(), midlet.screen.getHeight()).frame(0);
	}

	/** The text of text node id, or null while there is none. */
	static String text(String id) {
		try {
			return engine().getTextContent2(id);
		} catch (Exception e) {
			return null;
		}
	}

	static boolean shows(int rgb) {
		return RenderTest.box(midlet.screen.getBuffer(), rgb) != null;
	}

	static Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	static void await(String what, BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 8000; !done.getAsBoolean(); Thread.sleep(20))
			assertTrue(what, System.currentTimeMillis() < end);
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

	static File file(File dir, String name, byte[] data) throws Exception {
		File f = new File(dir, name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		return f;
	}

	static byte[] bytes(int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = (byte) (i * 7 + 3);
		return b;
	}

	static byte[] png(int rgb) throws Exception {
		BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 256; i++)
			img.setRGB(i % 16, i / 16, rgb);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(img, "png", o);
		return o.toByteArray();
	}

	static TestServer.Request request(String path) {
		synchronized (server.requests) {
			for (TestServer.Request r : server.requests)
				if (r.uri.startsWith(path))
					return r;
		}
		return null;
	}

	/** Picks item in the List titled title as the user does, with the command of that priority. */
	static void choose(String title, String item, int priority) throws Exception {
		await("list " + title + " shown", () -> current() instanceof List && title.equals(current().getTitle()));
		List list = (List) current();
		for (int i = 0; i < list.size(); i++)
			if (list.getString(i).equals(item))
				list.setSelectedIndex(i, true);
		assertEquals(item, list.getString(list.getSelectedIndex()));
		for (Object c : midlet.pendingCommands.toArray())
			if (((Command) c).getPriority() == priority)
				midlet.commandAction((Command) c, list);
	}

	/** An error dialog left by a failed test would hold the page loader: close it. */
	@After
	public void closeDialogs() throws Exception {
		if (current() instanceof Form)
			midlet.commandAction(new Command("OK", Command.OK, 1), current());
	}

	@Test
	public void downloadSavesTheFileUnderItsNameWithProgressAndPostsTheStatus() throws Exception {
		byte[] song = bytes(2500);
		server.answer("/t5/song.bin", 200, "audio/x-t5", song).answer("/t5/dlstatus", 200, "text/plain", new byte[0]);
		File dir = folder("c/t5dl");
		PageWriter w = page();
		w.text(null, "total", "-", 0, 40, 0).text(null, "got", "-", 0, 20, 0).text(null, "name", "-", 0, 0, 0)
				.text(null, "state", "-", 0, -20, 0).action(null, "done", -1, () -> w.setText("state", "done"))
				.link(null, null, "cmd://download?url=" + server.url("/t5/song.bin") + "&target=2&path=c/t5dl&file=song.bin"
						+ "&messages=,done,total,got,,name&status=" + server.url("/t5/dlstatus"), 0, -1);
		RenderTest.play(midlet, "t5-download.stz", w.end().bytes());
		await("the completion node starts", () -> "done".equals(text("state")));
		assertEquals("2500", text("total"));
		assertEquals("2500", text("got"));
		assertEquals("song.bin", text("name"));
		await("the status is posted", () -> request("/t5/dlstatus") != null);
		assertEquals("900 Success", new String(request("/t5/dlstatus").body, "UTF-8"));
		assertArrayEquals(new String[] { "song.bin" }, dir.list());
		assertArrayEquals(song, Files.readAllBytes(new File(dir, "song.bin").toPath()));
	}

	@Test
	public void downloadOfAMissingFileStartsTheLoaderErrorNode() throws Exception {
		folder("c/t5dl404");
		PageWriter w = page();
		w.text(null, "state", "-", 0, 0, 0).action(null, "lost", -1, () -> w.setText("state", "lost"))
				.link(null, null, "cmd://download?url=" + server.url("/t5/nosuch.bin") + "&target=2&path=c/t5dl404"
						+ "&file=x.bin&targets=,,,,,,,lost", 0, -1);
		RenderTest.play(midlet, "t5-download404.stz", w.end().bytes());
		await("the error node starts", () -> "lost".equals(text("state")));
		assertEquals(0, new File(fsRoot, "c/t5dl404").list().length);
	}

	@Test
	public void uploadSendsTheFileStartsTheSuccessNodeAndFillsTheProgressBar() throws Exception {
		byte[] data = bytes(5000);
		file(folder("c/t5up"), "up.bin", data);
		server.answer("/t5/up", 200, "text/plain", "ok".getBytes());
		PageWriter w = page();
		w.polygon(null, "bar", 0x808080, -1, -20, -10, 20, -10, 20, 10, -20, 10)
				.colorTween(null, "meter", "bar", -1, 100, 0x00ff00, 0x0000ff).text(null, "state", "-", 0, 40, 0)
				.action(null, "sent", -1, () -> w.setText("state", "sent"))
				.link(null, null, "cmd://upload?file=c/t5up/up.bin&type=application/octet-stream&url=" + server.url("/t5/up")
						+ "&callbacks=,sent,,meter", 0, -1);
		RenderTest.play(midlet, "t5-upload.stz", w.end().bytes());
		await("the success node starts", () -> "sent".equals(text("state")));
		assertArrayEquals(data, request("/t5/up").body);
		assertEquals("attachment; filename=up.bin", request("/t5/up").headers.get("content-disposition"));
		await("the bar shows all sent", () -> shows(0x0000ff));
	}

	@Test
	public void anErrorHandlerStartsItsNodeInsteadOfTheDialog() throws Exception {
		PageWriter w = page();
		w.text(null, "state", "-", 0, 0, 0).action(null, "caught", -1, () -> w.setText("state", "caught"))
				.link(null, null, "cmd://onerror?event=error.network.notfound&node=caught", 0, -1)
				.link(null, null, "lres://t5-nosuch.stz", 100, -1);
		RenderTest.play(midlet, "t5-onerror.stz", w.end().bytes());
		await("the handler starts", () -> "caught".equals(text("state")));
		assertFalse("no error dialog", current() instanceof Form);
	}

	@Test
	public void displayBringsTheCanvasBackAndTheFocusInListenerStartsItsNode() throws Exception {
		PageWriter w = page();
		w.text(null, "state", "-", 0, 0, 0).action(null, "back", -1, () -> w.setText("state", "back"))
				.link(null, null, "cmd://listen?event=app.status.focusin&source=&node=back", 0, -1)
				.link(null, null, "cmd://display?on=true", -1, 49);
		RenderTest.play(midlet, "t5-display.stz", w.end().bytes());
		await("the page is in", () -> "-".equals(text("state")));
		Displayable canvas = current();
		Form other = new Form("t5");
		Display.getDisplay(midlet).setCurrent(other);
		await("the other screen is shown", () -> current() == other);
		engine().setPriority(49);
		await("the canvas is shown again", () -> current() == canvas);
		await("the listener starts", () -> "back".equals(text("state")));
	}

	@Test
	public void nodeCommandsSetTextAndSourcesStartShowAndHide() throws Exception {
		File dir = folder("c/t5src");
		file(dir, "note.txt", "from a file".getBytes("UTF-8"));
		file(dir, "blue.png", png(0x0000ff));
		PageWriter w = page();
		w.text(null, "label", "old", 0, 60, 0).text(null, "note", "-", 0, 40, 0).text(null, "state", "-", 0, 20, 0)
				.polygon(null, "red", 0xff0000, -1, -60, -10, -40, -10, -40, 10, -60, 10)
				.polygon(null, "green", 0x00ff00, -1, 40, -10, 60, -10, 60, 10, 40, 10).show("green", false)
				.image(null, "pic", 1, 0, -40).action(null, "act", -1, () -> w.setText("state", "started"))
				.link(null, null, "cmd://settext?node=label&text=new", 0, -1)
				.link(null, null, "cmd://start?node=act", 0, -1)
				.link(null, null, "cmd://activate?node=red&on=false", 0, -1)
				.link(null, null, "cmd://activate?node=green&on=true", 0, -1)
				.link(null, null, "cmd://setsource?node=note&src=c/t5src/note.txt", 0, -1)
				.link(null, null, "cmd://setsource?node=pic&src=c/t5src/blue.png", 0, -1)
				.imageData(1, png(0xffff00));
		RenderTest.play(midlet, "t5-nodes.stz", w.end().bytes());
		await("the text is set", () -> "new".equals(text("label")));
		await("the node is started", () -> "started".equals(text("state")));
		await("the text comes from the file", () -> "from a file".equals(text("note")));
		await("the image comes from the file", () -> shows(0x0000ff) && !shows(0xffff00));
		await("the hidden node shows", () -> shows(0x00ff00));
		assertFalse("the shown node is hidden", shows(0xff0000));
	}

	@Test
	public void fileQueryResultsArePagedFromTheIndexVariable() throws Exception {
		File dir = folder("c/t5q");
		for (String n : new String[] { "c.txt", "a.txt", "d.jpg", "b.txt" })
			file(dir, n, new byte[1]);
		PageWriter w = page();
		w.text(null, "r0", "-", 0, 20, 0).text(null, "r1", "-", 0, 0, 0).text(null, "r2", "-", 0, -20, 0)
				.text(null, "end", "-", 0, -40, 0).action(null, "none", -1, () -> w.setText("end", "none"))
				.link(null, null, "cmd://setvar?name=t5first&value=1", 0, -1)
				.link(null, null, "cmd://filequery?id=t5q&query=(PATH = 'c/t5q' AND EXTENSION = 'txt') BY_ASC FULLNAME", 0, -1)
				.link(null, null, "cmd://fileresults?id=t5q&index=t5first&targets=r0,r1,r2&missing=NULLID,NULLID,none", 100, -1);
		RenderTest.play(midlet, "t5-files.stz", w.end().bytes());
		await("past the last result", () -> "none".equals(text("end")));
		assertEquals("c/t5q/b.txt", text("r0"));
		assertEquals("c/t5q/c.txt", text("r1"));
		assertEquals("-", text("r2"));
	}

	@Test
	public void pickFolderSetsTheFolderTheUserChose() throws Exception {
		folder("c/t5pick");
		PageWriter w = page();
		w.text(null, "folder", "-", 0, 0, 0).link(null, null, "cmd://pickfolder?node=folder", 0, -1);
		RenderTest.play(midlet, "t5-pick.stz", w.end().bytes());
		choose("/", "c/", 3);
		choose("c/", "t5pick/", 0);
		await("the path is set", () -> "c/t5pick/".equals(text("folder")));
	}

	@Test
	public void volumeAndMuteShowOnAVolumeProgressBar() throws Exception {
		PlaybackController player = midlet.screen.player;
		int volume = player.volume;
		try {
			PageWriter w = page();
			w.text(null, "t", "volume", 0, 40, 0).polygon(null, "level", 0x808080, -1, -20, -10, 20, -10, 20, 10, -20, 10)
					.colorTween(null, "gauge", "level", -1, 50, 0x11cc22, 0xcc2211, 0x2211cc)
					.link(null, null, "cmd://volume?level=50", 0, -1)
					.link(null, null, "cmd://progressbar?node=gauge&max=2&interval=100&yield=0", 0, -1)
					.link(null, null, "cmd://mute?on=true", -1, 49);
			RenderTest.play(midlet, "t5-volume.stz", w.end().bytes());
			await("the page is in", () -> "volume".equals(text("t")));
			await("half volume", () -> shows(0xcc2211));
			engine().setPriority(49);
			await("muted", () -> shows(0x11cc22));
		} finally {
			player.volume = volume;
			player.muted = false;
		}
	}

	@Test
	public void languageReadsI18nPagesFromItsFolder() throws Exception {
		File classes = new File(RenderTest.class.getResource("RenderTest.class").toURI()).getParentFile();
		new File(classes, "t5lang").mkdirs();
		file(classes, "t5-lang.stz", page().text(null, "t", "default", 0, 0, 0).end().bytes());
		file(classes, "t5lang/t5-lang.stz", page().text(null, "t", "translated", 0, 0, 0).end().bytes());
		try {
			PageWriter w = page();
			w.link(null, null, "cmd://language?code=t5lang", 0, -1).link(null, null, "lres://i18n/t5-lang.stz", 100, -1);
			RenderTest.play(midlet, "t5-language.stz", w.end().bytes());
			await("the page of the language", () -> "translated".equals(text("t")));
		} finally {
			engine().setStatusText("");
		}
	}

	@Test
	public void memstatsAddsHeapFiguresToPageRequestsUntilTurnedOff() throws Exception {
		server.page("/t5/mem.stz", page().link(null, null, "cmd://memstats?on=false", 0, -1)
				.link(null, null, server.url("/t5/mem2.stz"), 100, -1).end().bytes());
		server.page("/t5/mem2.stz", page().text(null, "t", "plain", 0, 0, 0).end().bytes());
		PageWriter w = page();
		w.link(null, null, "cmd://memstats?on=true", 0, -1).link(null, null, server.url("/t5/mem.stz"), 100, -1);
		RenderTest.play(midlet, "t5-mem.stz", w.end().bytes());
		await("the second page is in", () -> "plain".equals(text("t")));
		String on = request("/t5/mem.stz").uri, off = request("/t5/mem2.stz").uri;
		assertTrue(on, on.matches(".*__memUsedHeap__=\\d+&__memFreeHeap__=\\d+"));
		assertFalse(off, off.contains("__mem"));
	}
}
