/*
 * A LoggerWriter that sends log text to one PrintStream and puts a header at the start of each
 * output line. The header holds the time, an optional thread id and server id, the log mark and a
 * per-thread user string. The newLined flag, set by endLine after every write, records whether the
 * last write finished a line, so a header is only added at line starts. isPrintMode gates output:
 * it re-reads the "trace" setting at most once a second, and a thread-session "ID:logging" value
 * of "F" mutes every writer except "<E>". print and write variants write the header directly
 * through printTime under a class-wide lock. Most println variants build it as a string through
 * getPrintTime, which can add the calling class and method and returns null when a class-filter
 * regex rejects the caller.
 */
package fenlevex.log;

import fenlevex.Config;
import fenlevex.Configuration;
import fenlevex.io.MultiOutputStream;
import fenlevex.service.event.FrameworkEventManager;
import fenlevex.service.session.ThreadSession;
import fenlevex.util.StringUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

/**
 * 혼합 Logger
 */
public class NormalLoggerWriter implements LoggerWriter {
    /**
     * Destination of all output. With the MultiOutputStream constructor it wraps mout, so text
     * reaches every stream in that set.
     */
    private PrintStream writer = null;

    /**
     * 이전 출력한 문구가 new-line 처리된 상태를 표시
     */
    private boolean newLined = true;
    /**
     * Source of the trace, error-trace, class-print, class-filter and skipPrefix settings. When it
     * is null, isPrintMode always returns true.
     */
    private Config conf;
    /**
     * Written into every header. The value "<E>" also exempts this writer from the per-thread mute
     * in isPrintMode.
     */
    private String logMark = "<I>";
    /**
     * When false, endLine flushes writer after every write. When true, the code here never flushes
     * unless flush is called.
     */
    private boolean autoflush = true;
    /**
     * Only stored and returned by the directory accessors. Nothing in this class writes there.
     */
    private String logWriteDirectory;
    /**
     * When true, the headers leave out the thread id and server id.
     */
    private boolean skipExtendLogInfo = false;
    private String serverId = "";
    /**
     * Null unless the MultiOutputStream constructor was used. In that case addOutputStream and
     * removeOutputStream throw NullPointerException.
     */
    private MultiOutputStream mout;
    /**
     * Cleared only by skipPrefix. When it is false, printTime writes nothing and getPrintTime
     * returns "", so lines carry no header.
     */
    private boolean isPrintPrefix = true;

    public NormalLoggerWriter(PrintStream ps, boolean autoflush, Config conf, String logMark) {
        this.logMark = logMark;
        this.writer = ps;
        this.conf = conf;
        this.autoflush = autoflush;
        // serverId and skipExtendLogInfo are fixed from LoggerFactory at construction. Later
        // changes there do not reach this writer.
        this.serverId = LoggerFactory.getServerId();
        this.skipExtendLogInfo = LoggerFactory.skipExtendLogInfo();

        // Only the exact string "true" turns the prefix off. Any other value, or a missing value,
        // keeps it on.
        if ("true".equals(conf.getString("skipPrefix"))) {
            isPrintPrefix = false;
        }
    }

    /**
     * 생성자
     *
     * @param mout    출력 스트림 셋
     */
    public NormalLoggerWriter(MultiOutputStream mout, boolean autoflush, Config conf, String logMark) {
        this(new PrintStream(mout), autoflush, conf, logMark);
        // mout is assigned after the delegated constructor finishes, so during that constructor
        // the stream set is not yet recorded.
        this.mout = mout;
    }

    public void close() {
        if (mout != null) {
            try {
                // An IOException from the stream set is ignored, so writer is still closed below.
                mout.close();
            } catch (IOException ioe) {
            }
        }
        if (writer != null) {
            writer.close();
        }
    }

    public OutputStream getMultiOutputStream() {
        return mout;
    }

    public void addOutputStream(OutputStream out) {
        if (mout == null) {
            // Fails at once, instead of silently doing nothing, when this writer was not built on
            // a MultiOutputStream.
            throw new NullPointerException("This LoggerWriter is not support.");
        }

        // The new stream receives text written after this call. Text written before it is not
        // replayed.
        mout.addOutputStream(out);
    }

