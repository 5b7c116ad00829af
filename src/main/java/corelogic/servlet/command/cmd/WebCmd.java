/*
 * Inspects the web layer through the request stored in the command session under http.request,
 * choosing by options[0]. It can test a URL against the sitemap and router, dump assembled layout
 * elements, or list HTTP session attributes or cookies. Results go to nextCommand as
 * COL_DELIMITER-separated rows. Element output is built by printWebElement, which recurses over
 * each element's required names, while getWebElement picks a device-specific variant and a shared
 * map makes each element's content appear only once.
 */
package corelogic.servlet.command.cmd;

import fenlevex.CoreApplication;
import fenlevex.security.impl.DummyWrapperRequest;
import fenlevex.util.StringUtil;

import corelogic.servlet.command.cmd.base.FrameworkCommand;

import coreview.layout.element.ElementManagerService;
import coreview.layout.element.WebElement;
import coreview.layout.element.impl.ElementManagerServiceImpl;
import coreview.menu.bean.MenuMgrBean;
import coreview.menu.entity.MenuItem;
import coreview.menu.entity.WebSiteMenu;
import coreview.route.UrlRouteService;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class WebCmd extends FrameworkCommand {
	private String mode;
	
	@Override
	public void println(String msg) {
		mode = options[0];
		if ("testurl".equals(mode)) {
			testUrl();
		} else if ("element".equals(mode)) {
			printWebElement();
		} else if ("session".equals(mode)) {
			printSessionValue();
		} else if ("cookie".equals(mode)) {
			printCookieValue();
		}
	}
	
	private void testUrl() {
		String url = options[1];
		
		MenuMgrBean mgr = MenuMgrBean.getInstance(false);
		WebSiteMenu site = mgr.getWebSiteMenu();
		HttpServletRequest req = (HttpServletRequest)session.getAttribute("http.request");
		MenuItem menu = site.getMenu(req, url, url);
		// A menu without a URL means the address is not in the sitemap; routing is still tried
		// below either way.
		if (!menu.hasUrl()) {
			nextCommand.println("not sitemap");
		} else {
			nextCommand.println("MENU basic info"+COL_DELIMITER+menu.toString());
			nextCommand.println("MENU depth"+COL_DELIMITER+menu.getDepth());
			nextCommand.println("MENU parent"+COL_DELIMITER+menu.getParent());
		}
		
		// Wrapping forces the method to GET, so routing is evaluated as for a GET whatever method
		// the stored request had.
		TestHttpSerletRequest getRequest = new TestHttpSerletRequest(req, "GET");
		
		UrlRouteService urlRouteService = (UrlRouteService)(CoreApplication.getInstance().getBean("coreview.urlRouteService"));
		String routeUrl = urlRouteService.getRoutingUrl(url, getRequest, null);
		nextCommand.println("routeUrl:"+COL_DELIMITER+routeUrl);
	}
	
	private void printSessionValue() {
		HttpServletRequest req = (HttpServletRequest)session.getAttribute("http.request");
		// Without a stored request nothing is printed, not even a header.
		if (req == null) return;
		HttpSession ss = req.getSession();
		
		Enumeration<String> enu = ss.getAttributeNames();
		while (enu.hasMoreElements()) {
			String key = enu.nextElement();
			Object result = ss.getAttribute(key);
			nextCommand.println(key+COL_DELIMITER+result);
		}
	}
	
	private void printCookieValue() {
		HttpServletRequest req = (HttpServletRequest)session.getAttribute("http.request");
		if (req == null) return;
		
		Cookie[] cs = req.getCookies();
		// The header is printed before the null check, so a request with no cookies yields the
		// header row alone.
		nextCommand.println("name"+COL_DELIMITER+"value"+COL_DELIMITER+"path"+COL_DELIMITER+"maxage"+COL_DELIMITER+"domain"+COL_DELIMITER+"version");
		if (cs == null) return;
		for (Cookie c : cs) {
			nextCommand.println(c.getName()+COL_DELIMITER+c.getValue()+COL_DELIMITER+c.getPath()+COL_DELIMITER+c.getMaxAge()+COL_DELIMITER+c.getDomain()+COL_DELIMITER+c.getVersion());
		}
	}
	
	private void printWebElement() {
		String elementName = null;
		String deviceName = null;
		// Missing options leave the filter or the device null: with no name every element is
		// listed, and with no device only base names are used.
		try {
			elementName = options[1];
			deviceName = options[2];
		} catch (Exception e) {}
		
		ElementManagerServiceImpl svc = (ElementManagerServiceImpl)(CoreApplication.getInstance().getBean("coreview.ElementManagerService"));
		Set<String> keyset = svc.getKeySet();
		Iterator<String> i = keyset.iterator();
		while (i.hasNext()) {
			String keyName = i.next();
			if (elementName != null) {
				// Exact, case-sensitive match against each key.
				if (!elementName.equals(keyName)) continue;
			}
			WebElement e = svc.getWebElement(keyName);	
			
			//대상 element 명
			StringBuffer buf = new StringBuffer();
			String[] reqEmntNmArray = e.getRequireElementNameArray();
			if (reqEmntNmArray != null) {
				for (int k=0; k<reqEmntNmArray.length; k++) {
					if (k>0) buf.append(",");
					buf.append(reqEmntNmArray[k]);
				}
			}
			
			//대상 element가 기술되어 있는 경우 contents 출력
			StringBuffer contentBuf = new StringBuffer();
			{
				// A fresh map is used per key, so each listed element's content is assembled
				// independently of the others.
				printWebElement(contentBuf, svc, e, deviceName, new HashMap());
			}
			
			// Row layout: the key, then the assembled content (which may contain newlines), then
			// its required names joined by commas.
			nextCommand.println(keyName+COL_DELIMITER+contentBuf.toString()+COL_DELIMITER+buf.toString());
		}	
	}
	
	/**
	 * Prefers baseName.deviceName, e.g. header.mobile, and falls back to baseName when that lookup
	 * is absent or has an empty name.
	 */
	private WebElement getWebElement(String deviceName, String baseName, ElementManagerService svc) {
		String fullName = baseName;
		if (deviceName != null) {
			fullName = baseName+"."+deviceName;
		}			
		WebElement e = svc.getWebElement(fullName);		
		if (e == null || !StringUtil.hasLength(e.getName())) {
			e = svc.getWebElement(baseName);
		}
		return e;
	}
	
	private void printWebElement(StringBuffer buf, ElementManagerService svc, WebElement e, String deviceName, Map elementMap) {
		// Required elements are emitted depth-first before e itself. For example, if A requires B
		// and C and B also requires C, the order is C, B, A, and C appears only once.
		for (String requireName : e.getRequireElementNameArray()) {
			if (elementMap.get(requireName) == null) {
				WebElement requiredElement = getWebElement(deviceName, requireName, svc);
				printWebElement(buf, svc, requiredElement, deviceName, elementMap);
			}
		}
		try {
			if (elementMap.get(e.getName()) == null) {
				if (buf.length() > 0) buf.append("\n");
				buf.append(e.getContent());
				// Recording the name after appending marks the element as done, so any later
				// requirement for it is skipped.
				elementMap.put(e.getName(), e);
			}
		} catch (Exception ioe) {
			ioe.printStackTrace();
		}
	}

	
	/**
	 * Delegates to the wrapped request except for getMethod, which returns the method given at
	 * construction.
	 */
	public final class TestHttpSerletRequest extends DummyWrapperRequest {
		private String method;
		
		public TestHttpSerletRequest(HttpServletRequest req, String method) {
			super(req);
			this.method = method;
		}
		
		public String getMethod() {
			return method;
		}
	}
}
