final public class CharByteUtil {
	public static byte charToByte(char c) {
		// The Unicode bidirectional class, numbered as BidiAlgorithm tests it.
		return Character.getDirectionality(c);
	}
}
