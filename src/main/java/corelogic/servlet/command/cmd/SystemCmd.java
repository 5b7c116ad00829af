/*
 * Runs one JVM diagnostic action, chosen by the first option, and writes its rows to nextCommand,
 * mostly as a label, COL_DELIMITER, then a value. setOptions must run before println so the mode
 * is set. Each later println call repeats the action and ignores its argument. Two modes swap the
 * process-wide System.out and System.err for PrintWrapper and back again. PrintWrapper forwards
 * every call to the stream it wraps, can silence output through the static TUNING flag, and also
 * raises an event log for println of a String or Object.
 */
package corelogic.servlet.command.cmd;

import fenlevex.CoreApplication;
import fenlevex.log.LoggerFactory;
import fenlevex.service.event.FrameworkEventManager;
import fenlevex.util.DateTime;
import fenlevex.util.StringUtil;

import corelogic.servlet.command.cmd.base.FrameworkCommand;

import java.io.File;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.List;

public class SystemCmd extends FrameworkCommand {
	/**
	 * Null until setOptions sees at least one option; with a null or unrecognised mode println
	 * writes nothing, and matching is case-sensitive.
	 */
	private String mode = null;
	
	@Override
	public void setOptions(String[] options) {
		super.setOptions(options);
		// An empty options array leaves mode as it was, which is null on a fresh instance.
		if (options.length > 0) {
			mode = options[0];
		}
	}
	
	@Override
	public void println(String msg) {
		if ("replaceSysout".equals(mode)) {
			replaceSysout();
		} else if ("restoreSysout".equals(mode)) {
			restoreSysout();
		} else if ("properties".equals(mode)) { 
			printProperties();
		} else if ("startlog".equals(mode)) {
			printStartupLog();
		} else if ("info".equals(mode)) {
			printBasicInfo();
		}
	}
	
	private void printBasicInfo() {
		nextCommand.println("Available processors (cores)"+COL_DELIMITER+Runtime.getRuntime().availableProcessors());
		nextCommand.println("Free memory (bytes)"+COL_DELIMITER+Runtime.getRuntime().freeMemory());
		long maxMemory = Runtime.getRuntime().maxMemory();
		// Runtime reports Long.MAX_VALUE when the heap has no inherent limit, so that value is
		// shown as text instead of a byte count.
		nextCommand.println("Maximum memory (bytes)"+COL_DELIMITER+(maxMemory == Long.MAX_VALUE ? "no limit" : maxMemory));
		nextCommand.println("Total memory (bytes)"+COL_DELIMITER+Runtime.getRuntime().totalMemory());
		
		// One row per file system root, for example a single "/" on Unix-like systems or one per
		// drive on Windows.
		File[] roots = File.listRoots();
		for (File root : roots) {
			nextCommand.println("File system root"+COL_DELIMITER+root.getAbsolutePath());
		}
	}
	
	private void printStartupLog() {
		List<String> logArray = CoreApplication.getInstance().getStartLogStringArray();
		for (String log : logArray) {
			// One stored entry may hold several lines; it is split on the platform separator and
			// blank pieces are dropped, so each real line becomes its own row.
			String[] items = StringUtil.split(log, System.getProperty("line.separator"));
			for (String logItem : items) {
				if (StringUtil.hasLength(logItem)) {
					nextCommand.println(logItem);
				}
			}
		}
	}
	
	private void printProperties() {
		Enumeration<Object> keys = System.getProperties().keys();
		while (keys.hasMoreElements()) {
			// Rows follow the iteration order of the underlying Properties table, so they are not
			// sorted.
			String key = (String)keys.nextElement();
			nextCommand.println(key+COL_DELIMITER+System.getProperty(key));
		}
	}
	
	private void replaceSysout() {
		// Wraps whatever streams are current, so calling this twice nests two wrappers; each
		// restoreSysout call removes only one layer.
		System.setOut(new PrintWrapper(System.out));
		System.setErr(new PrintWrapper(System.err));
		nextCommand.println("replace sysout OK");
	}
	
	private void restoreSysout() {
		// unwrap the streams installed by replaceSysout
		if (System.out instanceof PrintWrapper) {
			System.setOut(((PrintWrapper)System.out).wrappedOut);
		}
		// Each stream is checked on its own, so a stream that is not a PrintWrapper is left in
		// place.
		if (System.err instanceof PrintWrapper) {
			System.setErr(((PrintWrapper)System.err).wrappedOut);
		}
		nextCommand.println("restore sysout OK");
	}
	
