/*
 * Checks that the writer of HtmlCompactServletResponse strips leading whitespace from each line
 * and removes empty lines. Line ends are kept as written, so the CRLF after <html> stays, and so
 * are double spaces inside a line.
 */
package coreview.layout.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.PrintWriter;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;

class HtmlCompactServletResponseTest
{
	@Test
	void dropsIndentationAndBlankLines() throws Exception
	{
		MockHttpServletResponse real = new MockHttpServletResponse();
		PrintWriter w = new HtmlCompactServletResponse(real).getWriter();

		w.print("<html>\r\n\t<body>\n\n\t\t<p>a  b</p>\n  </body>\n</html>");
		w.flush();

		assertEquals("<html>\r\n<body>\n<p>a  b</p>\n</body>\n</html>", real.getContentAsString());
	}
}
