/*
 * Wraps a servlet request as HttpAttributes. The public constructor copies every request parameter
 * value into the inherited _attrs store, keyed by name and position. setAttribute writes to both
 * the request and _attrs, while getAttribute reads only from the request. The session and its
 * SessionAttributes wrapper are created on first use and cached.
 */
package fenlevex.http;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * HttpAttributes의 기본 구현클래스로서 요청 파라미터와 속성을 제공한다.
 * 
 */
public class RequestAttributes extends HttpAttributes {

    private HttpServletRequest request;
    private SessionAttributes sessionAttr;
    private HttpSession session;
    
    RequestAttributes() {
        super();
    }
    
    public RequestAttributes(HttpServletRequest req) {
        request = req;
        // Parameters whose value array is null are skipped. For a=1&a=2, value "1" is stored at
        // index 0 and "2" at index 1 under "a".
        Enumeration fieldNames = req.getParameterNames();
        while (fieldNames.hasMoreElements()) {
            String paramName = (String) fieldNames.nextElement();
            String values[] = req.getParameterValues(paramName);
            if (values == null)
              continue;
            for (int i = 0; i < values.length; i++) {
              Object paramValue = req.getParameterValues(paramName)[i];
              _attrs.put(paramName, paramValue, i);
            }
        }
    }
    
    public void setAttribute(final String key, final Object obj) {
        request.setAttribute(key, obj);
        // Any exception from the local store is swallowed, so the request attribute set above
        // stays in place even when _attrs rejects the value.
        try {
            _attrs.put(key, obj);
        } catch (Exception e) {
        }
    }    
    
    public void setAttribute(final String key, final Object obj, boolean addFlag) {
        request.setAttribute(key, obj);
        try {
            // With addFlag true the value goes through _attrs.add instead of put.
            if (addFlag) {
                _attrs.add(key, obj);
            } else {
                _attrs.put(key, obj);
            }
        } catch (Exception e) {
        }
    }
    
    public Object getAttribute(final String key) {
        // Parameter values copied in the constructor are not returned here unless they were also
        // set as request attributes.
        return request.getAttribute(key); 
    }  
    
    public HttpSession getHttpSession(){
        if (session == null){
            // The no-argument getSession creates a session if the request has none.
            session = request.getSession();
        }
        return session;        
    }
    
    public HttpAttributes getSessionAttributes(){
        if (sessionAttr == null){
            sessionAttr = new SessionAttributes(getHttpSession());
        }
        return sessionAttr;        
    }
}
