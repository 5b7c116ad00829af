/*
 * Runs a service that is started once and then polled from the application's selector pool. Each
 * poll asks the subclass whether its source changed and, if it did, reloads it. start() moves the
 * status from STARTING to RUNNING around the subclass hook and then registers with the pool.
 * stop() ends at STOPPED even when stopService() throws, so later polls return -1.
 */
package fenlevex.service;

import fenlevex.CoreApplication;
import fenlevex.pool.Selector;

public abstract class AbstractAutoReloadService extends AbstractService implements Selector
{
    /**
     * Value returned to the pool after each poll; it stays 0 until set.
     */
    private long reloadCheckTime;

    public void setReloadCheckTime(long reloadCheckTime)
    {
        this.reloadCheckTime = reloadCheckTime;
    }

    public long runSelectJob() throws InterruptedException
    {
        if (status == STOPPED) //stop된 service가 selector pool에서 계속 불려짐.
            return -1;
        if (checkChanged())
        {
            reloadService();
        }
        return reloadCheckTime;
    }

    public void start() throws Exception
    {
        status = STARTING;
        startService();
        status = RUNNING;
        // Registration comes last, so a startService() that throws leaves the status at STARTING
        // and the service is never added to the pool.
        CoreApplication.getInstance().getSelectorPool().addSelector(this);
    }

    public void stop() throws Exception
    {
        status = STOPPING;
        try
        {
            stopService();
        }
        finally
        {
            status = STOPPED;
        }
    }

    protected abstract void reloadService();

    protected abstract boolean checkChanged();

    protected abstract void stopService();

    protected abstract void startService();

    public long getReloadCheckTime()
    {
        return reloadCheckTime;
    }

}