    public void removeOutputStream(OutputStream out) {
        if (mout == null) {
            throw new NullPointerException("This LoggerWriter is not support.");
        }

        mout.removeOutputStream(out);
    }

    /**
     * While true, printTime and getPrintTime emit no header, in the same way as a cleared
     * isPrintPrefix.
     */
    private boolean isFileWriteError = false;

    /**
     * Closes writer when the object is garbage-collected. Exceptions from the close and from the
     * superclass finalizer are both swallowed.
     */
    @Override
    protected void finalize() {
        try {
            if (writer != null) {
                writer.close();
            }

        }
        catch (Exception e) {
            // 예외 무시
        }
        finally {
            try {
                super.finalize();
            } catch (Throwable t) {
                // 예외처리 생략
            }
        }
    }

    public void flush() {
        // When printing is muted, buffered text is not flushed.
        if (isPrintMode())
            writer.flush();
    }

    /**
     * Builds the text that the two-argument print and println variants place before the message,
     * always ending with one space. A request gives "uri,user,remoteAddr", with the user part only
     * when getRemoteUser is not null. A servlet gives "Servlet " plus its class name, any other
     * object gives "other " plus its class name, and null gives "null".
     */
    protected String getPrefixInfo(Object o) {
        StringBuffer info = new StringBuffer("");
        if (o == null) {
            info.append("null");
        } else if (o instanceof HttpServletRequest) {
            HttpServletRequest req = (HttpServletRequest) o;
            info.append(req.getRequestURI() + ",");

            String user = req.getRemoteUser();
            if (user != null) {
                info.append(user + ",");
            }
            info.append(req.getRemoteAddr());
        } else if (o instanceof HttpServlet) {
            String className = o.getClass().getName();
            info.append("Servlet ");
            info.append(className);
        } else {
            String className = o.getClass().getName();
            info.append("other ");
            info.append(className);
        }
        info.append(' ');
        return info.toString();
    }

    /**
     * Cached result of the "trace" setting, refreshed by isPrintMode.
     */
    private boolean isPrintable = true;
    /**
     * Starts at 0, so the first isPrintMode call always reads the configuration.
     */
    private long lastChkTime = 0L;

    /**
     * Decides whether anything is written. There is no output when the per-thread mute applies.
     * Otherwise the cached "trace" flag (default true) decides, and it is re-read only when more
     * than 1000 ms have passed. For example, a check 1500 ms after the last one reloads the flag,
     * but one 800 ms after it reuses the old value.
     */
    public boolean isPrintMode() {
        if (conf == null) {
            return true;
        }
        if (!"<E>".equals(logMark)) {
            // A thread can silence all writers except the error writer by putting "F" under
            // "ID:logging" in its ThreadSession.
            if ("F".equals(ThreadSession.getInstance().getAttribute("ID:logging"))) {
                return false;
            }
        }

        long now = System.currentTimeMillis();
        if (1000L < now - lastChkTime) {
            // 1초 마다 체크
            lastChkTime = now;
            isPrintable = conf.getBoolean("trace", true);
        }

        return isPrintable;
    }

    private long lastClassInfoChkTime = 0L;
    /**
     * Cached result of getPrintClassInfoMeta: 0 means nothing, 1 means print the caller, 10 means
     * filter only, and 11 means filter and print the caller.
     */
    private int printMode = 0;
    /**
     * Null when no filter is set or the regex failed to compile. In both cases getPrintTime lets
     * every caller through.
     */
    private Pattern classFilterPattern = null;
    /**
     * Shared by all instances and built once, when the class loads, from the "/logger" dateFormat
     * setting, falling back to Logger.DEFAULT_LOG_TIME_FORMAT on any exception.
     */
    private static SimpleDateFormat form;

    static {
        String format = Logger.DEFAULT_LOG_TIME_FORMAT;
        try {
            Config conf = Configuration.lookup("/logger");
            format = conf.getString("dateFormat", Logger.DEFAULT_LOG_TIME_FORMAT);
        } catch (Exception e) {
            // ignore
        }

        form = new SimpleDateFormat(format, Locale.KOREA);
    }

