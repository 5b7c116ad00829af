/*
 * Contract for one step that works on a parsed HTML page. isFiltering picks the steps for a
 * request, and process edits the DOM; HtmlTransformService stops on a false result.
 */
package coreview.transform;

import fenlevex.data.XmlDataSet;

import coreview.menu.entity.MenuItem;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface HtmlDomProcessor {
	boolean isFiltering(String uri, MenuItem menu);

	boolean process(HttpServletRequest request, HttpServletResponse resp, XmlDataSet xds) throws IOException;

}
