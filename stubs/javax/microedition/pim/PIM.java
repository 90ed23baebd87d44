package javax.microedition.pim;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * Stand-in for the JSR-75 PIM class, which MicroEmulator lacks. It reads contacts and events
 * from the UTF-8 text file named by the system property "pim.file", one item a line, fields
 * separated by '|':
 *
 *   contact|list|family name|given name|other name|kind=number|kind=number...
 *   event|list|start in ms since 1970|summary
 *
 * kind is main, mobile, home or work (any other word: a number with no attribute). Empty
 * fields are left out of the item. Lines starting with '#' and blank lines are skipped. With no
 * property or no file the lists are empty. The file is read again on each call.
 */
public class PIM {

	public static final int CONTACT_LIST = 1;
	public static final int EVENT_LIST = 2;
	public static final int READ_ONLY = 1;

	private static PIM instance = null;

	public static PIM getInstance() {
		if (instance == null)
			instance = new PIM();
		return instance;
	}

	/** The list names used by the file's items of this type, in file order. */
	public String[] listPIMLists(int pimListType) {
		// An unknown list type gives an empty array here; JSR-75 throws instead.
		Vector names = new Vector();
		Vector lines = readLines();
		for (int i = 0; i < lines.size(); i++) {
			String[] f = (String[]) lines.elementAt(i);
			if (typeOf(f[0]) == pimListType && f.length > 1 && !names.contains(f[1]))
				names.addElement(f[1]);
		}
		String[] result = new String[names.size()];
		names.copyInto(result);
		return result;
	}

	/**
	 * The mode is ignored and an unknown list name gives an empty list, where JSR-75 checks both
	 * and throws.
	 */
	public PIMList openPIMList(int pimListType, int mode, String name) {
		Vector items = new Vector();
		Vector lines = readLines();
		for (int i = 0; i < lines.size(); i++) {
			String[] f = (String[]) lines.elementAt(i);
			if (typeOf(f[0]) == pimListType && f.length > 1 && f[1].equals(name))
				items.addElement(pimListType == CONTACT_LIST ? contact(f) : event(f));
		}
		return new PIMList(items);
	}

	private static PIMItem contact(String[] f) {
		PIMItem item = new PIMItem();
		String[] name = new String[5];
		name[Contact.NAME_FAMILY] = field(f, 2);
		name[Contact.NAME_GIVEN] = field(f, 3);
		name[Contact.NAME_OTHER] = field(f, 4);
		if (name[Contact.NAME_FAMILY] != null || name[Contact.NAME_GIVEN] != null || name[Contact.NAME_OTHER] != null)
			item.addValue(Contact.NAME, name, 0);
		for (int i = 5; i < f.length; i++) {
			int eq = f[i].indexOf('=');
			if (eq == -1)
				continue;
			String kind = f[i].substring(0, eq).trim().toLowerCase();
			int attrs = 0;
			if (kind.equals("main"))
				attrs = Contact.ATTR_PREFERRED;
			else if (kind.equals("mobile"))
				attrs = Contact.ATTR_MOBILE;
			else if (kind.equals("home"))
				attrs = Contact.ATTR_HOME;
			else if (kind.equals("work"))
				attrs = Contact.ATTR_WORK;
			item.addValue(Contact.TEL, f[i].substring(eq + 1).trim(), attrs);
		}
		return item;
	}

	private static PIMItem event(String[] f) {
		PIMItem item = new PIMItem();
		if (field(f, 2) != null)
			item.addValue(Event.START, new Long(Long.parseLong(field(f, 2))), 0);
		if (field(f, 3) != null)
			item.addValue(Event.SUMMARY, field(f, 3), 0);
		return item;
	}

	/** Field i trimmed, or null when it is missing or empty. */
	private static String field(String[] f, int i) {
		if (i >= f.length || f[i].trim().length() == 0)
			return null;
		return f[i].trim();
	}

	private static int typeOf(String word) {
		if (word.equals("contact"))
			return CONTACT_LIST;
		if (word.equals("event"))
			return EVENT_LIST;
		return 0;
	}

	/** The file's item lines, each split at '|'. */
	private static Vector readLines() {
		Vector lines = new Vector();
		String path = System.getProperty("pim.file");
		if (path == null)
			return lines;
		String text;
		try {
			InputStream in = new FileInputStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
			in.close();
			text = new String(out.toByteArray(), "UTF-8");
		} catch (Exception e) {
			return lines;
		}
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end == -1)
				end = text.length();
			String line = text.substring(start, end).trim();
			start = end + 1;
			if (line.length() == 0 || line.startsWith("#"))
				continue;
			Vector parts = new Vector();
			int p = 0;
			int bar;
			while ((bar = line.indexOf('|', p)) != -1) {
				parts.addElement(line.substring(p, bar));
				p = bar + 1;
			}
			parts.addElement(line.substring(p));
			String[] f = new String[parts.size()];
			parts.copyInto(f);
			lines.addElement(f);
		}
		return lines;
	}
}
