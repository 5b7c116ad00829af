/*
 * Checks route resolution of the UrlRouteService bean against the sample routes. A path segment is
 * captured as a request attribute, and an OPTIONS request still matches a route defined for any
 * method. The bean is fetched once after the app starts and is shared by both tests.
 */
package coreview.route.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fenlevex.CoreApplication;
import fenlevex.http.WebTestApp;

import coreview.route.UrlRouteService;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Routes of the shipped url-mapping/sample-route.xml (bean coreview.urlRouteService).
 */
class RESTfulRouteServiceTest
{
	private static UrlRouteService svc;

	@BeforeAll
	static void start()
	{
		WebTestApp.start();
		svc = (UrlRouteService) CoreApplication.getInstance().getBean("coreview.urlRouteService");
	}

	@Test
	void urlParameterBecomesARequestAttribute()
	{
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/board/7");

		// /board/7 maps to the view page and leaves the captured segment as attribute id with the
		// value 7; the third argument is passed as null.
		assertEquals("/board/view.jsp", svc.getRoutingUrl("/board/7", req, null));
		assertEquals("7", req.getAttribute("id"));
	}

	@Test
	void optionsRequestMatchesAnyMethodRoute()
	{
		MockHttpServletRequest req = new MockHttpServletRequest("OPTIONS", "/api/hello");

		assertEquals("/corelogic/process/sample/hello.json", svc.getRoutingUrl("/api/hello", req, null));
	}
}
