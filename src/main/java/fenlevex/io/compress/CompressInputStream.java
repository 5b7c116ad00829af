/*
 * Reads LZW-coded data from the wrapped stream through CodeInputUnpacker and returns it expanded
 * as one byte array, reusing an internal buffer between calls.
 */
package fenlevex.io.compress;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CompressInputStream extends FilterInputStream
{
	private ByteArrayOutputStream byteArrayOut=new ByteArrayOutputStream();
	//--------------------------------------------------------------------------
	public CompressInputStream(InputStream in)
	{
		super(in);
	}
	//--------------------------------------------------------------------------
	public byte[] unCompress() throws IOException
	{
		//解开
		CodeInputUnpacker unpacker=new CodeInputUnpacker(in);
		LZW.expand(unpacker,byteArrayOut);
		byte [] result=byteArrayOut.toByteArray();
		// Clearing the buffer after copying keeps bytes from this call out of the next call's
		// result.
		byteArrayOut.reset();
		return result;
	}
	//--------------------------------------------------------------------------
}
