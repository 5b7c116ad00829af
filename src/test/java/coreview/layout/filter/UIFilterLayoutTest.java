package coreview.layout.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import fenlevex.CoreApplication;
import fenlevex.http.WebTestApp;
import fenlevex.service.event.EventObject;
import fenlevex.service.event.listener.AbstractFrameworkEventListener;
import fenlevex.util.URLUtil;

import coreview.menu.entity.MenuItem;
import coreview.sample.SampleCommand;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

/**
 * UIFilter on the shipped sitemap.xml and layout-profile.xml; the page body comes from the chain.
 */
class UIFilterLayoutTest
{
	/**
	 * A complete HTML page, so the captured or passed-through body can be compared against it
	 * exactly.
	 */
	private static final String BODY = "<!DOCTYPE html>\n<html><head><title>T</title></head><body>B</body></html>";
	/**
	 * Plays the page the filter wraps: it writes BODY through the response writer the filter hands
	 * down, and that is how the body gets captured.
	 */
	private static final FilterChain PAGE = (req, resp) -> resp.getWriter().print(BODY);

	private UIFilter filter;
	private MockHttpServletResponse resp;

	@BeforeAll
	static void start()
	{
		WebTestApp.start();
	}

	@BeforeEach
	void init() throws Exception
	{
		// error-page names the page forwarded to when the chain throws. The servlet context is
		// rooted at src/main/webapp on disk.
		MockFilterConfig conf = new MockFilterConfig(new MockServletContext("file:src/main/webapp"));
		conf.addInitParameter("error-page", "/error.jsp");
		filter = new UIFilter();
		filter.init(conf);
		resp = new MockHttpServletResponse();
	}

	@Test
	void menuPageIsForwardedToTheTemplateOfItsLayout() throws Exception
	{
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/index.jsp");
		filter.doFilter(req, resp, PAGE);

		// /index.jsp is expected to resolve to the home menu, whose layout is main, which gives
		// the main default template.
		assertEquals("/layout/main/tmpl.jsp", resp.getForwardedUrl());
		assertEquals(BODY, req.getAttribute("coreview.body"));
		assertEquals("home", ((MenuItem) req.getAttribute("coreview.menu")).getIndexKey());
	}

	@Test
	void mobileUserAgentGetsTheMobileTemplate() throws Exception
	{
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/index.jsp");
		// An Android User-Agent selects the mobile device, so the same main layout yields its
		// mobile template m.jsp.
		req.addHeader("User-Agent", "Mozilla/5.0 (Linux; Android 14)");
		filter.doFilter(req, resp, PAGE);

		assertEquals("/layout/main/m.jsp", resp.getForwardedUrl());
	}

	@Test
	void secondLayoutAndTheMenuCommand() throws Exception
	{
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/board/list.jsp");
		filter.doFilter(req, resp, PAGE);

		assertEquals("/layout/sub/tmpl.jsp", resp.getForwardedUrl());
		// The board menu's command is expected to run and leave its class name in the
		// sample.preTask attribute.
		assertEquals(SampleCommand.class.getName(), req.getAttribute("sample.preTask"));
	}

	@Test
	void bypassParameterReturnsTheBarePage() throws Exception
	{
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/index.jsp");
		// Presence of templet-bypass is enough even with an empty value. The page body is then
		// written straight to the response and nothing is forwarded.
		req.setParameter("templet-bypass", "");
		filter.doFilter(req, resp, PAGE);

		assertNull(resp.getForwardedUrl());
		assertEquals(BODY, resp.getContentAsString());
	}

	@Test
	void errorInThePageShowsTheErrorPageInTheTemplate() throws Exception
	{
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/index.jsp");
		filter.doFilter(req, resp, (rq, rs) -> { throw new ServletException("page failure"); });

		// The filter forwards to the error page and includes the layout template, and the thrown
		// exception is exposed as the exception attribute.
		assertEquals("/error.jsp", resp.getForwardedUrl());
		assertEquals("/layout/main/tmpl.jsp", resp.getIncludedUrl());
		assertNotNull(req.getAttribute("exception"));
	}

