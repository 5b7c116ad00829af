/*
 * Checks that a WebController action calling processTemplate(false) on its ViewMeta marks the
 * request with UIFilter's bypass attribute, holding the string true. The controller is initialised
 * under the servlet name plain, and the path info /plain selects its plain action.
 */
package coreview.layout.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fenlevex.http.ViewMeta;
import fenlevex.http.WebController;
import fenlevex.http.WebTestApp;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;

class UIFilterTest
{
	/**
	 * Minimal controller whose only action asks for the page to skip the layout template.
	 */
	public static class PlainController extends WebController
	{
		public void plain(HttpServletRequest req, HttpServletResponse resp, ViewMeta view)
		{
			view.processTemplate(false);
		}
	}

	@Test
	void controllerTemplateBypassUsesTheFilterKey() throws Exception
	{
		WebTestApp.start();
		PlainController controller = new PlainController();
		controller.init(new MockServletConfig("plain"));
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/plain/plain");
		req.setPathInfo("/plain");
		controller.service(req, new MockHttpServletResponse());
		assertEquals("true", req.getAttribute(UIFilter.KEY_TEMPLET_BYPASS_INSTANCE));
	}
}
