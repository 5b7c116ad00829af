/*
 * Contract for turning a rendered page body into its final text. enable is called first for a
 * request to decide whether the page needs transforming; transform then takes the raw bytes and
 * returns the new text.
 */
package coreview.transform;

import coreview.menu.entity.MenuItem;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface TransformService {
	public final static String OBJECT_ID = "coreview.filter.transform";

	boolean enable(HttpServletRequest request, String xslName);

	String transform(ServletContext ctx, HttpServletRequest request, HttpServletResponse response, MenuItem menu, String xslName, byte[] cntBytes, String encoding) throws ServletException;
}