    /**
     * Recomputes the class-info mode at most once every 3000 ms and otherwise returns the cached
     * value. class-print true adds 1, and a non-empty class-filter adds 10. For example, with both
     * set the result is 11, and with only the filter it is 10, so callers are filtered but not
     * named.
     */
    public int getPrintClassInfoMeta() {
        long now = System.currentTimeMillis();
        if (3000L < now - lastClassInfoChkTime) {
            // 3초 마다 체크
            lastClassInfoChkTime = now;
            printMode = 0;

            if (conf.getBoolean("class-print", false)) {
                printMode = 1;
            }

            // Cleared before each reload, so removing the filter setting takes effect at the next
            // refresh.
            classFilterPattern = null;
            String classFilter = conf.getString("class-filter");

            if (StringUtil.hasText(classFilter)) {
                printMode = printMode + 10;

                try {
                    // When compiling fails, printMode still includes the 10 but the pattern stays
                    // null, so getPrintTime applies no filter.
                    classFilterPattern = Pattern.compile(classFilter); // 예외발생할 가능성 있어서 예외처리
                } catch (Exception e) {
                    // err 스트림으로 에러 로그 생성
                    System.err.println("config.xml > log > class-filter configuration err");
                }
            }
        }

        return printMode;
    }

    public void print(char[] x) {
        if (!isPrintMode())
            return;

        // Locks on the static lock, so the header and the text from this call are not interleaved
        // with other locked writes from any instance.
        synchronized (lock) {
            if (newLined) {
                printTime();
            }
            writer.print(x);
            // false marks the line as still open, so the next write continues it without a new
            // header.
            endLine(false);
        }
    }

    public void print(char x) {
        if (!isPrintMode())
            return;

        synchronized (lock) {
            if (newLined) {
                printTime();
            }
            writer.print(x);
            endLine(false);
        }
    }

    public void print(double x) {
        if (!isPrintMode())
            return;

        synchronized (lock) {
            if (newLined) {
                printTime();
            }
            writer.print(x);
            endLine(false);
        }
    }

    public void print(float x) {
        if (!isPrintMode())
            return;

        synchronized (lock) {
            if (newLined) {
                printTime();
            }
            writer.print(x);
            endLine(false);
        }
    }

    public void print(int x) {
        if (!isPrintMode())
            return;

        synchronized (lock) {
            if (newLined) {
                printTime();
            }
            writer.print(x);
            endLine(false);
        }
    }

    public void print(long x) {
        if (!isPrintMode())
            return;

        synchronized (lock) {
            if (newLined) {
                printTime();
            }
            writer.print(x);
            endLine(false);
        }
    }

    public void print(Object x) {
        if (!isPrintMode())
            return;

        synchronized (lock) {
            if (newLined) {
                printTime();
            }
            writer.print(x);
            endLine(false);
        }
    }

    public void print(Object p, Object x) {
        if (!isPrintMode())
            return;

        synchronized (lock) {
            if (newLined) {
                printTime();
            }
            // The prefix from getPrintTime-free getPrefixInfo follows the header, and x follows
            // the prefix on the same line.
            writer.print(getPrefixInfo(p));
            writer.print(x);
            endLine(false);
        }
    }

    public void print(String x) {
        if (!isPrintMode())
            return;

        synchronized (lock) {
            if (newLined) {
                printTime();
            }
            writer.print(x);
            endLine(false);
        }
    }

    public void print(String x, boolean printTime) {
        if (!isPrintMode())
            return;

        synchronized (lock) {
            // With printTime false, no header is written even at a line start, and the text goes
            // out bare.
            if (newLined && printTime) {
                printTime();
            }
            writer.print(x);
            endLine(false);
        }
    }

    public void print(boolean x) {
        if (!isPrintMode())
            return;

        synchronized (lock) {
            if (newLined) {
                printTime();
            }
            writer.print(x);
            endLine(false);
        }
    }

