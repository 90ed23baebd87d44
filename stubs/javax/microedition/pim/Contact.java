package javax.microedition.pim;

/**
 * Stand-in for the JSR-75 PIM Contact interface: only the field and attribute ids PlatformBridge
 * reads, with the JSR-75 values.
 */
public interface Contact {

	int NAME = 106;
	int NAME_FAMILY = 0;
	int NAME_GIVEN = 1;
	int NAME_OTHER = 2;
	int TEL = 115;

	int ATTR_HOME = 8;
	int ATTR_MOBILE = 16;
	int ATTR_PREFERRED = 128;
	int ATTR_WORK = 512;
}