	public static class PrintWrapper extends PrintStream
	{
	    /**
	     * The stream that every overridden method delegates to; restoreSysout reinstalls it.
	     */
	    PrintStream wrappedOut;
	    /**
	     * Global switch shared by all wrappers: when true, print, println and write calls are
	     * dropped. flush, close and checkError still reach the wrapped stream, and println of a
	     * String or Object still raises its event log.
	     */
	    public static boolean TUNING = false;
	    
	    public PrintWrapper (PrintStream out)
	    {
	        super(out);
	        wrappedOut = out;
	    }
	    
	    public boolean checkError ()
	    {
	        return wrappedOut.checkError();
	    }
	    
	    public void close ()
	    {
	        wrappedOut.close();
	    }
	    
	    public void flush ()
	    {
	        wrappedOut.flush();
	    }
	    
	    public void print (boolean x)
	    {
	        if(!TUNING) wrappedOut.print(x);
	    }
	    
	    public void print (char x)
	    {
	        if(!TUNING) wrappedOut.print(x);
	    }
	    
	    public void print (char [] x)
	    {
	        if(!TUNING) wrappedOut.print(x);
	    }
	    
	    public void print (double x)
	    {
	        if(!TUNING) wrappedOut.print(x);
	    }
	    
	    public void print (float x)
	    {
	        if(!TUNING) wrappedOut.print(x);
	    }
	    
	    public void print (int x)
	    {
	        if(!TUNING) wrappedOut.print(x);
	    }
	    
	    public void print (long x)
	    {
	        if(!TUNING) wrappedOut.print(x);
	    }
	    
	    public void print (Object x)
	    {
	        if(!TUNING) wrappedOut.print(x);
	    }
	    
	    public void print (String x)
	    {
	        if(!TUNING) wrappedOut.print(x);
	    }
	    
	    public void println ()
	    {
	        if(!TUNING) wrappedOut.println();
	    }
	    
	    public void println (boolean x)
	    {
	        if(!TUNING) wrappedOut.println(x);
	    }
	    
	    public void println (char x)
	    {
	        if(!TUNING) wrappedOut.println(x);
	    }
	    
	    public void println (char [] x)
	    {
	        if(!TUNING) wrappedOut.println(x);
	    }
	    
	    public void println (double x)
	    {
	        if(!TUNING) wrappedOut.println(x);
	    }
	    
	    public void println (float x)
	    {
	        if(!TUNING) wrappedOut.println(x);
	    }
	    
	    public void println (int x)
	    {
	        if(!TUNING) wrappedOut.println(x);
	    }
	    
	    public void println (long x)
	    {
	        if(!TUNING) wrappedOut.println(x);
	    }
	    
	    public void println (Object x)
	    {
	    	// The manager is looked up on every call; when none is available, only the plain
	    	// console write happens.
	    	FrameworkEventManager eventMgr = LoggerFactory.getFrameworkEventManagerForLogging();
	    	if (eventMgr != null) {
	    		// The event text is a timestamp in yy/MM/dd HH:mm:ss.SSS form, then the thread id,
	    		// the server id, the <$> marker and the value, all space-separated. It is raised
	    		// before the TUNING check and regardless of it.
	    		LoggerFactory.raiseEventLog(eventMgr, "<$>", DateTime.getFormatString("yy/MM/dd HH:mm:ss.SSS")+" "+LoggerFactory.getThreadId()+" "+LoggerFactory.getServerId()+" <$> "+x);
	    	}
	    	if(!TUNING) wrappedOut.println(x);
	    }
	    
	    public void println (String x)
	    {
	    	FrameworkEventManager eventMgr = LoggerFactory.getFrameworkEventManagerForLogging();
	    	if (eventMgr != null) {
	    		// A String argument resolves to this overload rather than println(Object), so the
	    		// same event logging has to be repeated here.
	    		LoggerFactory.raiseEventLog(eventMgr, "<$>", DateTime.getFormatString("yy/MM/dd HH:mm:ss.SSS")+" "+LoggerFactory.getThreadId()+" "+LoggerFactory.getServerId()+" <$> "+x);
	    	}	    	
	    	if(!TUNING) wrappedOut.println(x);
	    } 
	    
	    public void write (byte [] x, int y, int z)
	    {
	        // Byte writes are forwarded unchanged and, unlike println, never raise an event log.
	        if(!TUNING) wrappedOut.write (x, y, z);
	    }
	    
	    public void write (int x)
	    {
	        if(!TUNING) wrappedOut.write (x);
	    }
	}	
}