    public void println() {
        if (!isPrintMode())
            return;

        synchronized (lock) {
            if (newLined) {
                printTime();
            }
            writer.println();
            // true makes the next write begin a new line with a header.
            endLine(true);
        }
    }

    public void println(char[] x) {
        if (!isPrintMode())
            return;

        synchronized (lock) {
            if (newLined) {
                printTime();
            }
            writer.println(x);
            endLine(true);
        }
    }

    public void println(char x) {
        if (!isPrintMode())
            return;

        synchronized (lock) {
            if (newLined) {
                printTime();
            }
            writer.println(x);
            endLine(true);
        }
    }

    public void println(double x) {
        if (!isPrintMode())
            return;

        synchronized (lock) {
            if (newLined) {
                printTime();
            }
            writer.println(x);
            endLine(true);
        }
    }

    public void println(float x) {
        if (!isPrintMode())
            return;

        synchronized (lock) {
            if (newLined) {
                printTime();
            }
            writer.println(x);
            endLine(true);
        }
    }

    public void println(int x) {
        if (!isPrintMode())
            return;

        synchronized (lock) {
            if (newLined) {
                printTime();
            }
            writer.println(x);
            endLine(true);
        }
    }

    public void println(long x) {
        if (!isPrintMode())
            return;

        synchronized (lock) {
            if (newLined) {
                printTime();
            }
            writer.println(x);
            endLine(true);
        }
    }

    public void println(Object x) {
        if (!isPrintMode())
            return;

        // Stays empty when the previous write left a line open, so x simply continues that line.
        String time = "";
        if (newLined) {
            time = getPrintTime();

            // 클래스 필터에 걸러진 경우 출력하지 않음
            if (time == null) {
                // A class-filter rejection drops the whole line and leaves newLined unchanged.
                return;
            }
        }

        // The header and the value go out in one println call, built without taking the lock.
        writer.println(time + x);
        endLine(true);
    }

    public void println(String p, String x) {
        if (!isPrintMode())
            return;

        String time = "";
        if (newLined) {
            time = getPrintTime();
            if (time == null) {
                return;
            }
        }

        StringBuffer str = new StringBuffer();
        // For example, p "42" and x "done" give "<ID:42> done" after the header.
        str.append("<ID:").append(p).append("> ").append(x);
        writer.println(time + str);
        endLine(true);
    }

    /**
     * Logs a message line and then the error. If LoggerFactory has an event manager, the full
     * stack trace with a header is first sent to it as an event. This happens before the
     * isPrintMode check, so listeners receive it even when printing is muted.
     */
    public void println(String p, Throwable err) {
        FrameworkEventManager eventMgr = LoggerFactory.getFrameworkEventManagerForLogging();
        StringWriter strWriter = null;
        String time = null;
        if (eventMgr != null) {
            strWriter = new StringWriter();
            PrintWriter printwriter = new PrintWriter(strWriter);
            err.printStackTrace(printwriter);

            time = getPrintTime();
            LoggerFactory.raiseEventLog(eventMgr, logMark, time + p + "\n" + strWriter.toString());
        }

        if (!isPrintMode())
            return;

        synchronized (lock) {
            if (newLined) {
                // This path uses printTime, so the class filter and the caller class name do not
                // apply to error lines.
                printTime();
            }
            writer.println(p);
            boolean trace = false;
            if (conf != null)
                trace = conf.getBoolean("error-trace", false);

            String errMsg = null;
            if (trace) {
                // The stack trace already captured for the event is reused, so it is only rendered
                // once per call.
                if (strWriter == null) {
                    strWriter = new StringWriter();
                    PrintWriter printwriter = new PrintWriter(strWriter);
                    err.printStackTrace(printwriter);
                }
                errMsg = strWriter.toString();
            } else {
                errMsg = err.toString();
            }
            writer.println(errMsg);
            endLine(true);
        }
    }

