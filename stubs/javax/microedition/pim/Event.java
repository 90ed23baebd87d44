package javax.microedition.pim;

/**
 * Stand-in for the JSR-75 PIM Event interface: only the field ids PlatformBridge reads, with the
 * JSR-75 values.
 */
public interface Event {

	int START = 106;
	int SUMMARY = 107;
}
