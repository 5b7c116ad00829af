package fenlevex.io.compress;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes 12-bit codes to a byte stream, two codes in three bytes, high bits first. flush writes a
 * pending single code as two bytes, the last four bits zero.
 */
public class CodeOutputPacker
{
	private OutputStream out;
	private int pending = -1;

	public CodeOutputPacker(OutputStream out)
	{
		this.out = out;
	}

	public void putN(int code) throws IOException
	{
		code &= 0xfff;
		if (pending < 0)
		{
			pending = code;
			return;
		}
		out.write(pending >> 4);
		out.write(((pending & 0x0f) << 4) | (code >> 8));
		out.write(code & 0xff);
		pending = -1;
	}

	public void flush() throws IOException
	{
		if (pending >= 0)
		{
			out.write(pending >> 4);
			out.write((pending & 0x0f) << 4);
			pending = -1;
		}
		out.flush();
	}
}
