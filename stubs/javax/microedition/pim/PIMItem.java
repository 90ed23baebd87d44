package javax.microedition.pim;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Stand-in for the JSR-75 PIMItem interface: one contact or event read by PIM from its file.
 * Each field holds a list of values (String, String[] or Long) with an attribute mask each.
 */
public class PIMItem {

	private Hashtable values = new Hashtable();
	private Hashtable attributes = new Hashtable();

	final void addValue(int field, Object value, int attrs) {
		Integer key = new Integer(field);
		if (this.values.get(key) == null) {
			this.values.put(key, new Vector());
			this.attributes.put(key, new Vector());
		}
		((Vector) this.values.get(key)).addElement(value);
		((Vector) this.attributes.get(key)).addElement(new Integer(attrs));
	}

	private Object value(int field, int index) {
		Vector v = (Vector) this.values.get(new Integer(field));
		if (v == null)
			throw new IndexOutOfBoundsException("no value " + index + " in field " + field);
		return v.elementAt(index);
	}

	public int countValues(int field) {
		Vector v = (Vector) this.values.get(new Integer(field));
		return v == null ? 0 : v.size();
	}

	public String getString(int field, int index) {
		return (String) value(field, index);
	}

	public String[] getStringArray(int field, int index) {
		return (String[]) value(field, index);
	}

	public long getDate(int field, int index) {
		return ((Long) value(field, index)).longValue();
	}

	/**
	 * A field with no values throws NullPointerException here, where JSR-75 throws
	 * IndexOutOfBoundsException.
	 */
	public int getAttributes(int field, int index) {
		return ((Integer) ((Vector) this.attributes.get(new Integer(field))).elementAt(index)).intValue();
	}
}
