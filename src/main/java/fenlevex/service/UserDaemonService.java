/*
 * Service that waits for a framework event before doing its work. start() registers it as a
 * listener, and each matching event (SERVER_START unless other scopes are set) launches a new
 * thread that calls run(). run() marks the service RUNNING and then runs startService() on that
 * thread, falling back to STOPPED if it throws.
 */
package fenlevex.service;

import fenlevex.CoreApplication;
import fenlevex.service.event.EventObject;
import fenlevex.service.event.FrameworkEvent;
import fenlevex.service.event.FrameworkEventListener;
import fenlevex.service.event.FrameworkEventManager;

public abstract class UserDaemonService extends AbstractService implements Service, Runnable, FrameworkEventListener
{
    private String eventScopes = null;

    public abstract void startService() throws Exception;

    public abstract void stopService();

    public void run()
    {
        try
        {
            status = AbstractService.RUNNING;
            startService();
        }
        catch (Exception e)
        {
            status = AbstractService.STOPPED;
            e.printStackTrace();
        }
    }

    public String getEventScopes()
    {
        // The event manager reads the scopes during start(), so they must be set before it.
        if (eventScopes != null)
            return eventScopes;
        return FrameworkEvent.SERVER_START;
    }

    public void setEventScopes(String eventScopes)
    {
        this.eventScopes = eventScopes;
    }

    public void setFrameworkEventManager(FrameworkEventManager manager)
    {
    }

    public void raiseEvent(String scope, EventObject event)
    {
        // Every delivered event starts another thread, so a listener on several scopes can run
        // startService() more than once.
        Thread t = new Thread(this);
        t.setPriority(Thread.NORM_PRIORITY + 1);
        t.start();
    }

    public void start() throws Exception
    {
        CoreApplication.getInstance().getFrameworkEventManager().registFrameworkEventListener(this);
        status = AbstractService.STARTING;
    }

    public void stop() throws Exception
    {
        status = AbstractService.STOPPING;
        stopService();
        status = AbstractService.STOPPED;
    }

}
