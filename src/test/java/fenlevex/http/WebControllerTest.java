/*
 * Runs a SampleController through mock GET requests whose path info selects the method. The
 * controller is initialised once with a JSP directory and a list view page as init parameters. The
 * tests cover forwarding to a view page, JSON output for a .json suffix, the redirect for an empty
 * path and the error status from a throwing method. They also cover markup escaping when binding
 * and form validation.
 */
package fenlevex.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fenlevex.data.DataSet;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;

class WebControllerTest
{
	/**
	 * Shared by all tests and initialised once before them.
	 */
	static SampleController controller;

	@BeforeAll
	static void init() throws Exception
	{
		WebTestApp.start();
		MockServletConfig config = new MockServletConfig("sample");
		config.addInitParameter("jsp.directory", "/WEB-INF/sample");
		config.addInitParameter("list", "/WEB-INF/sample/list.jsp");
		controller = new SampleController();
		controller.init(config);
	}

	static MockHttpServletRequest request(String pathInfo)
	{
		// A null path info gives a request for the bare servlet path /sample.
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/sample" + (pathInfo == null ? "" : pathInfo));
		req.setServletPath("/sample");
		req.setPathInfo(pathInfo);
		return req;
	}

	@Test
	void listRunsBldAndForwardsToViewPage() throws Exception
	{
		MockHttpServletRequest req = request("/list");
		MockHttpServletResponse resp = new MockHttpServletResponse();
		controller.service(req, resp);
		assertEquals("/WEB-INF/sample/list.jsp", resp.getForwardedUrl());
		List<Map> rows = (List<Map>) req.getAttribute("output");
		assertEquals(3, rows.size());
		// Rows keep their order; the third is expected to be named cherry.
		assertEquals("cherry", rows.get(2).get("name"));
	}

	@Test
	void jsonPathPrintsRowsAsJson() throws Exception
	{
		// The .json suffix makes the controller write the rows as JSON instead of forwarding;
		// keyword=an is expected to keep banana and leave out apple.
		MockHttpServletRequest req = request("/list.json");
		req.addParameter("keyword", "an");
		MockHttpServletResponse resp = new MockHttpServletResponse();
		controller.service(req, resp);
		assertEquals(null, resp.getForwardedUrl());
		assertTrue(resp.getContentType().startsWith("application/json"));
		String json = resp.getContentAsString();
		assertTrue(json.startsWith("{\"output\":") && json.contains("banana"), json);
		assertFalse(json.contains("apple"), json);
	}

	@Test
	void indexRedirectsToList() throws Exception
	{
		MockHttpServletResponse resp = new MockHttpServletResponse();
		controller.service(request(null), resp);
		// With no path info the controller redirects to the list method under the servlet path.
		assertEquals("/sample/list", resp.getRedirectedUrl());
	}

	@Test
	void throwingMethodReachesOnError() throws Exception
	{
		MockHttpServletResponse resp = new MockHttpServletResponse();
		controller.service(request("/detail"), resp);
		// The exception from detail without a name parameter is expected to become status 400
		// carrying the exception's message.
		assertEquals(400, resp.getStatus());
		assertEquals("name parameter is required", resp.getErrorMessage());
	}

	@Test
	void bindAfterCheckEscapesMarkup()
	{
		MockHttpServletRequest req = new MockHttpServletRequest();
		req.addParameter("memo", "<script>x</script>");
		DataSet ds = new DataSet();
		// Static, so it needs no controller instance; each parameter value is HTML-escaped as it
		// is copied into the DataSet.
		WebController.bindAfterCheck(req, ds);
		assertEquals("&lt;script&gt;x&lt;/script&gt;", ds.getText("memo"));
	}

	@Test
	void validateRefusesMissingFieldWithItsMessage()
	{
		DataSet model = new DataSet();
		// The failing field's message is read by field name from the exception's message DataSet.
		ValidationException e = assertThrows(ValidationException.class, () -> controller.validate("search", model));
		assertEquals("keyword: 1 to 20 small letters", e.getMessageDataSet().getText("keyword"));
		model.put("keyword", "an");
		// Two small letters satisfy the rule, so this call must not throw.
		controller.validate("search", model);
	}
}
