/*
 * Returns copies of String and int arrays, passing null through as null.
 */
package fenlevex.util;

/**
 * Array copies.
 */
public class ArrayUtil
{
	public static String[] clone(String[] array)
	{
		return array == null ? null : array.clone();
	}

	public static int[] clone(int[] array)
	{
		return array == null ? null : array.clone();
	}
}
