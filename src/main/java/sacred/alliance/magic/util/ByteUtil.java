/*
 * Reads and writes shorts and ints high byte first. The push methods write into a caller's array
 * at an offset, and the to-bytes methods wrap them with a new array.
 */
package sacred.alliance.magic.util;

/**
 * Big-endian conversions between numbers and bytes, the order IoBuffer writes them in.
 */
public class ByteUtil {

	public static short bytesToShort(byte[] b) {
		return bytesToShort(b, 0);
	}

	public static short bytesToShort(byte[] b, int offset) {
		// & 0xff stops sign extension, so {0x12, 0x34} gives 0x1234, and {0xFF, 0xFE} gives -2
		// after the cast to short.
		return (short) (((b[offset] & 0xff) << 8) | (b[offset + 1] & 0xff));
	}

	public static int bytesToInt(byte[] b) {
		// Reads only b[0] to b[3]; a shorter array throws ArrayIndexOutOfBoundsException.
		return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
	}

	public static byte[] shortToBytes(short value) {
		byte[] b = new byte[2];
		shortPushBytes(b, 0, value);
		return b;
	}

	public static byte[] intToBytes(int value) {
		byte[] b = new byte[4];
		intPushBytes(b, 0, value);
		return b;
	}

	public static void shortPushBytes(byte[] b, int offset, short value) {
		// For 0x1234 this writes 0x12 and then 0x34.
		b[offset] = (byte) (value >> 8);
		b[offset + 1] = (byte) value;
	}

	public static void intPushBytes(byte[] b, int offset, int value) {
		b[offset] = (byte) (value >> 24);
		b[offset + 1] = (byte) (value >> 16);
		b[offset + 2] = (byte) (value >> 8);
		b[offset + 3] = (byte) value;
	}

	public static byte[] copyOfRange(byte[] original, int from, int to) {
		return java.util.Arrays.copyOfRange(original, from, to);
	}
}
