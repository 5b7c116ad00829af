/*
 * Routes request URLs by regular expressions read from url-routing XML definitions. load() reads
 * every source into a fresh map, keyed by HTTP method plus the first path element of each pattern,
 * or by the method alone when that element holds a placeholder, then swaps it in together with the
 * summed modification time of the sources. runSelectJob recomputes that sum on each selector run
 * and reloads when it differs. A lookup tries the method-plus-element list first, then the
 * method-only list; the first matching pattern wins, and its captured ${name} values become
 * request attributes and fill placeholders in the route URL.
 */
package coreview.route.impl;

import fenlevex.CoreApplication;
import fenlevex.data.XmlDataSet;
import fenlevex.io.StreamUtil;
import fenlevex.log.Logger;
import fenlevex.pool.Selector;
import fenlevex.service.AbstractService;
import fenlevex.service.CoreService;
import fenlevex.service.plugin.PluginManager;
import fenlevex.util.StringUtil;
import fenlevex.xml.XMLReferer;

import coreview.route.UrlRouteService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.SAXException;

/**
 * Maps request URLs to route URLs using the url-routing XML files found in the
 * home directory, the webapp resource directories and the plugins. The files
 * are reloaded when their modification times change.
 */
public class RESTfulRouteService extends AbstractService implements UrlRouteService, Selector, CoreService {

	/**
	 * Seconds between change checks; runSelectJob returns it as a delay in milliseconds, so the
	 * default gives 3000.
	 */
	private long reloadCheckTimeSec = 3;
	/**
	 * Sum of the modification times of all loaded sources; a different total in runSelectJob
	 * triggers a reload.
	 */
	private long lastFileChangedTime = 0;
	private String homeDir;
	/**
	 * Pattern lists in load order, keyed like "GETapi" or just "GET"; within a list the first
	 * match wins.
	 */
	private Map<String, List<PatternInfo>> urlMap = new HashMap<String, List<PatternInfo>>();

	public void setHomeDir(String homeDir) {
		this.homeDir = homeDir;
	}

	/**
	 * Values of 1 or less are ignored, keeping the current interval.
	 */
	public void setReloadCheckTimeSec(long reloadCheckTimeSec) {
		if (reloadCheckTimeSec > 1)
			this.reloadCheckTimeSec = reloadCheckTimeSec;
	}

