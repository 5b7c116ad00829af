/*
 * Holds one log entry, stamping the creation time in milliseconds and the calling thread id from
 * LoggerFactory when it is built. The constructor chosen sets the mode: bytes alone give DUMP, a
 * Throwable alone gives ERR, and the rest give INFO. Byte arrays are cloned both in and out, so
 * later changes by the caller do not reach the stored data.
 */
package fenlevex.log;

public class LogInfo
{

    /**
     * Stays in INFO mode even when data or error is given; data must not be null because it is
     * cloned.
     */
    public LogInfo(String desc, byte data[], String strData, Throwable error)
    {
        mode = INFO;
        time = System.currentTimeMillis();
        threadId = LoggerFactory.getThreadId();
        this.desc = desc;
        this.data = data.clone();
        this.strData = strData;
        this.error = error;
    }

    public LogInfo(String desc, String strData)
    {
        mode = INFO;
        time = System.currentTimeMillis();
        threadId = LoggerFactory.getThreadId();
        this.desc = desc;
        this.strData = strData;
        data = null;
    }

    /**
     * The mode passes through INFO before settling on DUMP; strData and error stay null.
     */
    public LogInfo(String desc, byte data[])
    {
        mode = INFO;
        time = System.currentTimeMillis();
        threadId = LoggerFactory.getThreadId();
        this.desc = desc;
        this.data = data.clone();
        mode = DUMP;
    }

    public LogInfo(String desc, Throwable error)
    {
        mode = INFO;
        time = System.currentTimeMillis();
        threadId = LoggerFactory.getThreadId();
        this.desc = desc;
        this.error = error;
        mode = ERR;
        data = null;
    }

    public int getMode()
    {
        return mode;
    }

    public byte[] getData()
    {
        return data.clone();
    }

    public Throwable getError()
    {
        return error;
    }

    public String getStrData()
    {
        return strData;
    }

    public String getDesc()
    {
        return desc;
    }

    public long getTime()
    {
        return time;
    }

    public String getThreadId()
    {
        return threadId;
    }

    public static final int INFO = 0;
    public static final int DUMP = 1;
    public static final int ERR = 2;
    private int mode;
    private final long time;
    private final String threadId;
    private final byte data[];
    private String desc;
    private String strData;
    private Throwable error;
}