    public void println(Object p, Object x) {
        if (!isPrintMode())
            return;

        String time = "";
        if (newLined) {
            time = getPrintTime();

            if (time == null) {
                return;
            }
        }

        // The header, then the prefix from getPrefixInfo, then x, all written on one line.
        writer.println(time + getPrefixInfo(p) + x);
        endLine(true);
    }

    /**
     * Sends the line to the event manager, when there is one, before the mute check, so listeners
     * receive it even when printing is muted.
     */
    public void println(String x) {
        String time = null;

        FrameworkEventManager eventMgr = LoggerFactory.getFrameworkEventManagerForLogging();
        if (eventMgr != null) {
            time = getPrintTime();
            LoggerFactory.raiseEventLog(eventMgr, logMark, time + x);
        }

        if (!isPrintMode())
            return;

        if (newLined) {
            // The header already built for the event is reused, so both outputs carry the same
            // time and getPrintTime is not run twice.
            if (time == null) {
                time = getPrintTime();
            }
            if (time == null) {
                return;
            }
        }

        // time is used only at a line start. Mid-line, x continues the open line even if a header
        // was built for the event.
        writer.println((newLined ? time : "") + x);
        endLine(true);
    }

    public void println(String x, boolean printTime) {
        if (!isPrintMode())
            return;

        synchronized (lock) {
            if (newLined && printTime) {
                printTime();
            }
            writer.println(x);
            endLine(true);
        }
    }

    public void println(boolean x) {
        if (!isPrintMode())
            return;

        String time = "";
        if (newLined) {
            time = getPrintTime();

            if (time == null) {
                return;
            }
        }

        writer.println(time + x);
        endLine(true);
    }

    protected void performDivLogic(String key, String x) {
        // Writes "key | x" with print, so the line stays open for the next write.
        print(key + " | " + x);
    }

    /**
     * 로그 모드 기호 반환:<br>
     * <ul>
     * <li>0 (&lt;S&gt;)</li>
     * <li>1 (&lt;E&gt;)</li>
     * <li>2 (&lt;W&gt;)</li>
     * <li>3 (&lt;I&gt;)</li>
     * <li>4 (&lt;D&gt;)</li>
     * <li>5 (&lt;U&gt;)</li>
     * </ul>
     */
    protected String getModeString(int mode) {
        // Any mode outside 0 to 5 gives a single space instead of a bracketed mark. For example, 2
        // gives "<W>".
        String serverty = " ";

        switch (mode) {
            case 0:
                serverty = "<S>";
                break;
            case 1:
                serverty = "<E>";
                break;
            case 2:
                serverty = "<W>";
                break;
            case 3:
                serverty = "<I>";
                break;
            case 4:
                serverty = "<D>";
                break;
            case 5:
                serverty = "<U>";
                break;
        }

        return serverty;
    }

    /**
     * 로그 구분을 위한 사용자 설정 아이디.
     */
    private String getUserDefinedLog() {
        // The value stored under ThreadSessionLogger.ID for the current thread. A
        // ThreadSessionLogger supplies getLogString, other objects use toString, and null adds
        // nothing to the header.
        Object log = ThreadSession.getInstance().getAttribute(ThreadSessionLogger.ID);

        if (log == null)
            return null;

        if (log instanceof ThreadSessionLogger)
            return ((ThreadSessionLogger) log).getLogString();

        return log.toString();
    }

    /**
     * Static, so the locking print, println and write calls of every instance share one monitor.
     * getPrintTime also takes it around the shared formatter.
     */
    private static final Object lock = new Object();

    /**
     * 로그 시작을 위한 앞 prefix 정보를 출력한다.
     */
    protected void printTime() {
        // Writes the header straight to writer, for example "<date> <threadId> <serverId> <I>
        // <userLog> ". Every caller holds lock, so the static formatter is used by one thread at a
        // time. This header never includes caller class information.
        if (!isFileWriteError && isPrintPrefix) {
            writer.print(form.format(new Date()));
            writer.print(" ");

            if (!skipExtendLogInfo) {
                writer.print(LoggerFactory.getThreadId());
                writer.print(" ");
                writer.print(serverId);
                writer.print(" ");
            }

            writer.print(logMark);
            writer.print(" ");

            String userLog = getUserDefinedLog();
            if (userLog != null) {
                writer.print(userLog);
                writer.print(" ");
            }
        }
    }

