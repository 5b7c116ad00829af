/*
 * Routes named framework events to listeners, which subscribe by a comma-separated scope string.
 * Each scope gets a list in eventMap, while the catch-all scope puts the listener in allListener,
 * mirrored as an array snapshot. raiseEvent() never calls a listener directly: it queues one
 * EventRaiser per listener on the selector pool, catch-all listeners first. Cluster messages that
 * may propagate go to the clustering service instead of to local listeners. Registration methods
 * are synchronized, and the copy-on-write lists let raises iterate while others register.
 */
package fenlevex.service.event;

import fenlevex.CoreApplication;
import fenlevex.beans.BeanNotFoundException;
import fenlevex.log.Logger;
import fenlevex.pool.Selector;
import fenlevex.pool.SelectorPool;
import fenlevex.service.distributed.ClusteringEventService;
import fenlevex.util.CollectionFactory;
import fenlevex.util.StringUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class FrameworkEventManagerImpl implements FrameworkEventManager
{
    /**
     * Maps each scope name to its listeners; entries are added but never removed, so an emptied
     * scope keeps an empty list.
     */
    private Map<String, List> eventMap = CollectionFactory.getDefaultMap();
    //all event에 대한 listener 목록.
    private List<FrameworkEventListener> allListener = null;
    /**
     * Snapshot of allListener, rebuilt after every change and read by raiseEvent() through a
     * synchronized copy.
     */
    private FrameworkEventListener[] allListnerArray = null;
    /**
     * Makes the clustering bean lookup happen only on the first raise.
     */
    private boolean isFirstSearch = true;
    private ClusteringEventService clusteringEventService;

    public synchronized void setEventListenerMap(Map<String, FrameworkEventListener> eventListenerMap)
    {
        Set<String> ks = eventListenerMap.keySet();
        String[] keys = ks.toArray(new String[ks.size()]);
        for (String key : keys)
        {
            FrameworkEventListener listener = eventListenerMap.get(key);
            // One listener may subscribe to several scopes; for example, cf:serverStart,* lands in
            // eventMap under cf:serverStart and also in allListener.
            String[] scopes = StringUtil.split(listener.getEventScopes(), ",");
            for (String scope : scopes)
            {
                if (FrameworkEventListener.ALL_EVENT_CATCH.equals(scope))
                {
                    if (allListener == null)
                        allListener = new CopyOnWriteArrayList<FrameworkEventListener>();
                    Logger.info.println("<f:FrameworkEventManager> scope:ALL class:" + listener.getClass().getName());
                    allListener.add(listener);
                    allListnerArray = allListener.toArray(new FrameworkEventListener[allListener.size()]);
                }
                else
                {
                    List<FrameworkEventListener> eventList = eventMap.get(scope);
                    if (eventList == null)
                    {
                        eventList = new CopyOnWriteArrayList<FrameworkEventListener>();
                        Logger.debug.println("<f:FrameworkEventManager> scope:" + scope + " class:" + listener.getClass().getName());
                        eventMap.put(scope, eventList);
                    }
                    // List add allows duplicates, so registering one listener twice delivers each
                    // event to it twice.
                    eventList.add(listener);
                }
            }
        }
    }

    public synchronized void registFrameworkEventListener(FrameworkEventListener eventListener)
    {
        String[] scopes = StringUtil.split(eventListener.getEventScopes(), ",");
        for (String scope : scopes)
        {
            if (FrameworkEventListener.ALL_EVENT_CATCH.equals(scope))
            {
                if (allListener == null)
                    allListener = new CopyOnWriteArrayList<FrameworkEventListener>();
                Logger.info.println("<f:FrameworkEventManager> scope:ALL class:" + eventListener.getClass().getName());
                allListener.add(eventListener);
                allListnerArray = allListener.toArray(new FrameworkEventListener[allListener.size()]);
            }
            else
            {
                List<FrameworkEventListener> eventList = eventMap.get(scope);
                if (eventList == null)
                {
                    eventList = new CopyOnWriteArrayList<FrameworkEventListener>();
                    Logger.debug.println("<f:FrameworkEventManager> scope:" + scope + " class:" + eventListener.getClass().getName());
                    eventMap.put(scope, eventList);
                }
                eventList.add(eventListener);
            }
        }
    }

    /**
     * event listener가 등록되어 있는지 확인.
     *
     * @param scope String
     * @return boolean
     */
    public boolean existEventListener(String scope)
    {
        List<FrameworkEventListener> eventList = eventMap.get(scope);
        // Checks only the named scope; catch-all listeners are not counted.
        if (eventList != null && eventList.size() > 0)
            return true;
        return false;
    }

    public synchronized void unregistFrameworkEventListener(FrameworkEventListener eventListener)
    {
        // Scopes are read again from the listener at removal time, so they must match the ones
        // used when it registered.
        String[] scopes = StringUtil.split(eventListener.getEventScopes(), ",");
        for (String scope : scopes)
        {
            if (FrameworkEventListener.ALL_EVENT_CATCH.equals(scope))
            {
                if (allListener != null)
                {
                    Logger.info.println("<f:FrameworkEventManager> unregist scope:ALL class:" + eventListener.getClass().getName());
                    // remove drops one occurrence, so a listener registered twice stays once.
                    allListener.remove(eventListener);
                    allListnerArray = allListener.toArray(new FrameworkEventListener[allListener.size()]);
                }
            }
            else
            {
                List<FrameworkEventListener> eventList = eventMap.get(scope);
                if (eventList != null)
                {
                    // Removals from the cf.log scope are not logged.
                    if (!"cf.log".equals(scope))
                        Logger.debug.println("<f:FrameworkEventManager> unregist scope:" + scope + " class:" + eventListener.getClass().getName());
                    eventList.remove(eventListener);
                }
            }
        }
    }

    private synchronized FrameworkEventListener[] getFrameworkEventListenerArray()
    {
        if (allListnerArray == null)
            return null;
        // Returns a copy, so callers may use it while the array field is replaced.
        return allListnerArray.clone();
    }

    public Map<String, List> getEventMap()
    {
        return eventMap;
    }

    public void raiseEvent(String eventName, EventObject eventSource)
    {
        if (isFirstSearch)
        {
            isFirstSearch = false;
            try
            {
                // A missing bean leaves the field null and, since the flag is already cleared, is
                // not looked up again.
                clusteringEventService = (ClusteringEventService) CoreApplication.getInstance().getBean("fenlevex.clusteringEventService");
            }
            catch (BeanNotFoundException nf)
            {
                ;
            }
        }
        if (eventSource == null)
            eventSource = new EventObject();
        eventSource.setEventTime();
        SelectorPool selectorPool = CoreApplication.getInstance().getSelectorPool();

        // A propagating cluster message is sent through the clustering service in one job and
        // reaches no local listener here. With propagation off, or with no clustering bean, it is
        // delivered locally like any other event.
        if (clusteringEventService != null && FrameworkEvent.CLUSTERING_EVENT_MSG.equals(eventName) && eventSource.isPropagation())
        {
            selectorPool.addSelector(new EventRaiser(null, eventName, eventSource, clusteringEventService));
            return;
        }
        //모든 event listener를 알기 위해서 array형태로 처리함
        FrameworkEventListener[] eventListnerAll = getFrameworkEventListenerArray();
        if (eventListnerAll != null)
        {
            for (FrameworkEventListener listener : eventListnerAll)
            {
                // A listener in both the catch-all list and the named scope gets two jobs for the
                // same event.
                selectorPool.addSelector(new EventRaiser(listener, eventName, eventSource, null));
            }
        }

        List<FrameworkEventListener> eventList = eventMap.get(eventName);
        if (eventList != null)
        {
            // The copy-on-write iterator walks a snapshot, so listeners added or removed meanwhile
            // do not disturb this loop.
            Iterator<FrameworkEventListener> it = eventList.iterator();
            while (it.hasNext())
            {
                FrameworkEventListener listener = it.next();
                selectorPool.addSelector(new EventRaiser(listener, eventName, eventSource, null));
            }
        }
    }

    /**
     * Pool job that delivers one event to one listener or, when a clustering service is set, only
     * sends the event to the cluster.
     */
    private static class EventRaiser implements Selector
    {
        private FrameworkEventListener listener;
        private String eventName;
        private EventObject eventSource;
        private ClusteringEventService clusteringEventService;

        EventRaiser(FrameworkEventListener listener, String eventName, EventObject eventSource, ClusteringEventService clusteringEventService)
        {
            this.listener = listener;
            this.eventName = eventName;
            this.eventSource = eventSource;
            this.clusteringEventService = clusteringEventService;
        }

        public long runSelectJob() throws InterruptedException
        {
            if (clusteringEventService != null)
            {
                try
                {
                    clusteringEventService.send(eventSource);
                }
                catch (IOException ioe)
                {
                    // A send failure is logged and the job still ends normally.
                    Logger.err.println("<f:FrameworkEventManager> clustering event send error", ioe);
                }
                // Returns -1, the same value AbstractAutoReloadService returns once it is stopped.
                return -1;
            }
            listener.raiseEvent(eventName, eventSource);
            return -1;
        }
    }
}
