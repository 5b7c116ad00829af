/*
 * Measures how long nested operations take on each thread and collects their timings into the
 * outermost one. The two-argument getInstance returns a shared no-op tracer unless enable was
 * called. The three-argument form returns it unless the call is compulsory or Logger.mon is in
 * print mode. A real tracer takes the thread's current entry in sessionMap as its parent. start
 * makes it current, and end either passes its summary to the parent and restores the parent, or,
 * at the root, raises a delay event when the time reaches the cutline and removes the thread.
 * start and end must be paired in nesting order on one thread.
 */
package fenlevex.log;

import fenlevex.Configuration;
import fenlevex.CoreApplication;
import fenlevex.service.event.EventObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 세션의 처리 시간 정보를 기록/
 */
public class SessionTracer {

    /**
     * Maps a thread id to the innermost tracer that has started and not yet ended.
     */
    private static Map<Long, SessionTracer> sessionMap = new ConcurrentHashMap<Long, SessionTracer>();
    /**
     * Shared by every caller that gets a disabled tracer. Its start and end do nothing, so it
     * never touches sessionMap.
     */
    private static SessionTracer dummy = new DummySessionTracer();
    /**
     * Checked only by the two-argument getInstance.
     */
    private static boolean isWork = false;

    public static void enable() {
        isWork = true;
    }

    public static void disable() {
        isWork = false;
    }

    private long threadId;
    private String description;
    private long checkStartTime;

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    public static SessionTracer getInstance(Object obj, String description) {
        if (!isWork) {
            return dummy;
        }

        return getInstance(obj, description, false);
    }

    private static String getClassName(Object obj) {
        if (obj instanceof Class) {
            Class c = (Class) obj;
            return c.getName();
        }

        return obj.getClass().getName();
    }

    public static SessionTracer getInstance(Object obj, String description, boolean isCompulsory) {
        // A compulsory request bypasses the monitor-logger check, and the three-argument form also
        // ignores isWork.
        boolean isSessionTracking = isCompulsory || Logger.mon.isPrintMode();
        if (!isSessionTracking) {
            return dummy;
        }

        long threadId = Thread.currentThread().getId();
        SessionTracer parent = sessionMap.get(threadId);
        int depth = 0;
        if (parent != null) {
            depth = parent.getDepth() + 1;
        }

        // For example, a parent at depth 100 gives a child at depth 101, which logs a warning and
        // clears all threads' entries. The new tracer still keeps its parent and depth.
        if (depth > 100) {
            Logger.warn.println("SessionTrace WARNN---------------------------ING");
            sessionMap.clear();
        }

        // A Class argument contributes its own name, and other objects their runtime class name,
        // for example "a.Svc (load)".
        String desc = getClassName(obj) + " (" + description + ")";

        return new SessionTracer(threadId, desc, depth, parent);
    }

    private int depth = 0;
    private StringBuffer msgBuf = new StringBuffer();

    /**
     * 부모 SessionTracer
     */
    private SessionTracer parent;
    /**
     * total 처리 시간
     */
    private long executeTime;

    private SessionTracer() {

    }

    private SessionTracer(long threadId, String desc, int depth, SessionTracer parent) {
        this.threadId = threadId;
        this.description = desc;
        this.depth = depth;
        this.parent = parent;
    }

    public int getDepth() {
        return depth;
    }

    public SessionTracer getParent() {
        return parent;
    }

    public void start() {
        checkStartTime = System.currentTimeMillis();

        // The tracer becomes current for its thread, so tracers created after this call become its
        // children.
        sessionMap.put(threadId, this);
    }

    public void setMsg(String msg) {
        // Each child's summary is added as one line ending in the platform line separator.
        msgBuf.append(msg).append(System.getProperty("line.separator"));
    }

    public String getMsg() {
        // Adds this tracer's own line, "depth description executeTime", for example "1 a.Svc
        // (load) 35". Each call adds it again.
        msgBuf.append(depth + " " + description + " " + executeTime);
        return msgBuf.toString();
    }

    public void end() {
        executeTime = System.currentTimeMillis() - checkStartTime;

        if (parent != null) {

            // The child's buffered lines plus its own line go up into the parent's buffer, so the
            // root ends up holding the whole nested trace.
            parent.setMsg(getMsg());

            // Makes the parent current again, so the next sibling created on this thread gets the
            // same parent.
            sessionMap.put(threadId, parent);

        } else {

            // Cutline in milliseconds, 10000 by default. For example, a root taking 12000 ms
            // raises the event, while one taking 9000 ms does not.
            long cutlineTimegap = Configuration.lookup("/framework-event/bldProcessDelay").getLong("time-cutline", 10000L);

            if (executeTime >= cutlineTimegap) {

                EventObject map = new EventObject();
                map.put("executeTime", executeTime);
                map.put("threadId", threadId);
                map.put("description", description);
                map.put("msg", getMsg());
                // The event carries the elapsed time, thread id, description and the full nested
                // message.
                CoreApplication.getInstance().getFrameworkEventManager().raiseEvent("cf:webuserProcessDelay", map);
            }

            // Removing the root entry leaves the next top-level tracer on this thread with no
            // parent and depth 0.
            sessionMap.remove(threadId);
        }
    }

    public String toXmlString() {
        StringBuffer buf = new StringBuffer();

        return buf.toString();
    }

    /**
     * No-op tracer: start and end are empty and the depth is always 0, so code can call it as if
     * it were a real tracer.
     */
    public static class DummySessionTracer extends SessionTracer {
        public DummySessionTracer() {
            super();
        }

        @Override
        public void start() {
        }

        @Override
        public void end() {
        }

        @Override
        public int getDepth() {
            return 0;
        }
    }
}
