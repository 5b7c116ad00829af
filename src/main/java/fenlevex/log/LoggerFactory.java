package fenlevex.log;

import fenlevex.Config;
import fenlevex.Configuration;
import fenlevex.CoreApplication;
import fenlevex.io.MultiOutputStream;
import fenlevex.pool.Selector;
import fenlevex.service.event.EventObject;
import fenlevex.service.event.FrameworkEventManager;
import fenlevex.service.session.ThreadSession;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Builds the log writers from /config/logger and assigns the Logger fields.<br>
 * Each log id (sys, err, warn, info, debug, user, sql, packet, monitor) writes
 * to &lt;directory&gt;/&lt;id&gt;.log, by default under the work directory's "log",
 * and to the console unless its element says console="false":
 * <pre>
 * &lt;logger dateFormat="yyyyMMdd HHmmssSSS" serverId="local" skipExtendLogInfo="false" directory="..."&gt;
 *   &lt;debug console="false" trace="true"/&gt;
 * &lt;/logger&gt;
 * </pre>
 */
public final class LoggerFactory
{
	private static final String LOG_EVENT = "cf.log";
	private static final int[] MODES = { 0, 1, 2, 3, 4, 5, 10, 11, 12 };

	private static Map<String, LoggerWriter> writers = new ConcurrentHashMap<String, LoggerWriter>();
	private static String serverId = "local";
	private static boolean skipExtendLogInfo = false;
	private static volatile Selector flushService;

	private LoggerFactory()
	{
	}

	public static synchronized void startup(Configuration configuration) throws IOException
	{
		close();
		Config conf = Configuration.lookup("/logger");
		serverId = conf.getString("serverId", "local");
		skipExtendLogInfo = conf.getBoolean("skipExtendLogInfo", false);
		File dir = new File(conf.getString("directory", configuration.getWorkDirPath() + "/log"));
		dir.mkdirs();
		for (int mode : MODES)
		{
			String id = Logger.getLogId(mode);
			Config idConf = Configuration.lookup("/logger/" + id);
			MultiOutputStream mout = new MultiOutputStream();
			mout.addOutputStream(new BufferedOutputStream(new FileOutputStream(new File(dir, id + ".log"), true)));
			if (idConf.getBoolean("console", true))
			{
				mout.addOutputStream(new ConsoleOutputStream(getConsole(mode)));
			}
			LoggerWriter writer = new NormalLoggerWriter(mout, true, idConf, Logger.getLogMark(mode));
			writer.setDirectoryName(dir.getPath());
			writers.put(id, writer);
			setLogger(mode, writer);
		}
		Logger.info.println("<f:LoggerFactory> log directory:" + dir.getAbsolutePath());
	}

	private static PrintStream getConsole(int mode)
	{
		return (mode == 1 || mode == 2) ? System.err : System.out;
	}

	private static void setLogger(int mode, LoggerWriter writer)
	{
		switch (mode)
		{
			case 0:
				Logger.sys = writer;
				break;
			case 1:
				Logger.err = writer;
				break;
			case 2:
				Logger.warn = writer;
				break;
			case 3:
				Logger.info = writer;
				break;
			case 4:
				Logger.debug = writer;
				break;
			case 5:
				Logger.user = writer;
				break;
			case 10:
				Logger.sql = writer;
				break;
			case 11:
				Logger.packet = writer;
				break;
			default:
				Logger.mon = writer;
				break;
		}
	}

	/**
	 * Flushes every log writer once a second on the application's SelectorPool.
	 */
	public static synchronized void startAutoFlushService()
	{
		Selector service = new Selector()
		{
			public long runSelectJob()
			{
				if (flushService != this)
				{
					return END_JOB;
				}
				for (LoggerWriter writer : writers.values())
				{
					writer.flush();
				}
				return 1000L;
			}
		};
		flushService = service;
		CoreApplication.getInstance().getSelectorPool().addSelector(service);
	}

	/**
	 * Closes the log writers and puts the console writers back.
	 */
	public static synchronized void close()
	{
		flushService = null;
		for (LoggerWriter writer : writers.values())
		{
			writer.close();
		}
		writers.clear();
		for (int mode : MODES)
		{
			setLogger(mode, new ConsoleLoggerWriter(getConsole(mode), Logger.getLogMark(mode)));
		}
	}

	/**
	 * @param id log id (sys, err, warn, info, debug, user, sql, packet, monitor)
	 * @return the writer, null if there is none
	 */
	public static LoggerWriter getLoggerWriter(String id)
	{
		return writers.get(id);
	}

	public static String getThreadId()
	{
		return String.valueOf(Thread.currentThread().getId());
	}

	public static String getServerId()
	{
		return serverId;
	}

	public static boolean skipExtendLogInfo()
	{
		return skipExtendLogInfo;
	}

	/**
	 * @return the startup log collector while the application starts, afterwards
	 *         the event manager when it has a "cf.log" listener, otherwise null
	 */
	public static FrameworkEventManager getFrameworkEventManagerForLogging()
	{
		CoreApplication app;
		try
		{
			app = CoreApplication.getInstance();
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
		FrameworkEventManager manager = app.getStartupLogCollectEventManager();
		if (manager != null)
		{
			return manager;
		}
		manager = app.getFrameworkEventManager();
		if (manager != null && manager.existEventListener(LOG_EVENT))
		{
			return manager;
		}
		return null;
	}

	/**
	 * Raises a "cf.log" event: the text under "cf.df", the log mark under "id",
	 * the client ip under "ip" and, under "throwable", a Throwable whose third
	 * stack element is the caller of the log writer.
	 */
	public static void raiseEventLog(FrameworkEventManager manager, String mark, String text)
	{
		EventObject event = new EventObject(text);
		event.put("id", mark);
		Object ip = ThreadSession.getInstance().getAttribute(ThreadSession.ID_CLIENT_IP);
		if (ip != null)
		{
			event.put("ip", ip);
		}
		event.put("throwable", new Throwable());
		manager.raiseEvent(LOG_EVENT, event);
	}

	/**
	 * Console stream that is flushed, never closed, with the writers.
	 */
	private static class ConsoleOutputStream extends FilterOutputStream
	{
		ConsoleOutputStream(OutputStream out)
		{
			super(out);
		}

		public void write(byte[] b, int off, int len) throws IOException
		{
			out.write(b, off, len);
		}

		public void close() throws IOException
		{
			flush();
		}
	}
}
