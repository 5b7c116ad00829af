package fenlevex.util;

/**
 * Base64 with the standard alphabet and padding, on char arrays.
 */
public class Base64
{
	public static char[] encode(byte[] data)
	{
		return java.util.Base64.getEncoder().encodeToString(data).toCharArray();
	}

	public static byte[] decode(char[] data)
	{
		return java.util.Base64.getDecoder().decode(new String(data));
	}
}