    /**
     * Builds the same header as printTime as a string, which println calls can write together with
     * their text. When class-info mode is on, it also appends the caller, and it returns null when
     * the class filter rejects that caller. It returns "" when the prefix is suppressed.
     */
    private String getPrintTime() {
        if (!isFileWriteError && isPrintPrefix) {
            StringBuffer buf = new StringBuffer();
            synchronized (lock) {
                // The shared static formatter is used only while holding lock, matching the locked
                // callers of printTime.
                buf.append(form.format(new Date()));
            }
            buf.append(" ");

            if (!skipExtendLogInfo) {
                buf.append(LoggerFactory.getThreadId());
                buf.append(" ");
                buf.append(serverId);
                buf.append(" ");
            }

            buf.append(logMark);
            buf.append(" ");

            String userLog = getUserDefinedLog();
            if (userLog != null) {
                buf.append(userLog);
                buf.append(" ");
            }

            int classPrintMode = getPrintClassInfoMeta();
            if (classPrintMode > 0) {
                StackTraceElement stack[] = Thread.currentThread().getStackTrace();

                // With the usual frame layout, index 0 is getStackTrace, 1 is this method, 2 is
                // the println method that called it, and 3 is the code that called that println.
                String callingClassName = stack[3].getClassName();

                boolean isPrint = true;
                // A mode of 10 or 11 means a filter is configured. The caller is rejected only
                // when a compiled pattern finds no match in its class name.
                if (classPrintMode >= 10) {
                    // 10은 패턴 필터가 있다는 의미
                    // 패턴 컴파일에 실패한 경우에는 필터를 적용하지 않음
                    if (classFilterPattern != null && !classFilterPattern.matcher(callingClassName).find()) {
                        isPrint = false;
                    }
                }

                if (!isPrint) {
                    return null;
                }

                // Only modes 1 and 11 name the caller. For example, class "a.B" and method "run"
                // add "a.B#run ".
                if ((classPrintMode == 1) || (classPrintMode == 11)) {
                    String callingMethodName = stack[3].getMethodName();

                    buf.append(callingClassName);
                    if (StringUtil.hasLength(callingMethodName)) {
                        buf.append("#");
                        buf.append(callingMethodName);
                    }
                    buf.append(" ");
                }
            }

            return buf.toString();
        } else {
            // An empty string, not null, so callers still print the text without a header.
            return "";
        }
    }

    public void write(char[] buf) {
        // Delegates with the full array range. A null array throws NullPointerException.
        write(buf, 0, buf.length);
    }

    public void write(char[] buf, int off, int len) {
        if (!isPrintMode())
            return;

        synchronized (lock) {
            if (newLined) {
                printTime();
            }
            // off and len must lie inside buf, or the String constructor throws
            // IndexOutOfBoundsException.
            writer.print(new String(buf, off, len));
            endLine(false);
        }
    }

    public void write(int c) {
        if (!isPrintMode())
            return;

        synchronized (lock) {
            if (newLined) {
                printTime();
            }
            // Only the low 16 bits of c are kept, as one char.
            writer.print((char) c);
            endLine(false);
        }
    }

    public void write(String s) {
        write(s, 0, s.length());
    }

    public void write(String s, int off, int len) {
        if (!isPrintMode())
            return;

        synchronized (lock) {
            if (newLined) {
                printTime();
            }
            // The range runs from off up to off+len. A range outside s throws
            // StringIndexOutOfBoundsException.
            writer.print(s.substring(off, off + len));
            endLine(false);
        }
    }

    /**
     * Every write ends here: it records whether the line is finished and flushes only when
     * autoflush is off.
     */
    private void endLine(boolean newLine) {
        newLined = newLine;
        if (!autoflush) {
            writer.flush();
        }
    }

    public String getDirectoryName() {
        return logWriteDirectory;
    }

    public void setDirectoryName(String dir) {
        this.logWriteDirectory = dir;
    }
}
