/*
 * Base for services whose work runs as a job in the default selector pool; start() needs coreApp
 * set first, only queues the job and leaves the status at STARTING.
 */
package fenlevex.service;

import fenlevex.pool.Selector;

public abstract class AbstractDaemonService extends AbstractService implements CoreService, Selector
{
    public abstract long runSelectJob() throws InterruptedException;

    public abstract void stop() throws Exception;

    public void start() throws Exception
    {
        coreApp.getDefaultSelectorPool().addSelector(this);
        status = AbstractService.STARTING;
    }

}