	@Test
	void errorEventKeepsTheCallerUrlAndParametersAfterTheRequestEnds() throws Exception
	{
		// requestDone holds the listener back until the request has been answered and wiped, so it
		// can only see what the event captured beforehand. logged carries the listener's line, or
		// its failure, back to the test thread.
		CountDownLatch requestDone = new CountDownLatch(1);
		CompletableFuture<String> logged = new CompletableFuture<String>();
		AbstractFrameworkEventListener listener = new AbstractFrameworkEventListener()
		{
			// Builds one line from the remote address, the full URL, parameter q and the event's
			// url value, all read after the request was cleared.
			public void raiseEvent(String name, EventObject ev)
			{
				try
				{
					requestDone.await();
					logged.complete(ev.getRequest().getRemoteAddr() + " " + URLUtil.getFullUrl(ev.getRequest()) + " " + ev.getRequest().getParameter("q") + " " + ev.get("url"));
				}
				catch (Exception e)
				{
					logged.completeExceptionally(e);
				}
			}
		};
		// Only the page-error event scope is listened to.
		listener.setEventScopes("cf:webuserWebpageError");
		listener.setFrameworkEventManager(CoreApplication.getInstance().getFrameworkEventManager());
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/index.jsp");
		req.setQueryString("q=1");
		req.addParameter("q", "1");
		filter.doFilter(req, resp, (rq, rs) -> { throw new ServletException("page failure"); });
		// the container reuses the request once it is answered
		req.setRemoteAddr(null);
		req.setQueryString(null);
		req.removeAllParameters();
		requestDone.countDown();

		// The listener blocks until countDown, which runs only after doFilter has returned, so the
		// event must be delivered off the request thread. Every part is expected to still show the
		// original values. The 10-second timeout fails the test if the event never arrives.
		assertEquals("127.0.0.1 http://localhost/index.jsp?q=1 1 http://localhost/index.jsp?q=1", logged.get(10, TimeUnit.SECONDS));
	}

	@Test
	void refusedMenuStopsWithTheAuthorizerAnswer() throws Exception
	{
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/board/admin.jsp");
		filter.doFilter(req, resp, PAGE);

		// /board/admin.jsp is expected to belong to a menu the authorizer refuses, so a 403 is
		// sent and no template forward happens.
		assertEquals(403, resp.getStatus());
		assertNull(resp.getForwardedUrl());
	}

	@Test
	void menuIdParameterChoosesTheMenuButNotTheAuthorizer() throws Exception
	{
		// Reinitialises the same filter with menu-id-keyname, so that a menuId request parameter
		// picks the menu.
		MockFilterConfig conf = new MockFilterConfig(new MockServletContext("file:src/main/webapp"));
		conf.addInitParameter("menu-id-keyname", "menuId");
		filter.init(conf);

		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/board/view.jsp");
		req.addParameter("menuId", "home");
		filter.doFilter(req, resp, PAGE);
		// menuId=home puts /board/view.jsp under the home menu, and so under the main layout.
		assertEquals("/layout/main/tmpl.jsp", resp.getForwardedUrl());

		// Runs once without and once with templet-bypass. In both runs menuId must not override
		// the authorizer's refusal of admin.jsp, and the body must stay empty.
		for (String bypass : new String[] { null, "" })
		{
			req = new MockHttpServletRequest("GET", "/board/admin.jsp");
			req.addParameter("menuId", "home");
			if (bypass != null) req.addParameter("templet-bypass", bypass);
			// A fresh response on each pass, so the status and body of the previous pass cannot
			// leak into the asserts.
			resp = new MockHttpServletResponse();
			filter.doFilter(req, resp, PAGE);
			assertEquals(403, resp.getStatus());
			assertEquals("", resp.getContentAsString());
		}
	}
}
