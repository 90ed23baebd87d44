package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Stand-in for the JSR-75 PIMList interface: the items of one named list, as PIM read them.
 */
public class PIMList {

	private Vector items;

	PIMList(Vector items) {
		this.items = items;
	}

	public Enumeration items() {
		return this.items.elements();
	}

	/**
	 * Later items() calls return nothing; JSR-75 throws.
	 */
	public void close() {
		this.items = new Vector();
	}
}
