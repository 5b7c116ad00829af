/*
 * Counts each event whose "cf.df" value is present and does not start with "system/" into the BLD
 * monitor's shared statistics, using the event's time and elapsed time.
 */
package fenlevex.service.event.listener;

import fenlevex.service.event.EventObject;
import fenlevex.service.performance.PerformanceMonitor;

public class BldProcessEventListener extends AbstractFrameworkEventListener {
    private PerformanceMonitor pm;

    public void raiseEvent(String eventName, EventObject eventSource) {
        // The monitor is looked up lazily and cached. getInstance returns null while monitoring is
        // disabled, so the lookup is tried again on later events.
        if(pm==null){
            pm = PerformanceMonitor.getInstance(PerformanceMonitor.BLD);
        }
        long eventTime = eventSource.getEventTime();
        if(pm!=null){
            String bldName = (String) eventSource.get("cf.df");
            if(bldName==null) return;

            if(bldName.indexOf("system/")==0) return; // framework 내부에서 동작하는 것은 삭제한다.
            
            pm.getTransactionStatistics().addCounting(eventTime, eventSource.getElapseTime());
        }
    }
}