	/**
	 * Returns the text between index 1 and the next slash; index 0 is skipped because patterns
	 * begin with "^" and request URLs with "/". For "/api/5" this gives "api"; for "/api" (no
	 * second slash) it gives "".
	 */
	private String getFirstUrlElement(String url) {
		try {
			int p = url.indexOf("/", 1);
			if (p < 0) {
				return "";
			}
			return url.substring(1, p);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	private long load(File metaFile, Map<String, List<PatternInfo>> urlMap) throws IOException, SAXException {

		// Any name containing ".xml" is read; others add 0 to the time sum, matching the filter in
		// runSelectJob.
		if (metaFile.getName().indexOf(".xml") < 0) {
			return 0L;
		}
		FileInputStream fis = new FileInputStream(metaFile);
		try {
			load(fis, urlMap);
		} finally {
			StreamUtil.closeStream(fis);
		}
		Logger.info.println("<v:RESTfulRouteService> REG " + metaFile.getAbsolutePath());

		// The returned time is summed by load() into the change-detection total.
		return metaFile.lastModified();

	}

	private void load(InputStream is, Map<String, List<PatternInfo>> urlMap) throws IOException, SAXException {

		XmlDataSet xds = new XmlDataSet(is);
		XMLReferer ref = new XMLReferer(xds);
		String defaultRegex = ref.lookup("/url-routing").getString("defaultParamRegex");
		// Define default variable regular Expression
		if (!StringUtil.hasLength(defaultRegex)) {
			// Used when the root element has no defaultParamRegex attribute.
			defaultRegex = "([a-zA-Z0-9,.;\\-_]+)";
		}

		ref.lookup("/url-routing/url");
		while (ref.next()) {
			String methodTxt = ref.getString("method").toUpperCase();
			String urlRegex = ref.getString("value");
			String routeUrl = ref.getText();

			// Default URI parameter regular expression will be used if it does not start with "^".
			if (urlRegex.indexOf("^") != 0) {
				// Each "}" gets the default group appended, so value "api/${id}" becomes
				// "^api/${id}([a-zA-Z0-9,.;\-_]+)$"; PatternInfo later strips "${id}", leaving one
				// capture group per placeholder. Values already starting with "^" are used
				// unchanged.
				urlRegex = StringUtil.replaceStr(urlRegex, "}", "}" + defaultRegex); // add default value parameter
																						// expression
				urlRegex = "^" + urlRegex + "$";
			}

			// For "^api/${id}(...)$" this gives "api", so the key is e.g. "GETapi"; a value with a
			// leading slash yields "" and lands under the method alone.
			String firstUrlElement = getFirstUrlElement(urlRegex);

			if (methodTxt.equals("*")) {
				// "*" expands to these six methods, each getting its own compiled PatternInfo.
				methodTxt = "GET,PUT,POST,DELETE,HEAD,OPTIONS";
			}

			String[] methods = StringUtil.split(methodTxt, ",");
			for (String method : methods) {
				String key = null;
				// A placeholder in the first element, as in "${ver}/x", can match any first
				// element, so it is filed under the method alone, the list searched as fallback.
				if (firstUrlElement.indexOf("${") >= 0) {
					// For dynamic variable url.
					key = method;
				} else {
					key = method + firstUrlElement;
				}

				List<PatternInfo> patterns = urlMap.get(key);
				if (patterns == null) {
					patterns = new ArrayList<PatternInfo>();
					urlMap.put(key, patterns);
				}
				PatternInfo pi = new PatternInfo(urlRegex, routeUrl);
				patterns.add(pi);
			}
		}
	}

	private void load() throws IOException, SAXException {
		// Built into a local map so lookups keep the previous map until loading finishes; an
		// exception leaves both the old map and the old time in place.
		Map<String, List<PatternInfo>> urlMap = new HashMap<String, List<PatternInfo>>();

		File f = new File(homeDir);
		long checkTime = 0L;
		if (f.exists()) {
			File[] files = f.listFiles();
			for (File metaFile : files) {
				checkTime = checkTime + load(metaFile, urlMap);
			}
		}

		List<String> webappHomeDirs = (List<String>) CoreApplication.getInstance().getAttribute("WEBAPP_HOME_DIRS");
		if (webappHomeDirs != null) {
			for (String webappPath : webappHomeDirs) {
				String xmlPath = webappPath + "/_resource/url-route.xml";
				File xmlFile = new File(xmlPath);
				if (xmlFile.exists()) {
					checkTime = checkTime + load(xmlFile, urlMap);
				}
			}
		}
		// Plugin files are read last, so their patterns come after home-directory and webapp
		// patterns in each list.
		String[] packageNames = PluginManager.getPluginPackageNameArray();
		for (String packageName : packageNames) {
			URL u = PluginManager.getResource("/" + packageName + "/resource/url-route.xml");
			if (u != null) {
				InputStream is = u.openStream();
				try {
					load(is, urlMap);
					checkTime = checkTime + PluginManager.getLatestModifiedTime(u);
				} finally {
					StreamUtil.closeStream(is);
				}
			}
		}
		// The map and the time are set together only after every source has loaded.
		this.urlMap = urlMap;
		this.lastFileChangedTime = checkTime;
	}

	/**
	 * Returns null when the list is null or no pattern matches. The leading slash is removed
	 * because patterns are anchored without it. Every named group is stored as a request attribute
	 * even for non-dynamic routes; for dynamic routes ${HTTP.METHOD}, ${http.method} and each
	 * ${name} are replaced. Group j takes the name of the j-th placeholder; groups without a name
	 * are skipped.
	 */
	private String getRoutingUrl(String url, String method, List<PatternInfo> patterns, HttpServletRequest request) {
		if (patterns != null) {
			if (url.indexOf("/") == 0) {
				url = url.substring(1); // remove first slash
			}
			for (PatternInfo pi : patterns) {
				Matcher m = pi.getPattern().matcher(url);
				String routeUrl = pi.getRouteUrl();
				if (m.matches()) {
					if (pi.isDynamicUrl()) {
						routeUrl = StringUtil.replaceStr(routeUrl, "${HTTP.METHOD}", method);
						routeUrl = StringUtil.replaceStr(routeUrl, "${http.method}", method.toLowerCase());
					}

					int mc = m.groupCount();
					for (int j = 1; j <= mc; j++) {
						String val = m.group(j);
						String param = pi.getParameterName(j - 1);
						if (param != null) {
							request.setAttribute(param, val);
							if (pi.isDynamicUrl()) {
								routeUrl = StringUtil.replaceStr(routeUrl, "${" + param + "}", val);
							}
						}
					}
					Logger.debug.println("<f:route> " + routeUrl);
					return routeUrl;
				}
			}
		}
		return null;
	}

	@Override
	public String getRoutingUrl(String url, HttpServletRequest request, HttpServletResponse reponse) {

		// For GET "/api/5" the key is "GETapi"; if nothing matches there, the method-only list
		// "GET" is tried.
		String method = request.getMethod().toUpperCase();
		String firstUrlElement = getFirstUrlElement(url);
		String key = method + firstUrlElement;
		List<PatternInfo> patterns = urlMap.get(key);

		String routeUrl = getRoutingUrl(url, method, patterns, request);
		if (routeUrl == null) {
			patterns = urlMap.get(method);
			routeUrl = getRoutingUrl(url, method, patterns, request);
		}
		return routeUrl;
	}

	@Override
	public long runSelectJob() throws InterruptedException {
		// While stopped, no check or reload is done.
		if (status != AbstractService.RUNNING) {
			return -1L;
		}
		// Sums times over the same three sources as load(), so an unchanged set gives the same
		// total.
		File f = new File(homeDir);
		long checkTime = 0L;
		if (f.exists()) {
			File[] files = f.listFiles();
			for (File metaFile : files) {
				if (metaFile.getName().indexOf(".xml") >= 0) {
					checkTime = checkTime + metaFile.lastModified();
				}
			}
		}
		List<String> webappHomeDirs = (List<String>) CoreApplication.getInstance().getAttribute("WEBAPP_HOME_DIRS");
		if (webappHomeDirs != null) {
			for (String webappPath : webappHomeDirs) {
				String xmlPath = webappPath + "/_resource/url-route.xml";
				File xmlFile = new File(xmlPath);
				if (xmlFile.exists()) {
					checkTime = checkTime + xmlFile.lastModified();
				}
			}
		}

		String[] packageNames = PluginManager.getPluginPackageNameArray();
		for (String packageName : packageNames) {
			URL u = PluginManager.getResource("/" + packageName + "/resource/url-route.xml");
			if (u != null) {
				checkTime = checkTime + PluginManager.getLatestModifiedTime(u);
			}
		}

		if (lastFileChangedTime != checkTime) {
			try {
				// On failure the old time is kept, so the next run retries the reload.
				load();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return 1000L * reloadCheckTimeSec; // 3 sec is default.
	}

	@Override
	public void start() throws Exception {
		if (homeDir == null) {
			homeDir = CoreApplication.getInstance().getAttributeText("FENLEVEX_CONFIG_HOME") + "/url-mapping";
		}
		// Loading happens before the service is marked running and registered, so the first
		// selector run already compares against a loaded total; a load failure aborts start.
		load();
		status = AbstractService.RUNNING;
		CoreApplication.getInstance().getSelectorPool().addSelector(this);
	}

	@Override
	public void stop() throws Exception {
		// Cleared map makes every lookup return null until start is called again.
		urlMap.clear();
		status = AbstractService.STOPPED;
	}

	/**
	 * One compiled route: the regex with placeholders removed, the placeholder names in group
	 * order, and the target URL.
	 */
	private static class PatternInfo {
		private Pattern pattern;
		private String regUrl;
		private String routeUrl;
		private List<String> params = new ArrayList<String>();
		/**
		 * True when the route URL contains "${", enabling substitution of method and parameter
		 * values.
		 */
		private boolean isDynamicUrl = false;

		public PatternInfo(String regex, String url) {
			StringBuffer buf = new StringBuffer();
			check(regex, buf);
			this.regUrl = buf.toString();
			this.pattern = Pattern.compile(regUrl);
			this.routeUrl = url;
			if (routeUrl.indexOf("${") >= 0) {
				this.isDynamicUrl = true;
			}
		}

		public Pattern getPattern() {
			return pattern;
		}

		public String getRegexUrl() {
			return regUrl;
		}

		public String getRouteUrl() {
			return routeUrl;
		}

		public boolean isDynamicUrl() {
			return isDynamicUrl;
		}

		/**
		 * Out-of-range indexes give null rather than an exception, so extra capture groups are
		 * skipped by the caller.
		 */
		public String getParameterName(int idx) {
			try {
				return params.get(idx);
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		public String toString() {
			StringBuffer buf = new StringBuffer();
			buf.append("regexUrl:[" + regUrl + "] ");
			int cnt = 0;
			for (String param : params) {
				if (cnt == 0) {
					buf.append("(");
				} else {
					buf.append(",");
				}
				buf.append(param);
				cnt++;
			}
			if (cnt != 0) {
				buf.append(") ");
			}
			buf.append("routeUrl:[" + routeUrl + "] ");
			return buf.toString();
		}

		// Collects the ${name} parameter names and strips the placeholders from the regex.
		public void check(String url, StringBuffer buf) {
			// Only a position above zero is taken; every regex reaching here starts with "^", so
			// any placeholder sits past index 0. Each call removes one "${name}" and recurses on
			// the rest, so "^a/${x}(g)/${y}(g)$" yields params [x, y] and "^a/(g)/(g)$".
			int s = url.indexOf("${");
			if (s > 0) {
				int e = url.indexOf("}", s + 1);
				String param = url.substring(s + 2, e);
				params.add(param);
				buf.append(url.subSequence(0, s));
				String postUrl = url.substring(e + 1);
				check(postUrl, buf);
			} else {
				buf.append(url);
			}
		}
	}

}
