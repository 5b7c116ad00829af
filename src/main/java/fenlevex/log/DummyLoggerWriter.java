/*
 * Acts as a LoggerWriter that keeps no streams or files: the stream, print, flush and close
 * methods do nothing, and the accessors return null or false. Only the println overloads that
 * carry content do work. Each asks LoggerFactory for the framework event manager and, when one is
 * available, raises a log event tagged "<$>". The event text is a yy/MM/dd HH:mm:ss.SSS timestamp,
 * the thread id, the server id, the "<$>" marker and the content, so a line logged here reaches
 * event listeners rather than an output stream. With no event manager, every call is silent.
 */
package fenlevex.log;

import fenlevex.service.event.FrameworkEventManager;
import fenlevex.util.DateTime;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

public class DummyLoggerWriter implements LoggerWriter {


    public void addOutputStream(OutputStream out) throws Exception {}
	
	public OutputStream getMultiOutputStream() { return null; }
	
	public void removeOutputStream(OutputStream out) throws Exception {}

    public void print(Object x) {}

    public void print(String x) {}

    public void print(String x, boolean printTime) {}

    public void println() {}

    public void println(Object x) {
        FrameworkEventManager eventMgr = LoggerFactory.getFrameworkEventManagerForLogging();
        if(eventMgr!=null) {
            LoggerFactory.raiseEventLog(eventMgr, "<$>",
                DateTime.getFormatString("yy/MM/dd HH:mm:ss.SSS")+" "+LoggerFactory.getThreadId()+" "+
                LoggerFactory.getServerId()+" <$> "+x);
        }
    }

    public void println(String p, String x) {
        FrameworkEventManager eventMgr = LoggerFactory.getFrameworkEventManagerForLogging();
        if(eventMgr!=null) {
            LoggerFactory.raiseEventLog(eventMgr, "<$>",
                DateTime.getFormatString("yy/MM/dd HH:mm:ss.SSS")+" "+LoggerFactory.getThreadId()+" "+
                LoggerFactory.getServerId()+" <$> "+p+" "+x);
        }
    }

    /**
     * The stack trace is printed into a StringWriter so it can follow the description on a new
     * line inside the single event text.
     */
    public void println(String desc, Throwable err) {
        FrameworkEventManager eventMgr = LoggerFactory.getFrameworkEventManagerForLogging();
        if(eventMgr!=null) {
            StringWriter strWriter = new StringWriter();
            PrintWriter printwriter = new PrintWriter(strWriter);
            err.printStackTrace(printwriter);
            LoggerFactory.raiseEventLog(eventMgr, "<$>",
                DateTime.getFormatString("yy/MM/dd HH:mm:ss.SSS")+" "+LoggerFactory.getThreadId()+" "+
                LoggerFactory.getServerId()+" <$> "+desc+"\n"+strWriter.toString());
        }
    }

    /**
     * Unlike the String pair overload, which joins its parts with a space, this one puts a newline
     * between p and x.
     */
    public void println(Object p, Object x) {
        FrameworkEventManager eventMgr = LoggerFactory.getFrameworkEventManagerForLogging();
        if(eventMgr!=null) {
            LoggerFactory.raiseEventLog(eventMgr, "<$>",
                DateTime.getFormatString("yy/MM/dd HH:mm:ss.SSS")+" "+LoggerFactory.getThreadId()+" "+
                LoggerFactory.getServerId()+" <$> "+p+"\n"+x);
        }
    }

    /**
     * Does nothing, even though println(String) without the flag raises an event.
     */
    public void println(String x, boolean printTime) {}

    public void println(String x) {
        FrameworkEventManager eventMgr = LoggerFactory.getFrameworkEventManagerForLogging();
        if(eventMgr!=null) {
            LoggerFactory.raiseEventLog(eventMgr, "<$>",
                DateTime.getFormatString("yy/MM/dd HH:mm:ss.SSS")+" "+LoggerFactory.getThreadId()+" "+
                LoggerFactory.getServerId()+" <$> "+x);
        }
    }

    public void flush() {}

    public void close() {}

    public boolean isPrintMode() { return false; }

    public String getDirectoryName() { return null; }

    public void setDirectoryName(String dir) {}

}
