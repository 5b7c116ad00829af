/*
 * Records each page access twice. It goes into a per-session TransactionStatistics kept as a
 * session attribute and created on first use with the configured limit. It also goes into the
 * global webpage monitor when monitoring is enabled. The scope is fixed to webuser page access
 * whatever value is configured.
 */
package fenlevex.service.event.listener;

import fenlevex.service.event.EventObject;
import fenlevex.service.performance.PerformanceMonitor;
import fenlevex.service.performance.TransactionStatistics;

import javax.servlet.http.HttpSession;

public class PerformanceCheckListener extends AbstractFrameworkEventListener {
    private int maxTpsPerUser = 200;

    public void setMaxTpsPerUser(int maxTpsPerUser) {
        this.maxTpsPerUser = maxTpsPerUser;
    }
    
    /**
     * This overrides the inherited getter, so setEventScopes has no effect on what is returned.
     */
    public String getEventScopes(){
        return "cf:webuserWebpageAccess";
    }

    public void raiseEvent(String eventName, EventObject eventSource) {
        HttpSession session = eventSource.getSession();
        TransactionStatistics ts = null;
        try{
            ts = (TransactionStatistics) session.getAttribute("TransactionStatistics");
        }catch(RuntimeException re){
            // if session is invalidate, nothing to do.
            return;
        }
        if (ts == null) {
            ts = new TransactionStatistics();
            // This is the threshold isOverLoad uses. With the default 200, the session becomes
            // overloaded above 200 and recovers below 100.
            ts.setMaxTpm(maxTpsPerUser);
            session.setAttribute("TransactionStatistics", ts);
        }

        long eventTime = eventSource.getEventTime();
        ts.addCounting(eventTime, eventSource.getElapseTime());
        
        
        PerformanceMonitor pm = PerformanceMonitor.getInstance(PerformanceMonitor.WEBPAGE);
        if(pm!=null){
            pm.getTransactionStatistics().addCounting(eventTime, eventSource.getElapseTime());
        }
    }
}
