import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

/** The page commands of CommandDispatcher, each sent by a link in a page the MIDlet plays. */
public class CommandTest {
	/**
	 * One MIDlet and one server serve every test, so each test uses its own path prefix to keep
	 * request lists apart.
	 */
	static final RichMedia midlet = RenderTest.start();
	static final TestServer server = server();

	/**
	 * Static initializers cannot throw checked exceptions, so the exception is wrapped.
	 */
	static TestServer server() {
		try {
			return new TestServer();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static boolean shows(int rgb) {
		return RenderTest.box(rgb) != null;
	}

	@After
	public void closeDialogs() {
		RenderTest.closeDialogs();
	}

	@Test
	public void downloadSavesTheFileUnderItsNameWithProgressAndPostsTheStatus() throws Exception {
		byte[] song = RenderTest.bytes(2500);
		server.answer("/t5/song.bin", 200, "audio/x-t5", song).answer("/t5/dlstatus", 200, "text/plain", new byte[0]);
		File dir = RenderTest.folder("c/t5dl");
		PageWriter w = RenderTest.page();
		// The slots of messages are by position: second is the completion node, third and fourth
		// the total and received texts, sixth the file name. Empty slots set nothing.
		w.text(null, "total", "-", 0, 40, 0).text(null, "got", "-", 0, 20, 0).text(null, "name", "-", 0, 0, 0)
				.text(null, "state", "-", 0, -20, 0).action(null, "done", -1, () -> w.setText("state", "done"))
				.link(null, null, "cmd://download?url=" + server.url("/t5/song.bin") + "&target=2&path=c/t5dl&file=song.bin"
						+ "&messages=,done,total,got,,name&status=" + server.url("/t5/dlstatus"), 0, -1);
		RenderTest.play("t5-download.stz", w.end().bytes());
		RenderTest.await("the completion node starts", () -> "done".equals(RenderTest.text("state")));
		assertEquals("2500", RenderTest.text("total"));
		assertEquals("2500", RenderTest.text("got"));
		assertEquals("song.bin", RenderTest.text("name"));
		RenderTest.await("the status is posted", () -> !server.requests("/t5/dlstatus").isEmpty());
		// The status body is posted as UTF-8 text.
		assertEquals("900 Success", new String(server.requests("/t5/dlstatus").get(0).body, "UTF-8"));
		assertArrayEquals(new String[] { "song.bin" }, dir.list());
		assertArrayEquals(song, Files.readAllBytes(new File(dir, "song.bin").toPath()));
	}

	@Test
	public void downloadOfTargetZeroSavesAudioInTheMusicFolderOfItsProperty() throws Exception {
		server.answer("/t9/tune.bin", 200, "audio/x-t9", RenderTest.bytes(300));
		File dir = RenderTest.folder("c/music"); // fileconn.dir.music, set in pom.xml as the README says for the start
		PageWriter w = RenderTest.page();
		w.text(null, "state", "-", 0, 0, 0).action(null, "saved", -1, () -> w.setText("state", "saved"))
				.link(null, null, "cmd://download?url=" + server.url("/t9/tune.bin") + "&target=0&file=tune.bin&messages=,saved", 0, -1);
		RenderTest.play("t9-download.stz", w.end().bytes());
		RenderTest.await("the completion node starts", () -> "saved".equals(RenderTest.text("state")));
		assertArrayEquals(new String[] { "tune.bin" }, dir.list());
	}

	@Test
	public void downloadToANameWithoutADotSavesItUnderThatName() throws Exception {
		server.answer("/t15/readme", 200, "text/plain", RenderTest.bytes(700));
		File dir = RenderTest.folder("c/t15dl");
		PageWriter w = RenderTest.page();
		w.text(null, "t15state", "-", 0, 0, 0).action(null, "saved", -1, () -> w.setText("t15state", "saved"))
				.action(null, "failed", -1, () -> w.setText("t15state", "failed"))
				.link(null, null, "cmd://download?url=" + server.url("/t15/readme") + "&target=2&path=c/t15dl&file=readme"
						+ "&messages=,saved&targets=,,,,,failed", 0, -1);
		RenderTest.play("t15-download.stz", w.end().bytes());
		RenderTest.await("the download ends", () -> RenderTest.text("t15state") != null && !"-".equals(RenderTest.text("t15state")));
		assertEquals("saved", RenderTest.text("t15state"));
		assertArrayEquals(RenderTest.bytes(700), Files.readAllBytes(new File(dir, "readme").toPath()));
	}

	@Test
	public void downloadOfAMissingFileStartsTheLoaderErrorNode() throws Exception {
		File dir = RenderTest.folder("c/t5dl404");
		PageWriter w = RenderTest.page();
		w.text(null, "state", "-", 0, 0, 0).action(null, "lost", -1, () -> w.setText("state", "lost"))
				.link(null, null, "cmd://download?url=" + server.url("/t5/nosuch.bin") + "&target=2&path=c/t5dl404"
						+ "&file=x.bin&targets=,,,,,,,lost", 0, -1);
		RenderTest.play("t5-download404.stz", w.end().bytes());
		RenderTest.await("the error node starts", () -> "lost".equals(RenderTest.text("state")));
		// Nothing is written for a missing file.
		assertEquals(0, dir.list().length);
	}

	@Test
	public void uploadSendsTheFileStartsTheSuccessNodeAndFillsTheProgressBar() throws Exception {
		byte[] data = RenderTest.bytes(5000);
		RenderTest.write(new File(RenderTest.folder("c/t5up"), "up.bin"), data);
		server.answer("/t5/up", 200, "text/plain", "ok".getBytes());
		PageWriter w = RenderTest.page();
		w.polygon(null, "bar", 0x808080, -1, -20, -10, 20, -10, 20, 10, -20, 10)
				.colorTween(null, "meter", "bar", -1, 100, 0x00ff00, 0x0000ff).text(null, "state", "-", 0, 40, 0)
				.action(null, "sent", -1, () -> w.setText("state", "sent"))
				.link(null, null, "cmd://upload?file=c/t5up/up.bin&type=application/octet-stream&url=" + server.url("/t5/up")
						+ "&callbacks=,sent,,meter", 0, -1);
		RenderTest.play("t5-upload.stz", w.end().bytes());
		RenderTest.await("the success node starts", () -> "sent".equals(RenderTest.text("state")));
		assertArrayEquals(data, server.requests("/t5/up").get(0).body);
		assertEquals("attachment; filename=up.bin", server.requests("/t5/up").get(0).headers.get("content-disposition"));
		RenderTest.await("the bar shows all sent", () -> shows(0x0000ff));
	}

	@Test
	public void anErrorHandlerStartsItsNodeInsteadOfTheDialog() throws Exception {
		PageWriter w = RenderTest.page();
		w.text(null, "state", "-", 0, 0, 0).action(null, "caught", -1, () -> w.setText("state", "caught"))
				.link(null, null, "cmd://onerror?event=error.network.notfound&node=caught", 0, -1)
				.link(null, null, "lres://t5-nosuch.stz", 100, -1);
		RenderTest.play("t5-onerror.stz", w.end().bytes());
		RenderTest.await("the handler starts", () -> "caught".equals(RenderTest.text("state")));
		assertFalse("no error dialog", RenderTest.current() instanceof Form);
	}

	@Test
	public void displayBringsTheCanvasBackAndTheFocusInListenerWithNoSourceStartsItsNode() throws Exception {
		PageWriter w = RenderTest.page();
		w.text(null, "state", "-", 0, 0, 0).action(null, "back", -1, () -> w.setText("state", "back"))
				.link(null, null, "cmd://listen?event=app.status.focusin&node=back", 0, -1)
				.link(null, null, "cmd://display?on=true", -1, 49);
		RenderTest.play("t5-display.stz", w.end().bytes());
		RenderTest.await("the page is in", () -> "-".equals(RenderTest.text("state")));
		Displayable canvas = RenderTest.current();
		Form other = new Form("t5");
		Display.getDisplay(midlet).setCurrent(other);
		RenderTest.await("the other screen is shown", () -> RenderTest.current() == other);
		RenderTest.engine().setKeyAction(49);
		RenderTest.await("the canvas is shown again", () -> RenderTest.current() == canvas);
		RenderTest.await("the listener starts", () -> "back".equals(RenderTest.text("state")));
	}

	@Test
	public void nodeCommandsSetTextAndSourcesStartShowAndHide() throws Exception {
		File dir = RenderTest.folder("c/t5src");
		RenderTest.write(new File(dir, "note.txt"), "from a file".getBytes("UTF-8"));
		RenderTest.write(new File(dir, "blue.png"), RenderTest.png(16, 16, 0x0000ff));
		PageWriter w = RenderTest.page();
		// The green node starts hidden and red starts shown, so each activate command changes what
		// is drawn.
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
				.imageData(1, RenderTest.png(16, 16, 0xffff00));
		RenderTest.play("t5-nodes.stz", w.end().bytes());
		RenderTest.await("the text is set", () -> "new".equals(RenderTest.text("label")));
		RenderTest.await("the node is started", () -> "started".equals(RenderTest.text("state")));
		RenderTest.await("the text comes from the file", () -> "from a file".equals(RenderTest.text("note")));
		RenderTest.await("the image comes from the file", () -> shows(0x0000ff) && !shows(0xffff00));
		RenderTest.await("the hidden node shows", () -> shows(0x00ff00));
		assertFalse("the shown node is hidden", shows(0xff0000));
	}

	@Test
	public void anAmpersandWithFewerThanFiveCharactersAfterItEndsTheValue() throws Exception {
		PageWriter w = RenderTest.page();
		// "&x=1" has only three characters after the ampersand, so it ends the text value and the
		// label becomes "new".
		w.text(null, "t10label", "old", 0, 0, 0).link(null, null, "cmd://settext?node=t10label&text=new&x=1", 0, -1);
		RenderTest.play("t10-params.stz", w.end().bytes());
		RenderTest.await("the text is set", () -> RenderTest.text("t10label") != null && !"old".equals(RenderTest.text("t10label")));
		assertEquals("new", RenderTest.text("t10label"));
	}

	@Test
	public void aLinkWhosePairHoldsAGroupOpensAHostWithNoPathWhileMappingsExist() throws Exception {
		PlatformBridge screen = midlet.screen;
		// "/" serves the square the link is expected to open.
		server.page("/", CacheManagerTest.square(0x16b26a, null, 0)).page("/t16/map.stz", new PageWriter().header(screen.getWidth(), screen.getHeight())
				.mapping("/t16/", ";x").frame(0).group(null, "t16g", 0, 0).text(null, "t16t", "a", 0, 0, 0)
				.appendLink(server.url(""), 0, "t16g", "t16t").end().bytes());
		RenderTest.open(server.url("/t16/map.stz"));
		RenderTest.await("the host's page shows", () -> shows(0x16b26a));
	}

	@Test
	public void fileQueryResultsArePagedFromTheIndexVariable() throws Exception {
		File dir = RenderTest.folder("c/t5q");
		// Files are written out of order, and one is not a txt file, so both the sort and the
		// filter are tested.
		for (String n : new String[] { "c.txt", "a.txt", "d.jpg", "b.txt" })
			RenderTest.write(new File(dir, n), new byte[1]);
		PageWriter w = RenderTest.page();
		w.text(null, "r0", "-", 0, 20, 0).text(null, "r1", "-", 0, 0, 0).text(null, "r2", "-", 0, -20, 0)
				.text(null, "end", "-", 0, -40, 0).action(null, "none", -1, () -> w.setText("end", "none"))
				.link(null, null, "cmd://setvar?name=t5first&value=1", 0, -1)
				.link(null, null, "cmd://filequery?id=t5q&query=(PATH = 'c/t5q' AND EXTENSION = 'txt') BY_ASC FULLNAME", 0, -1)
				.link(null, null, "cmd://fileresults?id=t5q&index=t5first&targets=r0,r1,r2&missing=NULLID,NULLID,none", 100, -1);
		RenderTest.play("t5-files.stz", w.end().bytes());
		RenderTest.await("past the last result", () -> "none".equals(RenderTest.text("end")));
		assertEquals("c/t5q/b.txt", RenderTest.text("r0"));
		assertEquals("c/t5q/c.txt", RenderTest.text("r1"));
		assertEquals("-", RenderTest.text("r2"));
	}

	@Test
	public void aFileQueryWithBackslashesSortsBySizeAsNumbers() throws Exception {
		File dir = RenderTest.folder("c/t11q");
		RenderTest.write(new File(dir, "a.bin"), new byte[50]);
		RenderTest.write(new File(dir, "b.bin"), new byte[250]);
		RenderTest.write(new File(dir, "c.bin"), new byte[10]);
		PageWriter w = RenderTest.page();
		w.text(null, "t11r0", "-", 0, 20, 0).text(null, "t11r1", "-", 0, 0, 0).text(null, "t11r2", "-", 0, -20, 0)
				.link(null, null, "cmd://setvar?name=t11first&value=0", 0, -1)
				.link(null, null, "cmd://filequery?id=t11q&query=PATH = 'c\\t11q' BY_ASC SIZE", 0, -1)
				.link(null, null, "cmd://fileresults?id=t11q&index=t11first&targets=t11r0,t11r1,t11r2", 100, -1);
		RenderTest.play("t11-files.stz", w.end().bytes());
		RenderTest.await("the results are in", () -> !"-".equals(RenderTest.text("t11r2")) && RenderTest.text("t11r2") != null);
		assertEquals("c/t11q/c.bin", RenderTest.text("t11r0"));
		assertEquals("c/t11q/a.bin", RenderTest.text("t11r1"));
		assertEquals("c/t11q/b.bin", RenderTest.text("t11r2"));
	}

	@Test
	public void aFileQueryWithAWildcardPathFindsTheFilesUnderIt() throws Exception {
		File dir = RenderTest.folder("c/t17w");
		RenderTest.write(new File(dir, "a.txt"), new byte[1]);
		RenderTest.write(new File(RenderTest.folder("c/t17w/sub"), "b.txt"), new byte[1]);
		PageWriter w = RenderTest.page();
		w.text(null, "t17r0", "-", 0, 20, 0).text(null, "t17r1", "-", 0, 0, 0).text(null, "t17end", "-", 0, -20, 0)
				.action(null, "t17none", -1, () -> w.setText("t17end", "none"))
				.link(null, null, "cmd://setvar?name=t17first&value=0", 0, -1)
				.link(null, null, "cmd://filequery?id=t17w&query=(PATH = 'c/t17w/*' AND EXTENSION = 'txt') BY_ASC FULLNAME", 0, -1)
				.link(null, null, "cmd://fileresults?id=t17w&index=t17first&targets=t17r0,t17r1,NULLID&missing=NULLID,NULLID,t17none", 100, -1);
		RenderTest.play("t17-wildcard.stz", w.end().bytes());
		RenderTest.await("past the last result", () -> "none".equals(RenderTest.text("t17end")));
		assertEquals("c/t17w/a.txt", RenderTest.text("t17r0"));
		assertEquals("c/t17w/sub/b.txt", RenderTest.text("t17r1"));
	}

	@Test
	public void aUtf16TextFileIsReadInItsEncoding() throws Exception {
		// The byte order mark leads the UTF-16BE bytes; the expected text has no mark.
		RenderTest.write(new File(RenderTest.folder("c/t11txt"), "u.txt"), "\uFEFF\u00c9t\u00e9".getBytes("UTF-16BE"));
		PageWriter w = RenderTest.page();
		w.text(null, "t11note", "-", 0, 0, 0).link(null, null, "cmd://setsource?node=t11note&src=c/t11txt/u.txt", 0, -1);
		RenderTest.play("t11-utf16.stz", w.end().bytes());
		RenderTest.await("the text is read", () -> RenderTest.text("t11note") != null && !"-".equals(RenderTest.text("t11note")));
		assertEquals("\u00c9t\u00e9", RenderTest.text("t11note"));
	}

	@Test
	public void pickFolderSetsTheFolderTheUserChose() throws Exception {
		RenderTest.folder("c/t5pick");
		PageWriter w = RenderTest.page();
		w.text(null, "folder", "-", 0, 0, 0).link(null, null, "cmd://pickfolder?node=folder", 0, -1);
		RenderTest.play("t5-pick.stz", w.end().bytes());
		RenderTest.choose("/", "c/", 3);
		RenderTest.choose("c/", "t5pick/", 0);
		RenderTest.await("the path is set", () -> "c/t5pick/".equals(RenderTest.text("folder")));
	}

	@Test
	public void volumeAndMuteShowOnAVolumeProgressBar() throws Exception {
		PlaybackController player = midlet.screen.player;
		// The player is shared with later tests, so its volume and mute are restored in finally.
		int volume = player.volume;
		try {
			PageWriter w = RenderTest.page();
			w.text(null, "t", "volume", 0, 40, 0).polygon(null, "level", 0x808080, -1, -20, -10, 20, -10, 20, 10, -20, 10)
					.colorTween(null, "gauge", "level", -1, 50, 0x11cc22, 0xcc2211, 0x2211cc)
					.link(null, null, "cmd://volume?level=50", 0, -1)
					.link(null, null, "cmd://progressbar?node=gauge&max=2&interval=100&yield=0", 0, -1)
					.link(null, null, "cmd://mute?on=true", -1, 49);
			RenderTest.play("t5-volume.stz", w.end().bytes());
			RenderTest.await("the page is in", () -> "volume".equals(RenderTest.text("t")));
			RenderTest.await("half volume", () -> shows(0xcc2211));
			RenderTest.engine().setKeyAction(49);
			RenderTest.await("muted", () -> shows(0x11cc22));
		} finally {
			player.volume = volume;
			player.muted = false;
		}
	}

	@Test
	public void languageReadsI18nPagesFromItsFolder() throws Exception {
		File classes = RenderTest.classes();
		new File(classes, "t5lang").mkdirs();
		// Both pages go into the classes folder; the translated one sits under the language code's
		// folder.
		RenderTest.write(new File(classes, "t5-lang.stz"), RenderTest.page().text(null, "t", "default", 0, 0, 0).end().bytes());
		RenderTest.write(new File(classes, "t5lang/t5-lang.stz"), RenderTest.page().text(null, "t", "translated", 0, 0, 0).end().bytes());
		try {
			PageWriter w = RenderTest.page();
			// The i18n/ link is played 100 ms after the language is set.
			w.link(null, null, "cmd://language?code=t5lang", 0, -1).link(null, null, "lres://i18n/t5-lang.stz", 100, -1);
			RenderTest.play("t5-language.stz", w.end().bytes());
			RenderTest.await("the page of the language", () -> "translated".equals(RenderTest.text("t")));
		} finally {
			// The language is reset so later lres pages load from the default folder.
			RenderTest.engine().setLanguageCode("");
		}
	}

	@Test
	public void memstatsAddsHeapFiguresToPageRequestsUntilTurnedOff() throws Exception {
		// The second page turns the figures off before it links on, so only the request for
		// mem.stz carries them.
		server.page("/t5/mem.stz", RenderTest.page().link(null, null, "cmd://memstats?on=false", 0, -1)
				.link(null, null, server.url("/t5/mem2.stz"), 100, -1).end().bytes());
		server.page("/t5/mem2.stz", RenderTest.page().text(null, "t", "plain", 0, 0, 0).end().bytes());
		PageWriter w = RenderTest.page();
		w.link(null, null, "cmd://memstats?on=true", 0, -1).link(null, null, server.url("/t5/mem.stz"), 100, -1);
		RenderTest.play("t5-mem.stz", w.end().bytes());
		RenderTest.await("the second page is in", () -> "plain".equals(RenderTest.text("t")));
		String on = server.requests("/t5/mem.stz").get(0).uri, off = server.requests("/t5/mem2.stz").get(0).uri;
		assertTrue(on, on.matches(".*__memUsedHeap__=\\d+&__memFreeHeap__=\\d+"));
		assertFalse(off, off.contains("__mem"));
	}
}
