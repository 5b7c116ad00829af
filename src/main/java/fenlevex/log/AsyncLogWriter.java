/*
 * Queues log entries from any thread and prints them on a selector-pool thread. Each write wraps
 * its data in a LogInfo and offers it to a bounded queue. The pool calls runSelectJob, which
 * prints one entry per call and asks to run again at once, or after 100 ms when the queue is
 * empty. After close, an empty queue makes it return END_JOB.
 */
package fenlevex.log;

import fenlevex.CoreApplication;
import fenlevex.pool.Selector;
import fenlevex.pool.SelectorPool;

import java.io.IOException;
import java.io.PrintStream;
import java.io.Writer;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * AsyncLogWriter 
 * PrintStream를 사용하여 텍스트를 출력하는 클래스
 * 
 */
public final class AsyncLogWriter extends Writer implements Selector {
	private PrintStream out;

	/**
	 * 출력 포멧
	 */
	private LogFormat format;

	/**
	 * ThreadSafe Queue
	 */
	private Queue<LogInfo> que;

	private SelectorPool selectorPool;

	private boolean isWork = false;

	/*
	 * 기본 생성자 사용 불가
	 */
	@SuppressWarnings("unused")
	private AsyncLogWriter() {
		// do nothing
	}

	/**
	 * @param out
	 */
	public AsyncLogWriter(PrintStream out) {
		this(out, new NormalLogFormat());
	}

	/**
	 * @param out
	 * @param format
	 */
	public AsyncLogWriter(PrintStream out, LogFormat format) {
		this.out = out;
		this.format = format;

		this.isWork = true;
		// Capacity is 429496 entries; when full, offer fails and push reports it instead of
		// blocking the caller.
		que = new LinkedBlockingQueue<LogInfo>(429496);

		// Registering here requires CoreApplication to already hold its selector pool.
		selectorPool = CoreApplication.getInstance().getSelectorPool();
		selectorPool.addSelector(this);
	}

	/**
	 * 자원 해제
	 */
	public void close() {
		reset();
		
		// The standard streams are left open for other users.
		if (out != System.out && out != System.err)
			out.close();
		
		isWork = false;
	}

	public void flush() {
		this.out.flush();
	}

	public void write(char[] cbuf, int off, int len) throws IOException {
		// Copies the given range into a String entry with no description.
		LogInfo info = new LogInfo(null, new String(cbuf, off, len));
		push(info);
	}

	/**
	 * Queue의 데이터를 꺼내고 출력한다.
	 * Queue가 빈 경우 100ms 대기 하라는 예약을 걸고 읽어내지 않는다. 
	 */
	public long runSelectJob() throws InterruptedException {
		try {

			// poll returns null when empty rather than throwing; the catch below answers as in the
			// empty case.
			LogInfo info = que.poll();
			if (info == null) {
				if (isWork) {
					return 100L;
				} else
					return END_JOB;
			} else {
				// The one-argument constructor sets NormalLogFormat, so raw printing happens only
				// when null is passed as format.
				if(format == null)
					print(info);
				else
					printWithFormat(info);
			}

			return RUN_INSTANTLY;
		} catch (NoSuchElementException nse) {
			if (isWork) {
				return 100L;
			} else
				return END_JOB;
		}
	}

	/**
	 * 출력시키기 위해서 Queue에 출력할 데이터를 넣어준다.
	 * @param info
	 */
	private void push(LogInfo info) {
		if (!this.que.offer(info)) {
			Logger.warn.println("push fail");
		}
	}
	
	/**
	 * 출력 스트림을 flush 한다.
	 */
	private void reset() {
		this.out.flush();
	}
	
	public void write(String data) {
		LogInfo info = new LogInfo(null, data);
		push(info);
	}
	
	public void write(byte[] data) {
		LogInfo info = new LogInfo(null, data);
		push(info);
	}

	public LogInfo write (String desc, String data) {
		LogInfo info = new LogInfo(desc, data);
		push(info);
		return info;
	}

	public void write(String desc, byte[] data) {
		LogInfo info = new LogInfo(desc, data);
		push(info);
	}

	public void write(String desc, Throwable err) {
		LogInfo info = new LogInfo(desc, err);
		push(info);
	}
	
	private void printWithFormat(LogInfo log) {
		out.println(format.formating(log));
		
		out.flush();
	}
	
	private void print(LogInfo log) {
		out.println(log.getStrData());
		
		out.flush();
	}
}
