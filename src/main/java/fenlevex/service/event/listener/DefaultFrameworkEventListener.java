/*
 * Writes each event's name to the debug log, framed by asterisks, and does nothing else with the
 * event.
 */
package fenlevex.service.event.listener;

import fenlevex.log.Logger;
import fenlevex.service.event.EventObject;

public class DefaultFrameworkEventListener extends AbstractFrameworkEventListener {

    public void raiseEvent(String eventName, EventObject eventSource) {
           Logger.debug
           .println("Event Listen ***************[" + eventName
                   + "] *****************************");
    }

}
