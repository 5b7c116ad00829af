/*
 * Reports process delay events. When the monitor log prints, it writes the thread id, description
 * and message. When recordDb is set, it also stores the description and message as a type "D" row
 * through the system/msg/insertLog interaction. Database failures go to the error log and never
 * reach the caller.
 */
package fenlevex.service.event.listener;

import fenlevex.data.DataSet;
import fenlevex.data.InteractionBean;
import fenlevex.log.Logger;
import fenlevex.service.event.EventObject;
import fenlevex.util.DateTime;

import java.net.InetAddress;
import java.sql.Timestamp;

public class ProcessDelayEventListener extends AbstractFrameworkEventListener {
    private boolean recordDb = false;
    private String thisServerIp = null;

    public void setRecordDb(boolean recordDb) {
        this.recordDb = recordDb;
    }

    public void raiseEvent(String eventName, EventObject eventSource) {
        if(Logger.mon.isPrintMode()){
        
            // Unboxing "threadId" to long throws NullPointerException if the event lacks it, so
            // delay events must carry that key whenever monitor printing is on.
            long threadId = (Long) eventSource.get("threadId");
            String description = (String) eventSource.get("description");            
            String msg = (String) eventSource.get("msg");            

            Logger.mon.println(threadId + " " + description + System.getProperty("line.separator") + msg);
        }
        
        if(recordDb){
           insertLog(eventSource); 
        }
    }

    private void insertLog(EventObject eventSource) {
        try {
            // The local address is resolved once and cached. If resolution throws, the catch below
            // logs it and the next event tries again.
            if (thisServerIp == null) {
                thisServerIp = InetAddress.getLocalHost().getHostAddress();
            }
            String description = (String) eventSource.get("description");
            String msg = (String) eventSource.get("msg");
            DataSet inputDs = new DataSet();
            inputDs.put("SERVERID", thisServerIp);
            inputDs.put("TSDATE", DateTime.getFormatString("yyyyMMdd"));
            inputDs.put("TSTIME", DateTime.getFormatString("HHmmss"));            
            inputDs.put("TYPE", "D");
            inputDs.put("TITLE", description);            
            inputDs.put("MSG", msg);
            inputDs.put("TS", new Timestamp(eventSource.getEventTime()));
            InteractionBean interact = new InteractionBean();
            interact.execute("system/msg/insertLog", inputDs);
        } catch (Exception re) {
            Logger.err.println("insert performance log - error", re);
        }
    }


}
