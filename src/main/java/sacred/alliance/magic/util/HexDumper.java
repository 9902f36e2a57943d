/*
 * Writes each byte as two uppercase hex digits taken from DIGITS; both methods return the text
 * "null" for a null array.
 */
package sacred.alliance.magic.util;

/**
 * Hex text of byte arrays, for logs.
 */
public class HexDumper {

	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	public static String toHexString(byte[] data) {
		if (null == data) {
			return "null";
		}
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			// The mask drops the sign bits that >> copies in, so byte -1 gives "FF".
			sb.append(DIGITS[(b >> 4) & 0xf]).append(DIGITS[b & 0xf]);
		}
		return sb.toString();
	}

	/**
	 * 16 bytes a line, each byte as two hex digits followed by a space.
	 */
	public static String format(byte[] data) {
		if (null == data) {
			return "null";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			// A line break goes before bytes 16, 32 and so on, so 17 bytes make two lines, and
			// every byte, the last included, is followed by a space.
			if (i > 0 && i % 16 == 0) {
				sb.append('\n');
			}
			sb.append(DIGITS[(data[i] >> 4) & 0xf]).append(DIGITS[data[i] & 0xf]).append(' ');
		}
		return sb.toString();
	}
}
