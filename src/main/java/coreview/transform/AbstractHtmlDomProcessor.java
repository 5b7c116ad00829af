/*
 * Gives HTML DOM processors a URL filter: a regex that matches every URI until setFilterUrlRegx
 * replaces it. isFiltering uses that regex to decide whether a processor applies to a request.
 * Subclasses supply process.
 */
package coreview.transform;

import fenlevex.data.XmlDataSet;

import coreview.menu.entity.MenuItem;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractHtmlDomProcessor implements HtmlDomProcessor {

	protected Pattern urlPattern = Pattern.compile(".*");
	protected String filterUrlRegx = ".*";

	public void setFilterUrlRegx(String filterUrlRegx) {
		this.filterUrlRegx = filterUrlRegx;
		this.urlPattern = Pattern.compile(filterUrlRegx);
	}

	public boolean isFiltering(String uri, MenuItem menu) {
		// find() matches anywhere in the URI, so an unanchored pattern such as "admin" selects
		// "/x/admin/list". The menu argument is not used here.
		if (urlPattern != null && urlPattern.matcher(uri).find()) {
			return true;
		}
		return false;
	}

	abstract public boolean process(HttpServletRequest request, HttpServletResponse resp, XmlDataSet xds) throws IOException;
}
