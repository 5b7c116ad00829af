package fenlevex.security.impl;

import fenlevex.data.DataSet;
import fenlevex.data.InteractionBean;
import fenlevex.log.Logger;
import fenlevex.security.AbstractWebAuthorizer;
import fenlevex.util.CollectionFactory;
import fenlevex.util.SecurityUtil;
import fenlevex.util.StringUtil;
import fenlevex.util.URLUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class DefaultFrameworkAdminAuthorizer extends AbstractWebAuthorizer{

    /**
     * When set, this name is executed through InteractionBean to fetch the stored password; when
     * null, userinfoMap is used instead.
     */
    private String authorizeBldName;
    
    /**
     * Admin id to stored password, either plain text or a 32-character lower-case hex digest; read
     * only when authorizeBldName is null.
     */
    private Map<String,String> userinfoMap = CollectionFactory.getDefaultMap();
    /**
     * Keys are client addresses and values are never read. An empty map turns the IP check off.
     */
    private Map<String,String> allowedIpMap = CollectionFactory.getDefaultMap();

    public void setUserinfoMap(Map<String, String> userinfoMap) {
        this.userinfoMap = userinfoMap;
    }

    public void setAllowedIpMap(Map<String, String> allowedIpMap) {
        this.allowedIpMap = allowedIpMap;
    }

    public void setAuthorizeBldName(String authorizeBldName) {
        this.authorizeBldName = authorizeBldName;
    }

    @Override
    public boolean authorize(HttpServletRequest req, HttpServletResponse resp,Object extraValue) throws IOException {

        String fullUrl = req.getRequestURL().toString();

        if( fullUrl.indexOf("http://localhost") == 0 && isLoopbackAddress(req.getRemoteAddr())){
            return true;
        }

        if(allowedIpMap.size()>0){
            // getLocalHost can throw UnknownHostException, an IOException, which leaves authorize
            // through its throws clause.
            InetAddress localHost = InetAddress.getLocalHost();
            String accessIp = req.getRemoteAddr();
            String serverIp = localHost.getHostAddress();

            boolean isAllowedIp = false;

            if(allowedIpMap.containsKey(accessIp)) isAllowedIp = true;

            Iterator iter = allowedIpMap.keySet().iterator();

            while(iter.hasNext()){
                String  key = (String)iter.next();
                // A key with '*' becomes a prefix cut at the first '*', so "192.168.*.5" admits
                // any address starting "192.168.".
                if (key.indexOf("*")>-1 ){
                	key = key.substring(0, key.indexOf("*") );
                    if(accessIp.startsWith(key))isAllowedIp = true;
                }
            }

            // The server's own address, as getLocalHost reports it, is admitted even when it is
            // not listed.
            if( !isAllowedIp && !serverIp.equals(accessIp)){
            	Logger.info.println(  "<f:DefaultFrameworkAdminAuthorizer> IP["+accessIp+"] is not allowed to access" );
                return false;
            }
        }

        HttpSession session = req.getSession();

        // Read before the logout step below, so this local keeps the value the session had on
        // arrival.
        String adminId = (String)session.getAttribute("fenlevex.adminId");
        String reqAdminId = req.getParameter("adminId");
        // The Referer wins; the redirect parameter, which the login page posts as a hidden field,
        // is used only when the Referer is empty or missing.
        String redirectUrl = req.getHeader("Referer");
        
        if(!StringUtil.hasText( redirectUrl)) {
            redirectUrl = req.getParameter("redirect");
        }

        String logout = req.getParameter("logout");

        if ( "true".equals( logout ) ) {
            session.removeAttribute("fenlevex.adminId");
            session.invalidate();
        }

        // A login attempt needs both an id and a redirect target; without a target the request
        // falls through to the session check.
        if(reqAdminId != null && redirectUrl != null ){

            String  pwd = null;
            
            // The named component runs with input adminId, and its output field "adminPwd" is
            // taken as the stored password.
            if(authorizeBldName != null){
                InteractionBean interact = new InteractionBean();
                DataSet input = new DataSet();
                input.put("adminId", reqAdminId );
                DataSet output = interact.execute( authorizeBldName , input );
                pwd = output.getText("adminPwd");
            }else{
                pwd = userinfoMap.get(reqAdminId);
            }

            String userPwd = req.getParameter("adminPwd");

            // a stored digest (lower-case hex MD5) is matched only by the digest of the typed password
            if( pwd != null && ( (pwd.equals(userPwd) && !pwd.matches("[0-9a-f]{32}")) ||
                SecurityUtil.digest(userPwd).equals(pwd))
              ){
                // login ok: a new session id, so an id set before the login gets no admin rights
                req.changeSessionId();
                // Stored after the session id change, so the admin id sits under the new id.
                session.setAttribute("fenlevex.adminId", reqAdminId );
                // The target gets "?" and a random double appended, e.g. /admin/main becomes
                // /admin/main?0.4821.
                resp.sendRedirect(redirectUrl+"?"+Math.random());
                Logger.info.println("<f:DefaultFrameworkAdminAuthorizer> <LOGIN_OK> id:"+reqAdminId+" ip:"+req.getRemoteAddr()+" "+redirectUrl);
                // False even on success, because the redirect has already been sent.
                return false;
            }
            // The failed session is discarded and the form is shown again with the same target, so
            // the next post returns there.
            session.invalidate();
            Logger.info.println("<f:DefaultFrameworkAdminAuthorizer> <LOGIN_FAIL> id:"+reqAdminId+" ip:"+req.getRemoteAddr());
            //i.e customize login page
            processLoginPage(req, resp, redirectUrl );

            return false;
        }

        if ( adminId == null ) {
            // The form carries the current full URL, so a successful login comes back to this
            // page.
            redirectUrl = URLUtil.getFullUrl(req).toString();
            //i.e customize login page
            processLoginPage(req, resp, redirectUrl );

            return false;
        }

        return true;
    }

    @Override
    protected void processLoginPage(HttpServletRequest request,
            HttpServletResponse resp, String redirectUrl) throws IOException {

        // Sent with 403 status; the form posts to its own URL (empty action) with adminId,
        // adminPwd and redirect, the parameters authorize reads.
        resp.setStatus(HttpServletResponse.SC_FORBIDDEN);

        resp.setContentType("text/html");

        PrintWriter w = resp.getWriter();

        w.println("<html>");
        w.println("<head>");
        w.println("<title>fenleVex5 authentication</title>");
        w.println("<style>");
        w.println("body{background-color:#383838;font-family: Consolas,Arial,Helvetica,FreeSans,sans-serif;align:center;padding:0px 300px;}");
        w.println("form { height:200px; border:1px solid #eee;margin:200px auto;width:500px;border-radius: 7px;");
        w.println("box-shadow:10px 10px 10px #002 ; ");
        w.println("filter:progid:DXImageTransform.Microsoft.Shadow(color=black,direction=135, strength=10);");
        w.println("background-color:#eee}");
        w.println("legend, fieldset { border:0px solid #eee;text-align:center;}");
        w.println("</style>");

        w.println("</head>");
        w.println("<body align='center'>");
        w.println(" <form action='' method='post'>");
        w.println(" <fieldset>");
        w.println(" <legend>fenleVex5 authentication</legend>");
        w.println("<br/><br/><br/>");
        // A null target comes out as the text "null" through string concatenation.
        w.println("<input type='hidden' name='redirect' value='"+escapeAttribute(redirectUrl)+"'/>");
        w.println(" <dl>");
        w.println(" <dt><lable>username</label> <input type='text' name='adminId' value='' />");
        w.println(" </dt>");
        w.println(" <dt><label>password</label> <input type='password' name='adminPwd' value='' />");
        w.println(" </dt>");
        w.println(" </dl>");
        w.println(" <input type='submit' name='submit' value='LOGIN' />");
        w.println(" </fieldset>");
        w.println(" </form>");
        w.println("</body>");
        w.println("</html>");

    }

    // true when the given address literal denotes the loopback interface
    private static boolean isLoopbackAddress(String addr) {
        if (addr == null) {
            return false;
        }
        try {
            // A failed resolution throws UnknownHostException, an IOException, and counts as not
            // loopback.
            return InetAddress.getByName(addr).isLoopbackAddress();
        } catch (IOException e) {
            return false;
        }
    }

    // escapes a value for use inside a quoted HTML attribute
    private static String escapeAttribute(String value) {
        if (value == null) {
            return null;
        }
        // '&' is replaced first so later entities are not escaped again, e.g. "<" becomes "&lt;",
        // not "&amp;lt;".
        return value.replace("&", "&amp;").replace("'", "&#39;").replace("\"", "&quot;")
                .replace("<", "&lt;").replace(">", "&gt;");
    }

}
