/*
 * Streams framework log events to a terminal command pipeline, filtered by log-level letters and
 * by client IP. The first run in a session creates a LogCollector, registers it as an event
 * listener and stores it in the session under "cf.log", and prints nothing. Each later run drains
 * that collector's queue and writes the matching lines to nextCommand. While collectors exist,
 * System.out and System.err are wrapped by PrintWrapper, whose println calls re-raise console text
 * as "<$>" log events. A collector whose queue has not been drained for over three seconds tears
 * itself down and, if it was the last one, restores the original streams.
 */
package corelogic.servlet.command.cmd;

import fenlevex.CoreApplication;
import fenlevex.log.LoggerFactory;
import fenlevex.pool.Selector;
import fenlevex.service.event.EventObject;
import fenlevex.service.event.FrameworkEventListener;
import fenlevex.service.event.FrameworkEventManager;
import fenlevex.util.DateTime;
import fenlevex.util.StringUtil;

import corelogic.servlet.command.cmd.base.FrameworkCommand;
import corelogic.servlet.command.cmd.base.TerminalSession;

import java.io.PrintStream;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LogCmd extends FrameworkCommand {

	// [cmd] show log
	// [mode] LEVEL, ALL, ...
	// [filter-ip] 
	private String mode = null; // default, print all logs except console output ($)
	/**
	 * Set by "-printClass:true" and forced on by any "-mode" option; when on, each printed line is
	 * rebuilt to include the calling class and line number.
	 */
	private boolean printClassInfo = false;
	/**
	 * Prefix of the event "ip" to keep; null disables IP filtering, and "me" is resolved from the
	 * session on first use.
	 */
	private String clientIp = null;
	
	
	/**
	 * Each option is "name:value" split on ":", and items[1] is read directly, so each recognised
	 * option must carry a value after the colon; names are matched as prefixes through indexOf ==
	 * 0.
	 */
	@Override
	public void setOptions(String[] options) {
		super.setOptions(options);
		if ( options == null ) return;
		
		for ( String option : options ) {
			String[] items = StringUtil.split(option, ":");
			if ( items[0].indexOf("-mode") ==0 ) {
				mode = items[1];
				// "base" is shorthand for the five letters "S,I,D,W,E", so "-mode:base" behaves
				// like "-mode:S,I,D,W,E".
				if ( "base".equals(mode) ) {
					mode="S,I,D,W,E";
				}
				printClassInfo=true; // mode 가 있으면, 항상 class info 를...
			} else if ( items[0].indexOf("-ip") ==0 ) {
				clientIp = items[1];
			} else if ( items[0].indexOf("-printClass") ==0 ) {
				if ( "true".equals(items[1])) {
					printClassInfo = true;
				}
			}
		}
	}
	
	@Override
	public void println(String msg) {
		// In help mode only the usage text and an example are printed; no collector is created and
		// no queue is read.
		if ( isHelpMode ){ 
			nextCommand.println("사용법: log [-ip:{필터링하고자하는 IP}] [-mode:{필터링하고자 하는 로그모드}] -printClass:true");
			nextCommand.println("ex: log -ip:203.0.113.1 -mode:I,D,Q");
			return;
		};
		
		// The collector lives in the terminal session, so it outlasts a single command run; the
		// first run only starts collection and returns, and output appears from the next run
		// onward.
		LogCollector lc = (LogCollector) session.getAttribute("cf.log");
		if ( lc == null ) {
			lc = this.init();
			return;
		}
		
		// getLogQueue also refreshes lastCheckTime, so running this command at least every three
		// seconds keeps the collector alive.
		Queue<EventObject> logQue = lc.getLogQueue();
		EventObject event;
		
		while ( !logQue.isEmpty() ) {
			event = logQue.poll();
			// The queue is shared with logging threads and with other runs in the same session, so
			// poll can still return null after isEmpty was false.
			if ( event == null ) continue;
			
			boolean isProcess = true;
			String logId = (String)event.get("id");
			// Angle brackets are stripped so an id like "<W>" becomes "W" before it is matched
			// against the mode list.
			logId = StringUtil.replaceStr(logId, "<", "");
			logId = StringUtil.replaceStr(logId, ">", "");
			if ( mode != null ) {
				if ( "*".equals(mode) == false ) {
					// This is a substring test on the mode text: with mode "S,I,D,W,E", "W" is
					// found at 6 and kept, while "Q" gives -1 and is dropped; "*" skips the test
					// entirely.
					if ( mode.indexOf(logId) < 0 ) {
						isProcess = false;
					}
				}
			} else {
				// skip console output logs ($)
				if ( "$".indexOf(logId) ==0 ) {
					isProcess = false;
				}
			}
			
			if ( isProcess ) {
				if ( clientIp != null ) {
					// The field itself is overwritten with the session's "clientIp", so later runs
					// of the same command object filter on the resolved address.
					if ( "me".equals(clientIp)) {
						clientIp = (String) session.getAttribute("clientIp");
					}
					String accessIp = (String) event.get("ip");
					if ( StringUtil.hasLength(accessIp) == false 
							|| accessIp.indexOf(clientIp) != 0 ){
						isProcess = false;
					}
				}
			}
			
			
			String[] logs;
			if ( isProcess ) {
				String logText = (String)event.get("cf.df");
				
				if ( printClassInfo ) {
					// If the text cannot be split, getSimpleLog returns null and the event is
					// silently skipped, but only when printClassInfo is on.
					logs = getSimpleLog(logText);
					if ( logs != null ) {
						String clsInfo[] = getClassInfo(event);
						// The leading four header tokens are kept, the calling class and line are
						// inserted after them, and the message body goes last.
						logText = logs[0] + COL_DELIMITER 
							+ logs[1] + COL_DELIMITER
							+ logs[2] + COL_DELIMITER
							+ logs[3] + COL_DELIMITER 
							+ clsInfo[0] + COL_DELIMITER + clsInfo[1] + COL_DELIMITER
							+ logs[4]; 
						nextCommand.println(logText);
					}
				} else {
					nextCommand.println(logText);
				}
			}
		}
	}
	
	/**
	 * The text up to the first ">" is the header, and its first space-separated token is dropped.
	 * For "A B C D <I> text" the header becomes "B C D <I>", giving B, C, D and <I>, with body
	 * "text". A second tag at the start of the body is also removed. If there is no ">" or fewer
	 * than four tokens, an index exception occurs and null is returned.
	 */
	static private String[] getSimpleLog(String logText){
		int  index;
		int  gt_i = logText.indexOf(">");
		
		try {
			String pre = logText.substring(0, gt_i+1);
			String body = logText.substring(gt_i+1).trim();
			
			index = pre.indexOf(" ");
			pre = pre.substring(index).trim();
			String[] pres = StringUtil.split(pre, " ");
			
			if ( body.indexOf("<") == 0 ) {
				index = body.indexOf(">");
				if ( index > 0) {
					body = body.substring(index+1).trim();
				}
			}
			
			return new String[]{pres[0], pres[1], pres[2], pres[3], body}; 
		} catch ( IndexOutOfBoundsException ioe ) {
			return null;
		}
	}
	
	/**
	 * Frame 2 of the event's "throwable" stack trace is taken as the caller, so the event must
	 * carry a throwable whose trace has at least three frames.
	 */
	static private  String[] getClassInfo(EventObject event){
		Throwable throwable = (Throwable)event.get("throwable");
        StackTraceElement[] stackTrace = throwable.getStackTrace();
        String callingClassName = stackTrace[2].getClassName();
        return new String[]{callingClassName, String.valueOf(stackTrace[2].getLineNumber())};
        
	}
	
	/**
	 * The constructor runs before registration, so its existEventListener check sees only earlier
	 * collectors; the collector is then stored under the same "cf.log" key that println reads.
	 */
	private LogCollector init(){
		LogCollector lc = new LogCollector(session);
		
		CoreApplication.getInstance().getFrameworkEventManager()
		.registFrameworkEventListener(lc);
		
		session.setAttribute("cf.log", lc);
		return lc;
	}
	
	
	/**
	 * Serves as both the event listener that queues log events and the selector job that watches
	 * how long ago the queue was last drained.
	 */
	private static class LogCollector implements FrameworkEventListener, Selector {
		private static final String ID = "cf.log";
		/**
		 * Logging threads add to this queue through raiseEvent while the command thread drains it,
		 * so a concurrent queue is used; it has no bound until drained or torn down.
		 */
		private Queue<EventObject> logQue = new ConcurrentLinkedQueue<EventObject>();
		private long lastCheckTime = System.currentTimeMillis();
		
		private String id = "LogCollector";
		/**
		 * Each collector takes the next value of the static count, so equals and hashCode tell
		 * collectors apart and unregistering removes only this one.
		 */
		private int seq = 0;
		private static int count = 0;
		private TerminalSession session;
		/**
		 * Captured only while still null, so they keep the original console streams rather than an
		 * earlier wrapper, and runSelectJob restores exactly these.
		 */
		private static PrintStream sysOut, sysErr;
		
		private LogCollector(TerminalSession session){
			 this.session = session;
			 count ++;
			 seq = count;
			 
			 if ( CoreApplication.getInstance().getFrameworkEventManager()
					 .existEventListener(ID) == false ) {
				// need convert out and print to special stream
				if ( sysOut == null ) {
					sysOut = System.out;
					sysErr = System.err;
				}
				// Streams are swapped only when no "cf.log" listener exists yet, so several
				// collectors never stack wrappers on each other.
				System.setOut(new PrintWrapper(sysOut));
				System.setErr(new PrintWrapper(sysErr));
			}
			
			// The collector is added to the selector pool with 1000 ms; runSelectJob decides when
			// it stops.
			CoreApplication.getInstance().getSelectorPool()
			.addSelector(this, 1000L); // 1초마다.
		}
		
		
		public Queue<EventObject> getLogQueue(){
			this.lastCheckTime = System.currentTimeMillis();
			return logQue;
		}
		
		
		///////////////////////////
		// 이하는 EventListener 임 //
		///////////////////////////
		@Override
		public String getEventScopes() {
			// Returns the same ID that the constructor and runSelectJob pass to
			// existEventListener.
			return ID;
		}

		@Override
		public void setEventScopes(String eventScopes) {
			// do not override
		}

		@Override
		public void setFrameworkEventManager(FrameworkEventManager manager) {
			// do not override
		}

		@Override
		public void raiseEvent(String eventName, EventObject eventSource) {
			// Every event is queued without filtering; level and IP filters are applied only when
			// println drains the queue.
			logQue.add(eventSource);
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {
			// id is the same constant for all collectors, so seq is what separates them.
			final int prime = 31;
			int result = 1;
			result = prime * result + ((id == null) ? 0 : id.hashCode());
			result = prime * result + seq;
			return result;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			LogCollector other = (LogCollector) obj;
			if (id == null) {
				if (other.id != null)
					return false;
			} else if (!id.equals(other.id))
				return false;
			if (seq != other.seq)
				return false;
			return true;
		}


		/**
		 * If the last drain was at time t and the check runs at t+3500, the gap of 3500 exceeds
		 * 3000 and the collector tears down and returns -1; otherwise it returns 2000.
		 */
		@Override
		public long runSelectJob() throws InterruptedException {
			// 마지막 체크타임이 3초 이상이면, 종료. 파이프가 끝긴것으로 간주
			
			long timeGap = System.currentTimeMillis() - lastCheckTime;
			if ( timeGap > 3000L ) { // 연결된지 3초 경과... 사용안하는 것으로 보임
				// stop select
				try {
					// The session may already be invalidated, so IllegalStateException is
					// swallowed and teardown carries on to unregistering.
					session.removeAttribute(ID);
				} catch (IllegalStateException ise ) {
					// session is gone...
				}
				CoreApplication.getInstance().getFrameworkEventManager()
					.unregistFrameworkEventListener(this);
				
				// The original streams come back only when no other collector remains registered.
				if ( CoreApplication.getInstance().getFrameworkEventManager()
						 .existEventListener(ID) == false ) {
					System.setOut(sysOut);
					System.setErr(sysErr);
				}
				return -1L;
			}
			return 2000L;
				
		}
		
	}
	
	
	/**
	 * Forwards every print, println and write to the wrapped stream unless TUNING is set;
	 * println(Object) and println(String) also raise a "<$>" log event.
	 */
	public static class PrintWrapper extends PrintStream {
		PrintStream wrappedOut;
		/**
		 * A static flag shared by all wrappers; it stops console printing but not the events
		 * raised by the println overrides.
		 */
		public static boolean TUNING = false; // true 이면, 출력않함.
		
		public PrintWrapper(PrintStream out) {
			super(out);
			wrappedOut = out;
		}
		@Override
		public boolean checkError() {
			return wrappedOut.checkError();
		}
		@Override
		public void close() {
			wrappedOut.close();
		}
		@Override
		public void flush() {
			wrappedOut.flush();
		}
		@Override
		public void print(boolean x) {
			if ( TUNING == false ) wrappedOut.print(x);
		}
		@Override
		public void print(char x) {
			if ( TUNING == false ) wrappedOut.print(x);
		}
		@Override
		public void print(char[] x) {
			if ( TUNING == false ) wrappedOut.print(x);
		}
		@Override
		public void print(double x) {
			if ( TUNING == false ) wrappedOut.print(x);
		}
		@Override
		public void print(float x) {
			if ( TUNING == false ) wrappedOut.print(x);
		}
		@Override
		public void print(int x) {
			if ( TUNING == false ) wrappedOut.print(x);
		}
		@Override
		public void print(long x) {
			if ( TUNING == false ) wrappedOut.print(x);
		}
		@Override
		public void print(Object x) {
			if ( TUNING == false ) wrappedOut.print(x);
		}
		@Override
		public void print(String x) {
			if ( TUNING == false ) wrappedOut.print(x);
		}
		@Override
		public void println() {
			if ( TUNING == false ) wrappedOut.println();
		}
		@Override
		public void println(boolean x) {
			if ( TUNING == false ) wrappedOut.println(x);
		}
		@Override
		public void println(char x) {
			if ( TUNING == false ) wrappedOut.println(x);
		}
		@Override
		public void println(char[] x) {
			if ( TUNING == false ) wrappedOut.println(x);
		}
		@Override
		public void println(double x) {
			if ( TUNING == false ) wrappedOut.println(x);
		}
		@Override
		public void println(float x) {
			if ( TUNING == false ) wrappedOut.println(x);
		}
		@Override
		public void println(int x) {
			if ( TUNING == false ) wrappedOut.println(x);
		}
		@Override
		public void println(long x) {
			if ( TUNING == false ) wrappedOut.println(x);
		}

		/**
		 * The event text is timestamp, thread id, server id, "<$>" and the value, and it is raised
		 * whatever TUNING is. Its id strips to "$", so LogCmd shows it only when mode contains "$"
		 * or is "*".
		 */
		@Override
		public void println(Object x) {
			// forward console output to the log event stream as "<$>"
			FrameworkEventManager eventMgr = LoggerFactory.getFrameworkEventManagerForLogging();
			// With no logging event manager available, nothing is raised and the text is only
			// printed.
			if (eventMgr != null){
				LoggerFactory.raiseEventLog(eventMgr, "<$>", DateTime.getFormatString("yy/MM/dd HH:mm:ss.SSS") 
						+ " " 
						+ LoggerFactory.getThreadId() + " "
						+ LoggerFactory.getServerId() +  " <$> " 
						+ x);
			}
			
			if ( TUNING == false ) wrappedOut.println(x);
		}
		@Override
		public void println(String x) {
			// forward console output to the log event stream as "<$>"
			FrameworkEventManager eventMgr = LoggerFactory.getFrameworkEventManagerForLogging();
			if (eventMgr != null){
				LoggerFactory.raiseEventLog(eventMgr, "<$>", DateTime.getFormatString("yy/MM/dd HH:mm:ss.SSS") 
						+ " " 
						+ LoggerFactory.getThreadId() + " "
						+ LoggerFactory.getServerId() +  " <$> " 
						+ x);
			}
			
			if ( TUNING == false ) wrappedOut.println(x);
		}
		/**
		 * Raw byte writes are passed through without raising any log event.
		 */
		@Override
		public void write(byte[] x, int y, int z) {
			if ( TUNING == false ) wrappedOut.write(x, y, z);
		}
		@Override
		public void write(int x) {
			if ( TUNING == false ) wrappedOut.write(x);
		}
	    
	}
	
	

}
