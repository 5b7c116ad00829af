/*
 * Carries one framework event: a string-keyed value map, timing, and an optional request, session
 * and exception. The request, session and exception are transient, so only the map, the times, the
 * propagation flag and the id survive serialization. Each loaded copy of the class draws its own
 * random ID, and an event keeps the ID of the JVM that built it, which lets isLocalEvent() tell
 * local events from deserialized foreign ones. setRequest() keeps a detached snapshot of the
 * request rather than the live object.
 */
package fenlevex.service.event;

import fenlevex.security.impl.FenlevexSecurityWrapperRequest;
import fenlevex.util.CollectionFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

public class EventObject implements Serializable
{
    /**
     * Map key under which the one-argument constructor stores its value.
     */
    public final static String DEFAULT_KEY = "cf.df";

    //이 클래스를 개별 머신에서 유니크하게 구별짓기 위한 코드
    public final static double ID = Math.random();

    /**
     * Set when the event is built; stays 0 with the long constructor.
     */
    private long prepareEventTime = 0;
    /**
     * Stamped by setEventTime(), which the event manager calls on every raise.
     */
    private long eventTime = 0;
    private transient HttpServletRequest request;
    private transient HttpSession session;
    private transient Exception exception;
    private boolean isPropagation = true;
    private Map<String, Object> eventMap = CollectionFactory.getDefaultMap();
    private double id;

    public EventObject()
    {
        prepareEventTime = System.currentTimeMillis();
        id = ID;
    }

    public EventObject(Object defaultEventValue)
    {
        prepareEventTime = System.currentTimeMillis();
        eventMap.put(DEFAULT_KEY, defaultEventValue);
        id = ID;
    }

    public EventObject(long eventTime)
    {
        // prepareEventTime stays 0 here, so getElapseTime() returns the event time itself.
        this.eventTime = eventTime;
        id = ID;
    }

    public boolean isLocalEvent()
    {
        if (id == ID)
            return true;
        return false;
    }

    public void setEventTime()
    {
        eventTime = System.currentTimeMillis();
    }

    public long getElapseTime()
    {
        // Time between construction and the last setEventTime(); for example, prepared at 1000 ms
        // and raised at 1250 ms gives 250.
        return eventTime - prepareEventTime;
    }

    /**
     * get event time
     * @return long
     */
    public long getEventTime()
    {
        return eventTime;
    }

    public Object get(String key)
    {
        return eventMap.get(key);
    }

    public Object put(String key, Object value)
    {
        // Null values are not stored and any existing mapping is left as is; the call then returns
        // null.
        if (value == null)
            return null;
        return eventMap.put(key, value);
    }

    public HttpServletRequest getRequest()
    {
        return request;
    }

    public void setRequest(HttpServletRequest request)
    {
        // The wrapper copies the URL, parameters, session, method, query string and remote address
        // when it is built, so those getters never read the original request again.
        this.request = new DumpHttpServletRequest(request);
    }

    /**
     * get session
     * @return HttpSession
     */
    public HttpSession getSession()
    {
        return session;
    }

    public void setSession(HttpSession session)
    {
        this.session = session;
    }

    public Exception getException()
    {
        return exception;
    }

    public void setException(Exception exception)
    {
        this.exception = exception;
    }


    public boolean isPropagation()
    {
        return isPropagation;
    }

    public void setPropagation(boolean isPropagation)
    {
        this.isPropagation = isPropagation;
    }

    /**
     * Request wrapper that captures selected values once and answers those getters from the
     * copies.
     */
    private static class DumpHttpServletRequest extends HttpServletRequestWrapper
    {
        private StringBuffer requestURL;
        private ArrayList parameterNames;
        private Map parameterMap;
        private HttpSession session;
        private String method;
        private String queryString;
        private String remoteAddr;
        /**
         * Source of the copy; it is set to null once init() has run, which makes later init()
         * calls do nothing.
         */
        private HttpServletRequest request;

        private DumpHttpServletRequest(HttpServletRequest req)
        {
            super(req);
            try
            {
                // Reads the security wrapper's inner request; any other request type fails the
                // cast and is handled below.
                request = ((FenlevexSecurityWrapperRequest) req).getHttpServletRequest();
            }
            catch (Exception e)
            {
                // not wrapped by the security manager: its body stays for its servlet, so its parameters are not read
                request = req;
                parameterNames = new ArrayList();
            }
            init();
        }

        private void init()
        {
            if (request != null)
            {
                this.requestURL = request.getRequestURL();
                if (parameterNames == null)
                    this.parameterNames = Collections.list(request.getParameterNames());
                // Values come from getParameterMap() for each captured name; with the empty name
                // list from the fallback path, the map stays empty.
                parameterMap = new HashMap();
                for (Object key : parameterNames)
                {
                    parameterMap.put(key, request.getParameterMap().get(key));
                }
                // getSession() with no argument creates a session when none exists.
                this.session = request.getSession();
                this.method = request.getMethod();
                this.queryString = request.getQueryString();
                remoteAddr = request.getRemoteAddr();
                request = null;
            }
        }

        public String getQueryString()
        {
            init();
            return queryString;
        }

        public StringBuffer getRequestURL()
        {
            init();
            return requestURL == null ? null : new StringBuffer(requestURL);
        }

        public Enumeration getParameterNames()
        {
            init();
            if (parameterNames == null)
            {
                return Collections.enumeration(Collections.emptyList());
            }
            return Collections.enumeration(parameterNames);
        }

        public String getParameter(String name)
        {
            init();
            // A missing name gives null and an empty array gives an index error; both are caught
            // and yield null.
            String result[] = getParameterValues(name);

            try
            {
                return result[0];
            }
            catch (Exception e)
            {
                return null;
            }
        }

        public String[] getParameterValues(String name)
        {
            init();
            return (String[]) parameterMap.get(name);
        }

        public HttpSession getSession()
        {
            init();
            return session;
        }


        public String getMethod()
        {
            init();
            return method;
        }

        public String getRemoteAddr()
        {
            init();
            return remoteAddr;
        }
    }
}
