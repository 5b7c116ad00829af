/*
 * Front servlet that dispatches /{servlet}/{command} requests to commands from the CommandManager
 * bean, and answers a bare path with an XML report of framework, JVM, thread, statistics, service
 * and adapter state. init fetches the manager and an optional servlet-wide WebAuthorizer, then
 * calls init on every registered command. Each request picks its command from the first path
 * segment and applies the command's own authorizer, or else the servlet-wide one. It stores the
 * client IP and request in ThreadSession for the call and clears that session afterwards, even
 * when the command throws.
 */
package corelogic.servlet;

import fenlevex.Configuration;
import fenlevex.CoreApplication;
import fenlevex.data.XmlDataSet;
import fenlevex.log.Logger;
import fenlevex.security.WebAuthorizer;
import fenlevex.service.Service;
import fenlevex.service.performance.PerformanceMonitor;
import fenlevex.service.session.ThreadSession;
import fenlevex.util.DateTime;
import fenlevex.util.NumericUtil;
import fenlevex.util.StringUtil;
import fenlevex.xml.DOMWriter;

import corelogic.spi.adapter.ResourceAdapter;
import corelogic.spi.management.AdapterManagementService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GateControlServlet extends HttpServlet {
    private static final long serialVersionUID = -136403300471860749L;
    private final static String LOG_ID = "<l:GateControlServlet> ";

    /**
     * Transient fields are assigned only in init, so a deserialized instance holds nulls here
     * until init runs again.
     */
    private transient CommandManager manager;
    /**
     * Set at most once, from the first routed request whose URI contains the page text. While it
     * stays null, later requests retry.
     */
    private String servletAliasName;
    /**
     * Servlet-wide authorizer. It is null when the bean lookup threw, and then bare-path requests
     * fall back to the loopback or time-based key check.
     */
    private transient WebAuthorizer author;

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        // Only commands registered in the map at this point get init called below.
        manager = (CommandManager) CoreApplication.getInstance().getBean("corelogic.httpCommandManager");
        //WebAuthorizer bean은 없을 수도 있음.
        try {
            // A failure here is logged and leaves author null rather than failing servlet init.
            author = (WebAuthorizer) CoreApplication.getInstance().getBean("corelogic.httpWebAuthorizer");
        } catch (Exception e) {
            Logger.err.println(LOG_ID + "WebAuthorizer error");
        }

        //Initalize Commands
        HttpServletCommand[] commands = manager.getAllCommand();
        for (HttpServletCommand command : commands) {
            // Every command, including the defaults added by setCommandMap, receives the same
            // servlet config.
            command.init(config);
        }
    }

    /**
     * <code>
     * /{servletname}/{command}
     * ex1) /gate/comp?list=wsc,wsc.min
     * ex2) /gate
     * </code>
     */
    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
            IOException {
        // Must run before any parameter is read; otherwise the container has already decoded the
        // body with its default charset.
        req.setCharacterEncoding(Configuration.getInstance().getTargetEncoding());

        String pathInfo = req.getPathInfo();
        // Null path info or a lone "/" names no command, so the info report is served instead of a
        // dispatch.
        if (pathInfo == null || pathInfo.length() < 2) {
            //보안 조건이 없으면 시간 기반 key 확인 후 정보 출력
            //--------------------------------------------------------
            if (author != null) {
                // A null command name marks the info report. A false result ends the request
                // without writing anything here.
                if (!author.authorize(req, resp, null))
                    return;
            } else {
                //localhost에서는 key 없이 동작하게 한다.
                if (!isLoopbackAddress(req.getRemoteAddr())) {
                    try {
                        int mm = Integer.parseInt(DateTime.getFormatString("MM")); //:01~12      
                        // The parameter name is 2 to the power of month+1, so March (03) gives 16
                        // and December (12) gives 8192.
                        mm = (int) Math.pow(2, mm + 1);

                        // Despite its name, dd holds the current minute. Its digits are swapped
                        // and their sum added, so minute 37 gives 73 + 10 = 83 and minute 05 gives
                        // 50 + 5 = 55.
                        int dd = Integer.parseInt(DateTime.getFormatString("mm")); //:0~59     
                        int first = dd / 10;
                        int second = dd - (first * 10);
                        int newNum = (second * 10) + first + (second + first);

                        // A missing parameter yields null, which never equals the expected text,
                        // so the form below is shown.
                        String val = req.getParameter(String.valueOf(mm));
                        if (!String.valueOf(newNum).equals(val)) {
                            // Builds a hint from the minute, the client address and a fixed
                            // suffix, with some digits replaced by letters. It returns the hint
                            // prefilled in a POST form whose field already has the expected
                            // parameter name.
                            String z = DateTime.getFormatString("mm") + " " + StringUtil.replaceStr(req.getRemoteAddr(), ".", " ") + " 57";
                            z = StringUtil.replaceStr(z, "0", "Q");
                            z = StringUtil.replaceStr(z, "2", "E");
                            z = StringUtil.replaceStr(z, "5", "O");
                            z = StringUtil.replaceStr(z, "6", "U");
                            z = StringUtil.replaceStr(z, "8", "B");
                            z = StringUtil.replaceStr(z, "7", "L");
                            resp.setContentType("text/html");
                            resp.getWriter().println("<html><body><form action='?' method='POST'><input type='text' name='" + mm + "' value='" + z + "'/></form></body></html>");
                            return;
                        }
                    } catch (Exception e) {
                        // Any failure during the key check ends the request with nothing written,
                        // rather than an error page.
                        return;
                    }
                }
            }

            viewInfo(req, resp);
            return;
        }

        // Passes the servlet-wide authorizer to commands as a request attribute under its bean
        // name.
        if (author != null)
            req.setAttribute("corelogic.httpWebAuthorizer", author);

        // Drops the leading slash: path info "/comp/x" gives "comp/x" here and the command name
        // "comp" below.
        String page = pathInfo.substring(1);
        if (servletAliasName == null) {
            try {
                String reqUri = req.getRequestURI();
                // The alias is the URI up to the slash before the page, so "/app/gate/comp" gives
                // "/app/gate". If the page text is missing from the URI, indexOf returns -1 and
                // substring throws; that exception is swallowed.
                servletAliasName = reqUri.substring(0, reqUri.indexOf(page) - 1);
                Logger.info.println(LOG_ID + "servlet Alias : " + servletAliasName);
            } catch (IndexOutOfBoundsException ee) {
            }
        }

        //command name은 첫 번째 path 구간
        int idx = page.indexOf('/');
        // Only the first segment selects the command, and the rest of the path stays in the path
        // info for the command to read. With idx 0, as for path "//x", the whole "/x" is used as
        // the name.
        if (idx > 0)
            page = page.substring(0, idx);

        String commandName = page;
        HttpServletCommand command = manager.getCommand(commandName);
        if (command == null) {
            //command를 찾지 못하였을때 
            throw new ServletException(commandName + " command is not exist");
        }

        //각 Command Level의 WebAithorizer가 있으면 개별 적용하개.
        WebAuthorizer wAuthor = command.getWebAithorizer();
        // A command-level authorizer replaces the servlet-wide one entirely; the two are not
        // combined.
        if (wAuthor == null) {
            wAuthor = author; //관리자 설정 Defaults WebAithorizer
        }

        // When both authorizers are null, the command runs with no authorization step.
        if (wAuthor != null) {
            if (!wAuthor.authorize(req, resp, commandName))
                return;
        }

        // Requests to terminal are left out of the debug log.
        if (!"terminal".equals(commandName))
            Logger.debug.println(LOG_ID + "commandName:" + commandName);

        // These entries are readable by any code the command calls on this request thread.
        ThreadSession.getInstance().setAttribute("ID:clientIp", req.getRemoteAddr());
        ThreadSession.getInstance().setAttribute("ID:request", req);

        try {
            command.service(req, resp);
        } finally {
            // Clearing in finally stops this request's IP and request object from carrying over to
            // the next request served on the same container thread.
            ThreadSession.getInstance().clear();
        }
    }

    //View Framework Information
    private void viewInfo(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Logger.info.println(LOG_ID + "view Framework Informantion " + req.getRemoteAddr());
        // The report is built path by path in an XmlDataSet and written to the response only at
        // the end, so an exception midway leaves the body empty.
        resp.setContentType("text/xml; charset=utf-8");

        CoreApplication c = CoreApplication.getInstance();
        XmlDataSet xds = new XmlDataSet();

        xds.add("/information", null);
        xds.add("/information/name", "FenleVex");
        xds.add("/information/verdor", "Example Vendor, Inc.");
        xds.add("/information/version", c.getVersionInfo());
        xds.add("/information/http-request-encoding", req.getCharacterEncoding());
        xds.add("/information/jvm/java-version", System.getProperty("java.version"));
        xds.add("/information/jvm/java-vendor", System.getProperty("java.vm.vendor"));
        xds.add("/information/jvm/os-name", System.getProperty("os.name"));
        xds.add("/information/jvm/file-encoding", System.getProperty("file.encoding"));
        // sun.arch.data.model is not defined on every JVM, in which case System.getProperty
        // returns null for this entry.
        xds.add("/information/jvm/data-bit", System.getProperty("sun.arch.data.model"));

        long freeMem = Runtime.getRuntime().freeMemory();
        long totalMem = Runtime.getRuntime().totalMemory();

        xds.add("/information/jvm", null);
        xds.add("/information/jvm/totalMemory", totalMem);
        // Used memory is measured within the currently allocated heap (total minus free), not
        // against the maximum heap size.
        xds.add("/information/jvm/usedMemory", totalMem - freeMem);
        xds.add("/information/jvm/freeMemory", freeMem);

        xds.add("/information/framework-properties", null);
        String[] keys = c.getAttributeKeyArray();
        int seq = 1;
        for (String keyName : keys) {
            String keyValue = c.getAttributeText(keyName);
            xds.add("/information/framework-properties/property", null);
            // Each property element is added first and then addressed by its 1-based position, so
            // seq must equal the number of elements added so far under this parent.
            String xpath = "/information/framework-properties/property[" + seq + "]";
            xds.put(xpath + "/@key", keyName);
            xds.put(xpath + "/@value", keyValue);
            seq++;
        }
        
        // System properties and a thread dump are added only for the exact values properties=true
        // or threaddump=true. The comparison is case-sensitive, so "TRUE" is ignored.
        if ("true".equals(req.getParameter("properties"))) {
            xds.add("/information/system-properties", null);
            Enumeration<Object> propertyKeys = System.getProperties().keys();
            int propertySeq = 1;
            while (propertyKeys.hasMoreElements()) {
                String key = (String) propertyKeys.nextElement();
                xds.add("/information/system-properties/property", null);
                String xpath = "/information/system-properties/property[" + propertySeq + "]";
                xds.put(xpath + "/@key", key);
                xds.put(xpath + "/@value", System.getProperty(key));
                propertySeq++;
            }
        }
            
        if ("true".equals(req.getParameter("threaddump"))) {
            Map<Thread,StackTraceElement[]> m = Thread.getAllStackTraces();
            StringBuffer buf = new StringBuffer();
            Iterator entries = m.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<Thread,StackTraceElement[]> e = (Map.Entry) entries.next();
                Thread t = e.getKey();
                StackTraceElement[] stes = e.getValue();
                // Each thread gets one header line with id, name, class, state and priority, plus
                // only the flags that hold. One tab-indented line per frame follows, showing
                // class, file and line but not the method name.
                buf.append("#" + t.getId() + " Thread[" + t.getName() + "] " + t.getClass().getName() + " " + t.getState().toString() + " (" + t.getPriority() + ") " + getText("daemon",t.isDaemon()) + " " + getText("dead",!t.isAlive()) + " " + getText("interrupted",t.isInterrupted()));
                buf.append("\n");
                
                for (StackTraceElement ste : stes) {
                    buf.append("\t" + ste.getClassName() + "(" + ste.getFileName() + ":" + ste.getLineNumber() + ")");
                    buf.append("\n");
                }
            }
            
            xds.add("/information/thread-dump", buf.toString());
        }

        xds.add("/information/statistics", null);
		// Statistics appear only for the "webpage" and "bld" monitors, and a block is left out
		// when getInstance returns null. Values have three decimals, e.g. 1234.5 becomes
		// "1,234.500".
		PerformanceMonitor pm = PerformanceMonitor.getInstance("webpage");
		if (pm != null) {
		    xds.add("/information/statistics/webpage/currentTPS",NumericUtil.format(pm.getCurrentTPS(), "#,##0.000"));
		    xds.add("/information/statistics/webpage/maxTPS",NumericUtil.format(pm.getMaxTPS(), "#,##0.000"));
		    xds.add("/information/statistics/webpage/avgTPS",NumericUtil.format(pm.getAvgTPS(), "#,##0.000"));
		}
		pm = PerformanceMonitor.getInstance("bld");
        if (pm != null) {
            xds.add("/information/statistics/bld/currentTPS",NumericUtil.format(pm.getCurrentTPS(), "#,##0.000"));
            xds.add("/information/statistics/bld/maxTPS",NumericUtil.format(pm.getMaxTPS(), "#,##0.000"));
            xds.add("/information/statistics/bld/avgTPS",NumericUtil.format(pm.getAvgTPS(), "#,##0.000"));
        }
        
        xds.add("/information/thread-selectorPool", null);
        // The three pool figures come from separate calls, so they can reflect slightly different
        // moments.
        xds.add("/information/thread-selectorPool/currentJobQueueSize", c.getSelectorPool().getJobQueueSize());
        xds.add("/information/thread-selectorPool/currentPoolThreadSize", c.getSelectorPool().getPoolThreadSize());
        xds.add("/information/thread-selectorPool/currentRunningObjectSize", c.getSelectorPool().getRunningObjectCount());
        xds.add("/information/thread-selectorPool/jvm-thread-activeCount", Thread.activeCount());
               
        //Service Info
        xds.add("/information/services", null);
        Service[] services = c.getServiceManager().getServiceArray();
        // Uses the same add-then-index pattern as the framework properties, with seq1 reset for
        // each list.
        int seq1 = 1;
        for(Service service : services) {
            xds.add("/information/services/service", null);
            String path = "/information/services/service[" + seq1 + "]";
            xds.put(path + "/@name" , service.getName());
            xds.put(path + "/@class" , service.getClass().getName());
            xds.put(path + "/@status" , service.getStatusText());
            seq1++;
        }
        
        //Resource Adapter
        AdapterManagementService ags = (AdapterManagementService) c.getBean("corelogic.adapterService");
        ResourceAdapter[] ads = ags.getResourceAdapterArray();
        xds.add("/information/resource-adapters", null);
        seq1 = 1;
        // Each adapter contributes its name, the class of its connection factory and its processor
        // class name.
        for (ResourceAdapter adapter : ads) {
            xds.add("/information/resource-adapters/adapter", null);
            String path = "/information/resource-adapters/adapter[" + seq1 + "]";
            xds.put(path + "/@adapter-name",adapter.getName());
            xds.put(path + "/@class-name",adapter.getConnectionFactory().getClass().getName());
            xds.put(path + "/@processor-class",adapter.getProcessorClassName());
            seq1++;
        }
        
        //Finish
        //--------------------------------
        DOMWriter writer = new DOMWriter(resp.getWriter());
        writer.print(xds.getDocument());
    }    
    
    /**
     * Returns the label only when the flag holds. Unset flags leave blank gaps between the spaces
     * of the thread header line.
     */
    private static String getText(String title, boolean isRight) {
        if (isRight)
            return title;
        return "";
    }

    /**
     * Null or empty addresses count as remote. An IP literal is parsed by getByName without a DNS
     * lookup, and an address it cannot resolve also counts as remote.
     */
    private static boolean isLoopbackAddress(String addr) {
        if (addr == null || addr.length() == 0)
            return false;
        try {
            return InetAddress.getByName(addr).isLoopbackAddress();
        } catch (UnknownHostException e) {
            return false;
        }
    }
}
