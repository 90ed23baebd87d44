import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Contact and event queries sent by a page as cmd:// links: the results page names into text
 * nodes and start the found and missing nodes.
 */
public class QueryTest {

	static final String CONTACTS = "contact|Phone|Smith|Zoe\n" + "contact|Phone|Adams|Bob\n"
			+ "contact|Phone|Smithers|Amy\n" + "contact|SIM|Smirnov|Carl\n";

	/** START in ms; Edge is exactly at the query's bound in seconds. */
	static final String EVENTS = "event|Cal|1700000500000|Late\n" + "event|Cal|1700000300000|Edge\n"
			+ "event|Cal|1700000400000|Mid\n" + "event|Cal|1700000350000|Soon\n";

	/** The rows' nodes; '%' stands for the page's id prefix. */
	static final String ROWS = "&targets=%n1,%n2,%n3&found=%f1,%f2,%f3&missing=%m1,%m2,%m3";

	static int page = 0;

	/**
	 * Plays a page with three rows (name node n, mark node s, found action f, missing action m),
	 * their ids prefixed by the page's number, firing cmds in order, and returns each row as
	 * "name/mark" once every mark is set.
	 */
	static String[] run(String pim, String... cmds) throws Exception {
		File f = File.createTempFile("querytest", ".pim");
		f.deleteOnExit();
		FileOutputStream out = new FileOutputStream(f);
		out.write(pim.getBytes("UTF-8"));
		out.close();
		System.setProperty("pim.file", f.getPath());
		RichMedia midlet = RenderTest.start();
		final String q = "q" + ++page;
		final PageWriter p = new PageWriter().header(176, 220).frame(0);
		for (int i = 1; i <= 3; i++) {
			final String mark = q + "s" + i;
			p.text(null, q + "n" + i, "-", 0, 60 - 30 * i, 0).text(null, mark, "-", 0, -30 * i, 0);
			p.action(null, q + "f" + i, -1, new Runnable() {
				public void run() {
					p.setText(mark, "found");
				}
			});
			p.action(null, q + "m" + i, -1, new Runnable() {
				public void run() {
					p.setText(mark, "missing");
				}
			});
		}
		for (int i = 0; i < cmds.length; i++)
			p.link(null, null, "cmd://" + cmds[i].replace("%", q), 100 + 100 * i, -1);
		RenderTest.play(midlet, "querytest.stz", p.end().bytes());
		Field engine = RichMedia.class.getDeclaredField("engine");
		engine.setAccessible(true);
		MediaSession s = (MediaSession) engine.get(midlet);
		String[] rows = new String[3];
		for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			try {
				for (int i = 0; i < 3; i++)
					rows[i] = s.getTextContent2(q + "n" + (i + 1)) + "/" + s.getTextContent2(q + "s" + (i + 1));
			} catch (Exception e) {
				continue;
			}
			if (rows[0].indexOf("/-") == -1 && rows[1].indexOf("/-") == -1 && rows[2].indexOf("/-") == -1)
				break;
		}
		return rows;
	}

	@Test
	public void contactQueryByLastNamePagesTheNamesInSortOrder() throws Exception {
		String[] rows = run(CONTACTS, "contactquery?id=qc&query=LASTNAME ^ 'Smi' LIMIT 2",
				"setvar?name=qci&value=0", "contactresults?id=qc&index=qci" + ROWS);
		assertEquals("Carl Smirnov/found", rows[0]);
		assertEquals("Zoe Smith/found", rows[1]);
		assertEquals("/missing", rows[2]);
	}

	@Test
	public void eventQueryByStartPagesTheSummariesInSortOrder() throws Exception {
		String[] rows = run(EVENTS, "eventquery?id=qe&query=START AFT '1700000300' LIMIT 2",
				"eventresults?id=qe&anchor=Mid&offset=1" + ROWS);
		assertEquals("Soon/found", rows[0]);
		assertEquals("Mid/found", rows[1]);
		assertEquals("/missing", rows[2]);
	}

	@Test
	public void aQueryThatDoesNotParseKeepsTheEarlierResult() throws Exception {
		String[] rows = run(CONTACTS, "contactquery?id=qc&query=LASTNAME ^ 'Smi' LIMIT 2",
				"contactquery?id=qc&query=LASTNAME ^ 'Ada' LIMIT many",
				"contactresults?id=qc&anchor=Zoe Smith&offset=1" + ROWS);
		assertEquals("Carl Smirnov/found", rows[0]);
		assertEquals("Zoe Smith/found", rows[1]);
		assertEquals("/missing", rows[2]);
	}
}
