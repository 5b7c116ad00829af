/*
 * Holds the process-wide log writers as static, reassignable fields, one per category. Each starts
 * as a ConsoleLoggerWriter on standard output, or on standard error for err and warn, with its
 * category mark. getLogId and getLogMark translate the same numeric mode codes into a category
 * name and a mark, and those marks match the ones given to the console writers. JsonView wraps a
 * request or object and renders it as labelled JSON text only when toString is called.
 */
package fenlevex.log;

import fenlevex.util.JSONUtil;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public final class Logger {
    
    public static final String DEFAULT_LOG_TIME_FORMAT = "yyyyMMdd HHmmssSSS";

    /**
     * Codes 0 to 5 and 10 to 12 have names; any other code, including 6 to 9, yields an empty
     * string rather than null.
     */
    static String getLogId(int mode) {
        String logId = null;
        switch (mode) {
            case 0:
                logId="sys";
                break;
            case 1:
                logId="err";
                break;
            case 2:
                logId="warn";
                break;
            case 3:
                logId="info";
                break;
            case 4:
                logId="debug";
                break;
            case 5:
                logId="user";
                break;
            case 10:
                logId="sql";
                break;
            case 11:
                logId="packet";
                break;
            case 12:
                logId="monitor";
                break;
            default:
                logId="";
                break;
        }
        return logId;
    }

    /**
     * Uses the same codes as getLogId, so mode 10 gives "sql" there and "<Q>" here, the mark the
     * sql writer prints.
     */
    static String getLogMark(int mode) {
        String mark = null;
        switch (mode) {
            case 0:
                mark="<S>";
                break;
            case 1:
                mark="<E>";
                break;
            case 2:
                mark="<W>";
                break;
            case 3:
                mark="<I>";
                break;
            case 4:
                mark="<D>";
                break;
            case 5:
                mark="<U>";
                break;
            case 10:
                mark="<Q>";
                break;
            case 11:
                mark="<P>";
                break;
            case 12:
                mark="<M>";
                break;
            default:
                mark="";
                break;
        }
        return mark;
    }    

    public static class JsonView {
         public static final int REQUEST_PARAM = 0;
         public static final int REQUEST_ATTR = 1;
         public static final int REQUEST_INFO = 2;
         public static final int BLD_INPUT = 4;
         public static final int BLD_OUTPUT = 5;

         
         private Object obj;
         private int mode;
         /**
          * Left empty by the two-argument constructor, so a BLD view then starts "JSON  BLD_INPUT"
          * with two spaces.
          */
         private String postfix = "";
         
         public JsonView(Object obj, int mode) {
            this.obj = obj;
            this.mode = mode;
        }
         
        public JsonView(Object obj, int mode, String postfix) {
             this.obj = obj;
             this.mode = mode;
             this.postfix = postfix;
         }
         
        /**
         * Every text starts with "JSON", a label and a newline; the request modes end their label
         * with a colon and ignore postfix.
         */
        public String toString() {
            Object jsonObj = obj;
            String keyName ="";
            HttpServletRequest req;
            Map map;
            switch (mode) {
                case REQUEST_PARAM:
                    keyName="REQUEST_PARAM";
                    return "JSON " + keyName + "\n" + JSONUtil.getJSONText(jsonObj);
                case REQUEST_ATTR:
                    keyName="REQUEST_ATTR:";
                    // obj must be an HttpServletRequest here, as in REQUEST_INFO, or the cast
                    // throws ClassCastException.
                    req=(HttpServletRequest)obj;

                    map = new HashMap();
                    for (Enumeration e = req.getAttributeNames();e.hasMoreElements();) {
                        String key = e.nextElement().toString();
                        // skip the view body and web element attributes
                        if(!("coreview.body".equals(key) || key.indexOf("we:webElmnt")==0)) {
                            Object result = req.getAttribute(key);
                            // Only String values are kept as they are; any other object becomes
                            // its class name, such as "class:java.lang.Integer", and null becomes
                            // an empty string.
                            if(result instanceof String) {
                                map.put(key, result);
                            } else if(result!=null) {
                                map.put(key, "class:"+result.getClass().getName());
                            } else {
                                map.put(key, "");
                            }
                        }                                          
                    }
                    jsonObj = map;
                    return "JSON " + keyName + "\n" + JSONUtil.getJSONText(jsonObj);
                case REQUEST_INFO:
                    keyName="REQUEST_INFO:";
                    req=(HttpServletRequest)obj;
                    map = new HashMap();
                    map.put("remoteAddr", req.getRemoteAddr());
                    map.put("contentType", req.getContentType());
                    map.put("method", req.getMethod());
                    map.put("protocol", req.getProtocol());
                    
                    jsonObj = map;
                    return "JSON " + keyName + "\n" + JSONUtil.getJSONText(jsonObj);
                case BLD_INPUT:
                     keyName="BLD_INPUT";
                     // With postfix "in" the text begins "JSON in BLD_INPUT", followed by the
                     // object's JSON on the next line.
                     return "JSON " + postfix + " " + keyName + "\n" + JSONUtil.getJSONText(jsonObj);
                case BLD_OUTPUT:
                    keyName="BLD_OUTPUT";
                    return "JSON " + postfix + " " + keyName + "\n" + JSONUtil.getJSONText(jsonObj);
                // Mode 3 has no case, so it and any unknown mode give an empty string.
                default:
                    return "";
             }
        }
    }
    

    /**
     * Each mark repeats the one getLogMark returns for that category.
     */
    public static LoggerWriter sys = new ConsoleLoggerWriter(System.out, "<S>");
    public static LoggerWriter err = new ConsoleLoggerWriter(System.err, "<E>");
    public static LoggerWriter warn = new ConsoleLoggerWriter(System.err, "<W>");
    public static LoggerWriter info = new ConsoleLoggerWriter(System.out, "<I>");
    public static LoggerWriter debug = new ConsoleLoggerWriter(System.out, "<D>");
    public static LoggerWriter user = new ConsoleLoggerWriter(System.out, "<U>");
    public static LoggerWriter sql = new ConsoleLoggerWriter(System.out, "<Q>");
    public static LoggerWriter packet = new ConsoleLoggerWriter(System.out, "<P>");
    /**
     * Sends output through DummyLoggerWriter, which raises framework events instead of writing to
     * the console.
     */
    public static LoggerWriter dummy = new DummyLoggerWriter();
    public static LoggerWriter mon = new ConsoleLoggerWriter(System.out, "<M>");
	
    private Logger() {
    }

    /**
     * Sets every writer except dummy to null, so any later call through a cleared field throws
     * NullPointerException until the field is reassigned.
     */
    public static void clear() {
        sys = null;
        info = null;
        err = null;
        debug = null;
        warn = null;
        sql = null;
        mon = null;
        user = null;
        packet = null;
    }

}
