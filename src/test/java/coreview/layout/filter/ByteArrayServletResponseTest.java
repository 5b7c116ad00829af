/*
 * Tests ByteArrayServletResponse, a wrapper that holds the body in memory instead of writing it to
 * the wrapped response. Headers still reach the real response at once. A redirect is only
 * recorded, and is replayed onto the real response by copy. After reset, writes go straight
 * through to the real response.
 */
package coreview.layout.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;

class ByteArrayServletResponseTest
{
	@Test
	void capturesTheBodyAndKeepsTheRedirectForCopy() throws Exception
	{
		MockHttpServletResponse real = new MockHttpServletResponse();
		ByteArrayServletResponse wrap = new ByteArrayServletResponse(real, false, "UTF-8");

		wrap.setHeader("X-Page", "1");
		// The non-ASCII text checks that the buffered bytes are decoded back with the UTF-8
		// encoding given to the constructor. flushBuffer must neither commit nor write to the real
		// response.
		wrap.getWriter().print("본문 body");
		wrap.flushBuffer();
		wrap.sendRedirect("/next.jsp");

		assertEquals("본문 body", wrap.toString());
		assertEquals("", real.getContentAsString());
		assertFalse(real.isCommitted());
		assertNull(real.getRedirectedUrl());
		assertEquals("1", real.getHeader("X-Page"));
		assertTrue(wrap.isRedirectMode());

		// copy is the step that finally applies the recorded redirect to the real response.
		wrap.copy(real);
		assertEquals("/next.jsp", real.getRedirectedUrl());
	}

	@Test
	void afterResetTheBodyGoesToTheRealResponse() throws Exception
	{
		MockHttpServletResponse real = new MockHttpServletResponse();
		ByteArrayServletResponse wrap = new ByteArrayServletResponse(real, false, "UTF-8");
		wrap.getWriter().print("dropped");

		// reset drops what was buffered and switches the wrapper to pass-through. The later stream
		// write therefore lands in the real response, and the earlier "dropped" text never does.
		wrap.reset();
		wrap.getOutputStream().write("file".getBytes("UTF-8"));

		assertTrue(wrap.isResetResponse());
		assertEquals("file", real.getContentAsString());
	}
}
