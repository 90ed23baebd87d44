final public class CharByteUtil {
	public static byte charToByte(char c) {
		// Character conversion is left entirely to ByteCodec.encode.
		return ByteCodec.encode(c);
	}
}
