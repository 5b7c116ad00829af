package fenlevex.io.compress;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the 12-bit codes written by CodeOutputPacker. It reads no byte beyond the code it returns,
 * so the stream stays positioned right after the compressed data once the end code is read.
 */
public class CodeInputUnpacker
{
	private InputStream in;
	private int nibble = -1;

	public CodeInputUnpacker(InputStream in)
	{
		this.in = in;
	}

	public int getN() throws IOException
	{
		if (nibble < 0)
		{
			int high = read();
			int low = read();
			nibble = low & 0x0f;
			return (high << 4) | (low >> 4);
		}
		int code = (nibble << 8) | read();
		nibble = -1;
		return code;
	}

	private int read() throws IOException
	{
		int b = in.read();
		if (b < 0)
		{
			throw new EOFException();
		}
		return b;
	}
}
