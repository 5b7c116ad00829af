/*
 * Tests EsapiSecurityManager's request and response wrappers and its configured bean. A script
 * parameter makes getParameter and getParameterMap throw, while plain text passes. Pass mode, a
 * skipped parameter name and a skipped URL path each let the value through. A header with a line
 * break is refused. The bean round-trips encryption and keeps only safe HTML.
 */
package fenlevex.security.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import fenlevex.CoreApplication;
import fenlevex.http.WebTestApp;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class EsapiSecurityManagerTest
{
	static final String SCRIPT = "<script>alert(1)</script>";

	@BeforeAll
	static void init()
	{
		// Runs once for the class; bean() below needs the running application.
		WebTestApp.start();
	}

	/**
	 * Builds a GET /sample/list request with one parameter and returns the manager's wrapped
	 * request.
	 */
	static HttpServletRequest wrap(EsapiSecurityManager manager, String name, String value)
	{
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/sample/list");
		req.addParameter(name, value);
		return manager.getSecurityRequest(req, new MockHttpServletResponse());
	}

	@Test
	void scriptParameterIsRefused()
	{
		HttpServletRequest req = wrap(new EsapiSecurityManager(), "q", SCRIPT);
		// The wrapped request carries the attribute "secure.request" set to "true".
		assertEquals("true", req.getAttribute("secure.request"));
		assertThrows(IllegalArgumentException.class, () -> req.getParameter("q"));
		assertThrows(IllegalArgumentException.class, () -> req.getParameterMap());
		// A comma and a space are not refused.
		assertEquals("plain, text", wrap(new EsapiSecurityManager(), "q", "plain, text").getParameter("q"));
	}

	@Test
	void passModeOnlyLogs()
	{
		EsapiSecurityManager manager = new EsapiSecurityManager();
		manager.setPassMode(true);
		assertEquals(SCRIPT, wrap(manager, "q", SCRIPT).getParameterValues("q")[0]);
	}

	@Test
	void skippedNamePasses()
	{
		EsapiSecurityManager manager = new EsapiSecurityManager();
		// The pattern "^html_" matches the name html_body, so its value passes unchecked.
		manager.setSkipParameterNameRegExp("^html_");
		assertEquals(SCRIPT, wrap(manager, "html_body", SCRIPT).getParameter("html_body"));
	}

	@Test
	void skipUrlIsMatchedOnThePathNotTheQuery()
	{
		EsapiSecurityManager manager = new EsapiSecurityManager();
		manager.setSkipUrlRegExp("/corelogic/");
		MockHttpServletRequest skipped = new MockHttpServletRequest("GET", "/corelogic/process/sample/hello.json");
		// A path that matches the skip pattern gets the original request back, unwrapped.
		assertSame(skipped, manager.getSecurityRequest(skipped, new MockHttpServletResponse()));
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/sample/list");
		// The query holds "/corelogic/" but the path "/sample/list" does not, so the request is
		// still wrapped.
		req.setQueryString("back=/corelogic/");
		assertNotSame(req, manager.getSecurityRequest(req, new MockHttpServletResponse()));
	}

	@Test
	void headerWithLineBreakIsRefused()
	{
		EsapiSecurityManager manager = new EsapiSecurityManager();
		HttpServletResponse resp = manager.getSecurityResponse(new MockHttpServletRequest(), new MockHttpServletResponse());
		// CRLF in a header value would start a new header line, and the wrapped response throws
		// instead.
		assertThrows(IllegalArgumentException.class, () -> resp.setHeader("X-A", "a\r\nSet-Cookie: b=c"));
	}

	static EsapiSecurityManager bean()
	{
		// Takes the configured bean from the running application rather than a new instance.
		return (EsapiSecurityManager) CoreApplication.getInstance().getBean("fenlevex.webSecurityManager");
	}

	@Test
	void decryptGivesBackEncryptedText() throws Exception
	{
		assertEquals("secret-1", bean().decrypt(bean().encrypt("secret-1")));
	}

	@Test
	void safeHtmlKeepsBoldAndDropsScript() throws Exception
	{
		// The bold element survives, and the script element is dropped along with its text.
		assertEquals("<b>ok</b>", bean().getValidSafeHTML("<b>ok</b><script>x</script>", 100, false));
	}
}
