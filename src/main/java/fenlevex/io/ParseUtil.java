package fenlevex.io;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Conversions between values and fixed-length byte fields. Numbers are big-endian; a string
 * shorter than its field is padded with the fill byte, a longer one is cut to the field size.
 */
public class ParseUtil
{
	public static final int ALIGN_LEFT = 0;
	public static final int ALIGN_RIGHT = 1;

	private ParseUtil()
	{
	}

	public static int transBytesToInt(byte[] b, int off, int len)
	{
		return (int) transBytesToLong(b, off, len);
	}

	public static long transBytesToLong(byte[] b, int off, int len)
	{
		long value = 0;
		for (int i = off; i < off + len; i++)
		{
			value = (value << 8) | (b[i] & 0xff);
		}
		return value;
	}

	public static double transBytesToDouble(byte[] b, int off, int len)
	{
		return Double.longBitsToDouble(transBytesToLong(b, off, len));
	}

	public static String transBytesToString(byte[] b, int off, int len)
	{
		return new String(b, off, len);
	}

	public static String transBytesToString(byte[] b, int off, int len, String enc) throws UnsupportedEncodingException
	{
		return new String(b, off, len, enc);
	}

	public static byte[] transIntToBytes(int value, int size)
	{
		return transLongToBytes(value, size);
	}

	public static byte[] transLongToBytes(long value, int size)
	{
		byte[] b = new byte[size];
		for (int i = size - 1; i >= 0; i--)
		{
			b[i] = (byte) value;
			value >>= 8;
		}
		return b;
	}

	public static byte[] transDoubleToBytes(double value, int size)
	{
		return transLongToBytes(Double.doubleToLongBits(value), size);
	}

	/**
	 * @param align ALIGN_LEFT puts the text at the start of the field, ALIGN_RIGHT at its end
	 * @param fill byte for the unused part of the field
	 */
	public static byte[] transStringToBytes(String s, int size, int align, byte fill)
	{
		return toField(s.getBytes(), size, align, fill);
	}

	public static byte[] transStringToBytes(String s, int size, int align, byte fill, String enc) throws UnsupportedEncodingException
	{
		return toField(s.getBytes(enc), size, align, fill);
	}

	private static byte[] toField(byte[] data, int size, int align, byte fill)
	{
		byte[] b = new byte[size];
		Arrays.fill(b, fill);
		int len = Math.min(data.length, size);
		int pos = (align == ALIGN_RIGHT) ? size - len : 0;
		System.arraycopy(data, 0, b, pos, len);
		return b;
	}
}
