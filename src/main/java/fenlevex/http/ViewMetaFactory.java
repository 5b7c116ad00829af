/*
 * Builds a ViewMeta bound to either a JSP page context or a servlet context, plus the request and
 * response; that choice decides where setViewPageId resolves page ids.
 */
package fenlevex.http;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

public class ViewMetaFactory {
    public ViewMeta createViewMeta(PageContext pageContext, HttpServletRequest request, HttpServletResponse response) {
        return new ViewMeta(pageContext, request, response);
    }
    public ViewMeta createViewMeta(ServletContext servletContext, HttpServletRequest request, HttpServletResponse response) {
        return new ViewMeta(servletContext, request, response);
    }
}
