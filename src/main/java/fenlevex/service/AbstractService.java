/*
 * Shared base for services that keeps the status code, an optional display name, the application
 * reference and the ids of the services this one depends on. Subclasses implement start() and
 * stop() and update the status themselves. setServiceManager() registers the instance with a
 * ServiceManager, which keys it by getInstanceID().
 */
package fenlevex.service;

import fenlevex.CoreApplication;
import fenlevex.util.StringUtil;

public abstract class AbstractService implements Service
{
    /**
     * Starts empty, so a service with no configured dependencies yields a zero-length array, never
     * null.
     */
    protected String[] serviceIds = new String[0];
    //STATUS
    public static final int STOPPED = 0;
    public static final int STARTING = 1;
    public static final int RUNNING = 2;
    public static final int STOPPING = 3;
    public static final int PAUSING = 4;
    public static final int PAUSED = 5;
    public static final int RESUMING = 6;
    protected int status = STOPPED;
    protected CoreApplication coreApp;
    private String name;


    public abstract void start() throws Exception;

    public abstract void stop() throws Exception;


    public int getState()
    {
        return status;
    }

    public String getStatusText()
    {
        switch (status)
        {
            case STOPPED:
                return "STOPPED";
            case STARTING:
                return "STARTING";
            case RUNNING:
                return "RUNNING";
            case STOPPING:
                return "STOPPING";
            case PAUSING:
                return "PAUSING";
            case RESUMING:
                return "RESUMING";
            default:
                return "UNDEFINED";
        }
    }

    public String getInstanceID()
    {
        // super.hashCode() binds to Object's identity hash, so a subclass override of hashCode
        // does not change the ID; for example, name cacheService and hash 1234 give
        // cacheService[1234].
        return getName() + "[" + super.hashCode() + "]";
    }

    /**
     * 서비스 명.
     *
     * @return String
     */
    public String getName()
    {
        if (name != null)
            return name;
        return getClass().getSimpleName();
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setServiceManager(ServiceManager mgr)
    {
        mgr.addService(this);
    }

    public void setCoreApplication(CoreApplication coreApp)
    {
        this.coreApp = coreApp;
    }


    public void setDependencyServiceIds(String serviceIds)
    {
        String[] ids = StringUtil.split(serviceIds, ",");
        // A null or empty split result keeps the previous ids instead of clearing them.
        if (ids != null && ids.length > 0)
            this.serviceIds = ids;
    }


    public String[] getDependencyServiceIdArray()
    {
        // Returns a copy, so callers cannot change the stored ids.
        return serviceIds.clone();
    }
}
