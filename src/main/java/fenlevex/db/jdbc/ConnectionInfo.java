/*
 * Keeps connection statistics per name in a static registry: how many connections exist, how many
 * are in use, the peak count and when that peak was reached. getConnectionInfo creates or returns
 * the single instance for a name. Callers pair addConnection with removeConnection, and
 * addUseConnection with removeUseConnection. When the connectionPool configuration sets useTrace,
 * each in-use key also records the stack of the thread that took it, which
 * getStackTraceStringBufferList formats for reporting.
 */
package fenlevex.db.jdbc;

import fenlevex.Configuration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ConnectionInfo {

    private int currentSize = 0;
    private int currentUseSize = 0;
    private int maxSize = 0;
    private long maxSizeDatetime = 0;
    private String name;
    private Map<String, StackTraceElement[]> traceMap = new ConcurrentHashMap<String, StackTraceElement[]>();

    private static Map<String, ConnectionInfo> connInfoMap = new ConcurrentHashMap<String, ConnectionInfo>();

    private boolean useTrace = false;

    private static final String NEWLINE = "\n";

    /**
     * Synchronized so that two threads asking for a new name get one shared instance, rather than
     * each putting its own into the map.
     */
    public static synchronized ConnectionInfo getConnectionInfo(String name) {
        ConnectionInfo connInfo = connInfoMap.get(name);
        if (connInfo == null) {
            connInfo = new ConnectionInfo(name);
            connInfoMap.put(name, connInfo);
        }
        return connInfo;
    }

    private ConnectionInfo(String name) {
        this.name = name;
        // Read once per instance, so changing the setting later does not affect names already
        // registered.
        useTrace = Configuration.getInstance().lookup("/connectionPool").getBoolean("useTrace", false);
    }

    public static ConnectionInfo[] getConnectionInfoArray() {
        Collection<ConnectionInfo> infos = connInfoMap.values();
        return infos.toArray(new ConnectionInfo[connInfoMap.size()]);
    }

    public synchronized int getCurrentSize() {
        return currentSize;
    }


    /**
     * Example: currentSize 2 and maxSize 2 become 3 and 3, and the peak time is recorded; later
     * removals never lower maxSize.
     */
    public synchronized void addConnection() {
        currentSize++;
        if (currentSize > maxSize) {
            maxSize = currentSize;
            maxSizeDatetime = System.currentTimeMillis();
        }
    }

    public synchronized void removeConnection() {
        currentSize--;
    }

    public void addUseConnection(String key) {
        synchronized (traceMap) {
            this.currentUseSize++;
            if (useTrace) {
                // A repeated key overwrites its earlier trace while currentUseSize still rises, so
                // the count can exceed the number of stored traces.
                traceMap.put(key, Thread.currentThread().getStackTrace());
            }
        }
    }

    public void removeUseConnection(String key) {
        synchronized (traceMap) {
            this.currentUseSize--;
            // Clamped at 0, so an extra remove, such as one with a key that was never added,
            // leaves 0 instead of -1.
            if (currentUseSize<0) {
                currentUseSize=0;
            }
            if (useTrace) {
                traceMap.remove(key);
            }
        }
    }

    public synchronized int getMaxSize() {
        return maxSize;
    }


    public synchronized int getCurrentUseSize() {
        return currentUseSize;
    }

    public synchronized long getMaxSizeDatetime() {
        return maxSizeDatetime;
    }

    public String getName() {
        return name;
    }


    public void setName(String name) {
        this.name = name;
    }

    public List<StringBuffer> getStackTraceStringBufferList() {
        Set<Map.Entry<String, StackTraceElement[]>> entries = traceMap.entrySet();
        Iterator<Map.Entry<String, StackTraceElement[]>> iterator = entries.iterator();
        List<StringBuffer> list = new ArrayList<StringBuffer>();
        while (iterator.hasNext()) {
            Map.Entry<String, StackTraceElement[]> entry = iterator.next();
            StackTraceElement[] stackTrace = entry.getValue();
            StringBuffer buf = new StringBuffer();
            buf.append(entry.getKey()).append(NEWLINE);


            int seq = 0;
            // With a 10-frame trace, only frames 8 and 9 are appended, each as the class name
            // followed by its line number in brackets.
            for (StackTraceElement element : stackTrace) {
                // skip the innermost frames of the trace
                if (seq > 7) {

                    buf.append(element.getClassName())
                            .append("[" + element.getLineNumber() + "]").append(NEWLINE);
                }
                seq++;
            }
            list.add(buf);
        }
        return list;

    }
}
