/*
 * Writes log lines straight to a PrintStream, each prefixed with a timestamp and the writer's id.
 * The stream, flush, close and directory methods required by LoggerWriter do nothing here, and
 * getMultiOutputStream and getDirectoryName return null.
 */
package fenlevex.log;

import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ConsoleLoggerWriter implements LoggerWriter {

	private String 	id;
	private PrintStream	ps;
	
	public ConsoleLoggerWriter(PrintStream ps, String id) {
		this.ps = ps;
		this.id = id; 
	}
	
	public void addOutputStream(OutputStream out) throws Exception {
		// ignore
	}

	public OutputStream getMultiOutputStream() {
		// ignore
		return null;
	}

	public void removeOutputStream(OutputStream out) throws Exception {
		// ignore
	}

	public void print(Object x) {
		ps.print(getPrefixText() + x);
	}

	public void print(String x) {
		ps.print(getPrefixText() + x);
	}

	/**
	 * Prints a bare line break with no prefix.
	 */
	public void println() {
		ps.println();
	}
	
	/**
	 * A new SimpleDateFormat is built per call, so concurrent callers never share one. The prefix
	 * is the two-digit year, month, day and time with milliseconds, then the id and a space.
	 */
	private String getPrefixText() {
		SimpleDateFormat form = new SimpleDateFormat("yy/MM/dd HH:mm:ss.SSS");
		return form.format(new Date()) + " " + id + " ";
	}
	
	public void println(Object x) {
		ps.println(getPrefixText() + x);
	}

	/**
	 * Joined strings go through println(String), so each line gets exactly one prefix.
	 */
	public void println(String p, String x) {
		println(p + " " + x);
	}

	public void println(String desc, Throwable err) {
		println(desc + " " + err.toString());
	}

	/**
	 * With printTime false, the text is printed without timestamp or id.
	 */
	public void print(String x, boolean printTime) {
		if(printTime)
			ps.print(getPrefixText() + x);
		else
			ps.print(x);
	}

	public void println(Object p, Object x) {
		println(p + " " + x);
	}

	public void println(String x, boolean printTime) {
		if(printTime)
			ps.println(getPrefixText() + x);
		else
			ps.println(x);
	}

	public void println(String x) {
		ps.println(getPrefixText() + x);
	}

	public void flush() {
		// ignore
	}

	public void close() {
		// ignore
	}

	public boolean isPrintMode() {
		return true;
	}

	public String getDirectoryName() {
		return null;
	}

	public void setDirectoryName(String dir) {
		// ignore
	}

}
