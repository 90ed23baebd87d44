import static org.junit.Assert.assertArrayEquals;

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

	/**
	 * Each run gets a fresh prefix (q1, q2, ...), so text() can never read a node of an earlier
	 * test's page by mistake.
	 */
	static int page = 0;

	/**
	 * Plays a page with three rows (name node n, mark node s, found action f, missing action m),
	 * their ids prefixed by the page's number, firing cmds in order, and returns each row as
	 * "name/mark" once every mark is set.
	 */
	static String[] run(String pim, String... cmds) throws Exception {
		RenderTest.pim(pim);
		String q = "q" + ++page;
		PageWriter p = RenderTest.page();
		for (int i = 1; i <= 3; i++) {
			String mark = q + "s" + i;
			// Name nodes sit at y 30, 0, -30 and mark nodes at -30, -60, -90, so no two nodes
			// share a place.
			p.text(null, q + "n" + i, "-", 0, 60 - 30 * i, 0).text(null, mark, "-", 0, -30 * i, 0)
					.action(null, q + "f" + i, -1, () -> p.setText(mark, "found"))
					.action(null, q + "m" + i, -1, () -> p.setText(mark, "missing"));
		}
		// Each '%' becomes this run's prefix, so on the third run "%n1" turns into "q3n1". The
		// links go at 100, 200, 300, ... in the order the cmds are given.
		for (int i = 0; i < cmds.length; i++)
			p.link(null, null, "cmd://" + cmds[i].replace("%", q), 100 + 100 * i, -1);
		RenderTest.play("querytest.stz", p.end().bytes());
		String[] rows = new String[3];
		RenderTest.until(() -> {
			boolean done = true;
			for (int i = 0; i < 3; i++) {
				String name = RenderTest.text(q + "n" + (i + 1)), mark = RenderTest.text(q + "s" + (i + 1));
				rows[i] = name + "/" + mark;
				// A row is complete only once its mark has left "-", that is, once its found or
				// missing action has run.
				done &= name != null && mark != null && !mark.equals("-");
			}
			return done;
		});
		return rows;
	}

	@Test
	public void contactQueryByLastNamePagesTheNamesInSortOrder() throws Exception {
		String[] rows = run(CONTACTS, "contactquery?id=qc&query=LASTNAME ^ 'Smi' LIMIT 2",
				"setvar?name=qci&value=0", "contactresults?id=qc&index=qci" + ROWS);
		// Only "Smith", "Smithers" and "Smirnov" match "Smi", and LIMIT 2 keeps two of them. The
		// third row therefore has no name and gets the missing action.
		assertArrayEquals(new String[] { "Carl Smirnov/found", "Zoe Smith/found", "/missing" }, rows);
	}

	@Test
	public void eventQueryByStartPagesTheSummariesInSortOrder() throws Exception {
		String[] rows = run(EVENTS, "eventquery?id=qe&query=START AFT '1700000300' LIMIT 2",
				"eventresults?id=qe&anchor=Mid&offset=1" + ROWS);
		assertArrayEquals(new String[] { "Soon/found", "Mid/found", "/missing" }, rows);
	}

	@Test
	public void anEventQueryKeepsBothBoundsAndPagesFromBeforeTheFirstRow() throws Exception {
		String[] rows = run(EVENTS, "eventquery?id=qb&query=(START AFT '1700000300' AND START BEF '1700000450')",
				"eventresults?id=qb&anchor=Soon&offset=1" + ROWS);
		assertArrayEquals(new String[] { "/missing", "Soon/found", "Mid/found" }, rows);
	}

	@Test
	public void aQueryThatDoesNotParseKeepsTheEarlierResult() throws Exception {
		String[] rows = run(CONTACTS, "contactquery?id=qc&query=LASTNAME ^ 'Smi' LIMIT 2",
				"contactquery?id=qc&query=LASTNAME ^ 'Ada' LIMIT many",
				"contactresults?id=qc&anchor=Zoe Smith&offset=1" + ROWS);
		assertArrayEquals(new String[] { "Carl Smirnov/found", "Zoe Smith/found", "/missing" }, rows);
	}
}
