/*
 * Prints stack traces of all live threads to nextCommand. With no options, every thread is dumped
 * as one header row followed by one tab-indented row per frame. With any option, two snapshots
 * taken a second apart are compared, and only threads whose whole text is identical in both are
 * printed. This picks out threads that kept the same state and stack throughout the pause.
 */
package corelogic.servlet.command.cmd;

import corelogic.servlet.command.cmd.base.FrameworkCommand;

import java.util.HashMap;
import java.util.Map;

public class ThreaddumpCmd extends FrameworkCommand {

	@Override
	public void println(String msg) {
		if (options.length == 0) {
			printThreadDump();
		} else {
			printBlockThreadDump();
		}
	}

	private void printThreadDump() {
		Map<Thread, StackTraceElement[]> m = Thread.getAllStackTraces();
		for (Map.Entry<Thread, StackTraceElement[]> e : m.entrySet()) {
			Thread t = e.getKey();
			StackTraceElement[] stes = e.getValue();
			// False flags print as empty text, so the separating spaces remain; for example, a
			// live, non-daemon, uninterrupted thread's header ends in "(5)" followed by three
			// spaces.
			nextCommand.println("#"+t.getId()+" Thread["+t.getName()+"] "+t.getClass().getName()+" "+t.getState().toString()+" ("+t.getPriority()+") "+ 
								(getText("daemon", t.isDaemon()))+" "+(getText("dead", !t.isAlive()))+" "+(getText("interrupted", t.isInterrupted())));			
			for (StackTraceElement ste : stes) {
				// Frames show the class, file and line but not the method name; getLineNumber is
				// negative when the line is unknown.
				nextCommand.println("\t"+ste.getClassName()+"("+ste.getFileName()+":"+ste.getLineNumber()+")");
			}
		}
	}

	private static String getText(String title, boolean isRight) {
		if (isRight) {
			return title;
		} else {
			return "";
		}
	}
	
	private void printBlockThreadDump() {
		Map<Thread, StackTraceElement[]> m = Thread.getAllStackTraces();
		Map<Thread,String> chkThreadMap = new HashMap<Thread,String>();
		for (Map.Entry<Thread, StackTraceElement[]> e : m.entrySet()) {
			Thread t = e.getKey();
			StackTraceElement[] stes = e.getValue();
			StringBuffer buf = new StringBuffer();
			buf.append("#"+t.getId()+" Thread["+t.getName()+"] "+t.getClass().getName()+" "+t.getState().toString()+" ("+t.getPriority()+") "+ 
					(getText("daemon", t.isDaemon()))+" "+(getText("dead", !t.isAlive()))+" "+(getText("interrupted", t.isInterrupted())));			
			for (StackTraceElement ste : stes) {
				buf.append("\n\t"+ste.getClassName()+"("+ste.getFileName()+":"+ste.getLineNumber()+")");
			}			
			// Keyed by the Thread object so the second snapshot can look up the same thread's
			// earlier text.
			chkThreadMap.put(t,buf.toString());
		}
		
		try {
			// The one-second pause is the window a thread must stay unchanged across; an interrupt
			// simply ends it early.
			Thread.sleep(1000);
		} catch (Exception e) {}
		
		// threads whose dump is unchanged after the pause
		m = Thread.getAllStackTraces();
		for (Map.Entry<Thread, StackTraceElement[]> e : m.entrySet()) {
			Thread t = e.getKey();
			StackTraceElement[] stes = e.getValue();
			StringBuffer buf = new StringBuffer();
			buf.append("#"+t.getId()+" Thread["+t.getName()+"] "+t.getClass().getName()+" "+t.getState().toString()+" ("+t.getPriority()+") "+ 
					(getText("daemon", t.isDaemon()))+" "+(getText("dead", !t.isAlive()))+" "+(getText("interrupted", t.isInterrupted())));			
			for (StackTraceElement ste : stes) {
				buf.append("\n\t"+ste.getClassName()+"("+ste.getFileName()+":"+ste.getLineNumber()+")");
			}	
			
			// A thread started during the pause has no earlier entry, so get returns null and it
			// is skipped; because the state is part of the text, a change of state also excludes a
			// thread.
			if (buf.toString().equals(chkThreadMap.get(t))) {		
				nextCommand.println(buf.toString());
			}
		}
	}
}
