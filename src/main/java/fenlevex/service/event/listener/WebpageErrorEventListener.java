/*
 * Reports request errors. It builds a message from the full URL, the method, the client address,
 * every request parameter, every session attribute and the exception's stack trace, then prints it
 * to the chosen logger. When recordDb is set, it also stores a trimmed copy as a type "E" row
 * through system/msg/insertLog. Events without a request are ignored. The logger defaults to the
 * monitor log and can be replaced by id.
 */
package fenlevex.service.event.listener;

import fenlevex.data.DataSet;
import fenlevex.data.InteractionBean;
import fenlevex.log.Logger;
import fenlevex.log.LoggerFactory;
import fenlevex.log.LoggerWriter;
import fenlevex.service.event.EventObject;
import fenlevex.util.DateTime;
import fenlevex.util.URLUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.sql.Timestamp;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class WebpageErrorEventListener extends AbstractFrameworkEventListener {
    private boolean recordDb = false;
    private String thisServerIp = null;
    private LoggerWriter logger = Logger.mon;
    

    public void setRecordDb(boolean recordDb) {
        this.recordDb = recordDb;
    }
    
    public void setLogId(String logId) {
        LoggerWriter log=LoggerFactory.getLoggerWriter(logId);
        // An unknown id leaves the current logger unchanged instead of nulling it.
        if(log!=null)this.logger=log;
    }
    
    public void raiseEvent(String eventName, EventObject eventSource) {
        Exception ee = eventSource.getException();
        HttpServletRequest req = eventSource.getRequest();
        if (req == null)
            return;

        String msg = null;
        String clientIp = null;
        // The message is built when either output needs it, because insertLog takes msg and
        // clientIp from here.
        if (logger.isPrintMode()||recordDb) {
            StringBuffer buf = URLUtil.getFullUrl(req);
            clientIp = req.getRemoteAddr();
            buf.append("\n*REQUEST[" + req.getMethod() + "] " + clientIp);

            Enumeration e = req.getParameterNames();
            while (e.hasMoreElements()) {
                String k = e.nextElement().toString();
                buf.append("\n").append(k).append(" [").append(
                        req.getParameter(k)).append("]");
            }

            // The no-argument getSession() returns the existing session or creates one. Each
            // attribute is written using its toString value.
            HttpSession session = req.getSession();
            if(session!=null){
                e = req.getSession().getAttributeNames();
                while (e.hasMoreElements()) {
                    String k = e.nextElement().toString();
                    buf.append("\n*SESSION:").append(k).append(" [").append(
                            req.getSession().getAttribute(k)).append("]");
                }
            }

            StringWriter sw = new StringWriter();
            // The event's exception must be non-null whenever this branch runs; its full stack
            // trace goes into the message.
            ee.printStackTrace(new PrintWriter(sw));
            buf.append("\n*EXCEPTION\n").append(sw.toString());

            msg = buf.toString();
            logger.println("URL ERROR\n" + msg);
        }
        if(recordDb){
            insertLog(eventSource, msg, clientIp);
        }
    }

    private void insertLog(EventObject eventSource, String msg, String clientIp) {
        HttpServletRequest req = eventSource.getRequest();
        try {
            if (thisServerIp == null) {
                thisServerIp = InetAddress.getLocalHost().getHostAddress();
            }
            String title = URLUtil.getFullUrl(req).toString();
            // The title is capped at 200 characters and the message at 2000. For example, a
            // 2500-character message keeps its first 2000 characters.
            if(title.length()>200) title=title.substring(0, 200);
            if( msg.length()>2000) msg= msg.substring(0,2000);
            DataSet inputDs = new DataSet();
            inputDs.put("SERVERID", thisServerIp);
            inputDs.put("TSDATE", DateTime.getFormatString("yyyyMMdd"));
            inputDs.put("TSTIME", DateTime.getFormatString("HHmmss"));            
            inputDs.put("TYPE", "E");
            inputDs.put("TITLE", title);            
            inputDs.put("MSG", msg);
            inputDs.put("TS", new Timestamp(eventSource.getEventTime()));
            // Unlike delay rows, error rows also carry the client address.
            inputDs.put("CLIENT_IP", clientIp);
            InteractionBean interact = new InteractionBean();
            interact.execute("system/msg/insertLog", inputDs);
        } catch (Exception re) {
            Logger.err.println("insert performance log - error", re);
        }
    }

}
