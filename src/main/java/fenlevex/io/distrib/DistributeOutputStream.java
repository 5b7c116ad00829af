package fenlevex.io.distrib;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the local file and sends the same bytes through the DistributeFileWriteService to the
 * other servers, one datagram per chunk. close() sends the end mark.
 */
public class DistributeOutputStream extends OutputStream
{
	/**
	 * fits one UDP datagram and the receiver's packet buffer
	 */
	private static final int CHUNK_SIZE = 8192;

	private DistributeFileWriteService service;
	private OutputStream out;
	private byte[] buf = new byte[CHUNK_SIZE];
	private int count = 0;

	public DistributeOutputStream(String filepath, DistributeFileWriteService service) throws IOException
	{
		this.service = service;
		out = new FileOutputStream(filepath);
		service.setFilepath(filepath);
	}

	public void write(int b) throws IOException
	{
		if (count == buf.length)
		{
			sendChunk();
		}
		buf[count++] = (byte) b;
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		while (len > 0)
		{
			if (count == buf.length)
			{
				sendChunk();
			}
			int n = Math.min(len, buf.length - count);
			System.arraycopy(b, off, buf, count, n);
			count += n;
			off += n;
			len -= n;
		}
	}

	public void flush() throws IOException
	{
		sendChunk();
		out.flush();
	}

	public void close() throws IOException
	{
		try
		{
			sendChunk();
			out.close();
		}
		finally
		{
			service.release();
		}
	}

	private void sendChunk() throws IOException
	{
		if (count > 0)
		{
			out.write(buf, 0, count);
			service.sendData(buf, 0, count);
			count = 0;
		}
	}
}
