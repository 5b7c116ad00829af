/*
 * Base for event listeners: it holds a scope string and registers itself with a manager when one
 * is set, leaving subclasses to implement raiseEvent, which receives an event name and its
 * EventObject.
 */
package fenlevex.service.event.listener;

import fenlevex.service.event.EventObject;
import fenlevex.service.event.FrameworkEventListener;
import fenlevex.service.event.FrameworkEventManager;

public abstract class AbstractFrameworkEventListener implements FrameworkEventListener {
    private String eventScopes;
    
    public String getEventScopes() {
        return eventScopes;
    }
    public void setEventScopes(String eventScopes) {
        this.eventScopes = eventScopes;
    }
    
    
    // registers this listener with the given manager
    public void setFrameworkEventManager(FrameworkEventManager manager) {
        // A null manager throws NullPointerException here.
        manager.registFrameworkEventListener(this);
    }

    public abstract void raiseEvent(String eventName, EventObject eventSource);


}
