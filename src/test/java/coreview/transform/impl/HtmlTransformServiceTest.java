/*
 * Covers three HTML transforms run on UIFilter pages. The first is the configured TransformService
 * bean applying a menu's XSL. The second is an HtmlTransformService built by hand with only a
 * FormCheckDomProcessor, and the third is the bean's markup check on a broken page. Each test
 * first asks enable whether the request is transformed, then hands transform the page bytes and
 * encoding with a servlet context rooted at src/main/webapp.
 */
package coreview.transform.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fenlevex.CoreApplication;
import fenlevex.http.WebTestApp;

import coreview.menu.bean.MenuMgrBean;
import coreview.menu.entity.MenuItem;
import coreview.transform.HtmlDomProcessor;
import coreview.transform.TransformService;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

/**
 * Page transforms of UIFilter: the menu XSL, the form check and the markup check.
 */
class HtmlTransformServiceTest
{
	/**
	 * One shared context rooted at the web app sources, so transforms can read files under
	 * src/main/webapp.
	 */
	private static final MockServletContext CTX = new MockServletContext("file:src/main/webapp");

	@BeforeAll
	static void start()
	{
		WebTestApp.start();
	}

	private static byte[] bytes(String html)
	{
		return html.getBytes(StandardCharsets.UTF_8);
	}

	@Test
	void menuXslIsAppliedWhenTheLayoutHasNone() throws Exception
	{
		TransformService svc = (TransformService) CoreApplication.getInstance().getBean(TransformService.OBJECT_ID);
		MenuItem menu = MenuMgrBean.getInstance().getMenuItemById("board-view");
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/board/view.jsp");
		req.setAttribute("coreview.menu", menu);

		// The menu is given both as a request attribute and as the menu argument. The layout
		// argument is null, the case in which the menu's own XSL is applied.
		assertTrue(svc.enable(req, null));
		String result = svc.transform(CTX, req, new MockHttpServletResponse(), menu, null, bytes("<html><head><title>V</title></head><body><p>v</p></body></html>"), "utf-8");

		assertTrue(result.contains("<p class=\"xsl\">Transformed by board-view.xsl</p>"), result);
	}

	@Test
	void formFieldsAreKeptInTheSessionByAProcessorWithoutUrlFilter() throws Exception
	{
		HtmlTransformService svc = new HtmlTransformService();
		// A processor list with only the form check, so no other processor can alter the page.
		svc.setHtmlDomProcessorList(List.<HtmlDomProcessor>of(new FormCheckDomProcessor()));
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/any/page.jsp");
		String html = "<html><head><title>F</title></head><body><form action=\"#\" data-bldinfo=\"samples/itemList\">"
				+ "<input type=\"hidden\" name=\"formId\" value=\"f1\"/><input type=\"text\" name=\"a\" data-bind=\"keyword\"/>"
				+ "<select name=\"s\" data-bind=\"item.sort^asc\"><option>x</option></select></form></body></html>";

		assertTrue(svc.enable(req, null));
		// The page comes back unchanged, and the effect shows in the session. form.<formId> holds
		// the set of data-bind names with the item. prefix and ^asc suffix dropped, so
		// item.sort^asc becomes sort. form.<formId>:bld holds the data-bldinfo value.
		assertEquals(html, svc.transform(CTX, req, new MockHttpServletResponse(), null, null, bytes(html), "utf-8"));
		assertEquals(Set.of("keyword", "sort"), req.getSession().getAttribute("form.f1"));
		assertEquals("samples/itemList", req.getSession().getAttribute("form.f1:bld"));
	}

	@Test
	void markupCheckAnswersWithTheErrorsOfABrokenPage() throws Exception
	{
		TransformService svc = (TransformService) CoreApplication.getInstance().getBean(TransformService.OBJECT_ID);
		// The /transform/wacheck/ path is expected to switch the markup check on, and the p
		// element closed by a span makes the page invalid.
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/transform/wacheck/broken.jsp");
		MockHttpServletResponse resp = new MockHttpServletResponse();

		assertTrue(svc.enable(req, null));
		// transform returns null because it has already written its own answer, the error listing
		// in a pre with class err, to the response.
		assertNull(svc.transform(CTX, req, resp, null, null, bytes("<html><head><title>B</title></head><body><p>x</span></body></html>"), "utf-8"));
		assertTrue(resp.getContentAsString().contains("<pre class=\"err\">"), resp.getContentAsString());
	}
}
