/*
 * Declares one log channel: extra output streams to add and remove, printing with or without a
 * timestamp, flush, close, and its log directory. LoggerFactory creates one per log id, sets its
 * directory, and later flushes and closes each.
 */
package fenlevex.log;

import java.io.OutputStream;

/**
 * A log channel (Logger.sys, Logger.err, ...).
 */
public interface LoggerWriter
{
	public void addOutputStream(OutputStream out) throws Exception;

	public OutputStream getMultiOutputStream();

	public void removeOutputStream(OutputStream out) throws Exception;

	public void print(Object x);

	public void print(String x);

	public void print(String x, boolean printTime);

	public void println();

	public void println(Object x);

	public void println(String p, String x);

	public void println(String desc, Throwable err);

	public void println(Object p, Object x);

	public void println(String x, boolean printTime);

	public void println(String x);

	public void flush();

	public void close();

	public boolean isPrintMode();

	public String getDirectoryName();

	public void setDirectoryName(String dir);
}
