/*
 * Contract for turning a request URL into a route URL, using the servlet request and response.
 */
package coreview.route;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface UrlRouteService {

	public String getRoutingUrl(String url, HttpServletRequest request, HttpServletResponse response);
}
