final public class CharByteUtil {
	public static byte getDirectionality(char c) {
		// The Unicode bidirectional class, numbered as BidiAlgorithm tests it.
		return Character.getDirectionality(c);
	}
}
