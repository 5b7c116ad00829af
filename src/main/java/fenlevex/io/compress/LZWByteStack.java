package fenlevex.io.compress;

/**
 * Byte stack that LZW expand uses to reverse the characters of a decoded string.
 */
class LZWByteStack
{
	// longest string is shorter than the 4096 codes the table can hold
	private byte[] stack = new byte[4096];
	private int top = 0;

	public void push(int b)
	{
		stack[top++] = (byte) b;
	}

	/**
	 * @return the byte on top, as 0..255
	 */
	public int pop()
	{
		return stack[--top] & 0xff;
	}
}
