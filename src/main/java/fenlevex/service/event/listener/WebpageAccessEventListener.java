/*
 * Builds one space-separated access line per page request and writes it to the user log, but only
 * when that log prints. The line holds the user id or GUEST, the session id, the client address,
 * the menu index key, the URL and the optional bld list. In that same case it also stores the
 * client address in the thread session under "ID:clientIp".
 */
package fenlevex.service.event.listener;

import fenlevex.log.Logger;
import fenlevex.service.event.EventObject;
import fenlevex.service.session.ThreadSession;

import coreview.menu.entity.MenuItem;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class WebpageAccessEventListener extends AbstractFrameworkEventListener {
    private String userIdSessionName;

    public void setUserIdSessionName(String userIdSessionName) {
        this.userIdSessionName = userIdSessionName;
    }

    public void raiseEvent(String eventName, EventObject eventSource) {
        if (Logger.user.isPrintMode()) {
            String requestFullURL = (String) eventSource.get("url");
            String bldList = (String) eventSource.get("bldList");
            HttpServletRequest req = eventSource.getRequest();
            HttpSession session = eventSource.getSession();
            MenuItem menu = (MenuItem) eventSource.get("menuitem");

            StringBuffer accLog = new StringBuffer();

            String userId = null;
            // With no session attribute name configured, every user is logged as GUEST.
            if (userIdSessionName != null) {
                try {
                    userId = (String) session.getAttribute(userIdSessionName);
                } catch (RuntimeException re) {
                    // destroy session
                }
            }
            if (userId != null) {
                accLog.append(userId);
            } else {
                accLog.append("GUEST");
            }
            accLog.append(" ");
            try {
                accLog.append(session.getId());
            } catch (RuntimeException re) {
                // destroy session
                accLog.append("NO_ID");
            }
            accLog.append(" ");
            accLog.append(req.getRemoteAddr());
            accLog.append(" ");
            // A null menu or a failing getIndexKey call is caught, so such requests log NO_MENU in
            // this field.
            try {
                accLog.append(menu.getIndexKey());
            } catch (RuntimeException re) {
                accLog.append("NO_MENU");
            }
            accLog.append(" ");
            accLog.append(requestFullURL);
            if(bldList!=null) accLog.append(" ").append(bldList);
            
            // This is set only inside the print-mode branch, so with user logging off the thread
            // session never receives the client address from here.
            ThreadSession.getInstance().setAttribute("ID:clientIp",req.getRemoteAddr());

            Logger.user.println(accLog.toString());
        }        
    }

    
    
    public String getUserIdSessionName() {
        return userIdSessionName;
    }
}
