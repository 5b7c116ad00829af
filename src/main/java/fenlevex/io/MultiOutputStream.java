/*
 * Copies every write, flush and close to each registered stream in the order they were added. If
 * one stream throws, the loop stops there and the streams after it miss that call.
 */
package fenlevex.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Writes everything to each of its registered output streams.
 */
public class MultiOutputStream extends OutputStream
{
	/**
	 * A copy-on-write list lets streams be added or removed while another thread writes, because
	 * each loop walks a snapshot taken when it starts.
	 */
	private List<OutputStream> outList = new CopyOnWriteArrayList<OutputStream>();

	public void addOutputStream(OutputStream out)
	{
		outList.add(out);
	}

	public void removeOutputStream(OutputStream out)
	{
		outList.remove(out);
	}

	@Override
	public void write(int b) throws IOException
	{
		for (OutputStream out : outList)
		{
			out.write(b);
		}
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		for (OutputStream out : outList)
		{
			out.write(b, off, len);
		}
	}

	@Override
	public void flush() throws IOException
	{
		for (OutputStream out : outList)
		{
			out.flush();
		}
	}

	@Override
	public void close() throws IOException
	{
		for (OutputStream out : outList)
		{
			out.close();
		}
	}
}
