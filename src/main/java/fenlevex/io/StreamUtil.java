package fenlevex.io;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers: quiet close and copying.
 */
public class StreamUtil
{
	private StreamUtil()
	{
	}

	/**
	 * Closes the stream, ignoring null and any IOException.
	 */
	public static void closeStream(Closeable c)
	{
		if (c == null)
		{
			return;
		}
		try
		{
			c.close();
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * Copies everything from in to out; neither stream is closed.
	 * @return the number of bytes copied
	 */
	public static long copy(InputStream in, OutputStream out) throws IOException
	{
		byte[] buf = new byte[8192];
		long count = 0;
		int n;
		while ((n = in.read(buf)) != -1)
		{
			out.write(buf, 0, n);
			count += n;
		}
		return count;
	}

	/**
	 * Writes the stream to the file and closes both.
	 */
	public static void copyInputStreamToFile(InputStream in, File file) throws IOException
	{
		OutputStream out = null;
		try
		{
			out = new FileOutputStream(file);
			copy(in, out);
		}
		finally
		{
			closeStream(out);
			closeStream(in);
		}
	}
}
