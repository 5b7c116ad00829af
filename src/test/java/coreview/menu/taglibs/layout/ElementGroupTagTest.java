/*
 * Renders an ElementGroupTag in simple compress mode around one ElementTag for the element site.
 * The compress URLs are then parsed out of the written HTML and each is served through a
 * CompressCommand. Every URL is fetched twice: first to check content type, minification and
 * content, then with the returned ETag to expect a 304.
 */
package coreview.menu.taglibs.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fenlevex.http.WebTestApp;

import corelogic.servlet.command.CompressCommand;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;

/**
 * An element group in compress mode over the shipped web-elements.xml, and the compress URLs it emits
 * served by CompressCommand (/corelogic/comp).
 */
class ElementGroupTagTest
{
	/**
	 * Group 1 is the path after /corelogic, group 2 the resource part after /comp/, and group 3
	 * the raw query. A quote or ? ends the path, which splits the query off.
	 */
	private static final Pattern COMP_URL = Pattern.compile("(?:src|href)=\"/corelogic(/comp/([^\"?]+))\\?([^\"]+)\"");

	@BeforeAll
	static void start()
	{
		WebTestApp.start();
	}

	private static MockHttpServletResponse fetch(CompressCommand cmd, Matcher m, String etag) throws Exception
	{
		// Rebuilds the request CompressCommand would receive. Path info is decoded from the URL,
		// and each query pair is decoded into a parameter after undoing the &amp; escaping of the
		// HTML attribute. split with limit 2 keeps any = inside a value.
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/corelogic" + m.group(1));
		req.setPathInfo(URLDecoder.decode(m.group(1), "utf-8"));
		for (String param : m.group(3).replace("&amp;", "&").split("&"))
		{
			String[] kv = param.split("=", 2);
			req.addParameter(kv[0], URLDecoder.decode(kv[1], "utf-8"));
		}
		// With an etag, If-None-Match lets the command answer 304 when the content has not
		// changed.
		if (etag != null) req.addHeader("If-None-Match", etag);
		MockHttpServletResponse resp = new MockHttpServletResponse();
		cmd.service(req, resp);
		return resp;
	}

	@Test
	void compressedGroupEmitsOneTagPerTypeServedMinifiedWithEtag() throws Exception
	{
		MockHttpServletResponse page = new MockHttpServletResponse();
		MockPageContext pc = new MockPageContext(new MockServletContext("file:src/main/webapp"), new MockHttpServletRequest(), page);
		ElementGroupTag group = new ElementGroupTag();
		group.setPageContext(pc);
		group.setSequencialTypeNames("css,js");
		group.setCompressMode("simple");
		// ElementTag runs between the group's doStartTag and doEndTag. The page writer is flushed
		// at the end so that the mock response holds the output.
		group.doStartTag();
		ElementTag element = new ElementTag();
		element.setPageContext(pc);
		element.setName("site");
		element.doEndTag();
		group.doEndTag();
		pc.getOut().flush();

		String html = page.getContentAsString();
		Matcher m = COMP_URL.matcher(html);
		CompressCommand cmd = new CompressCommand();
		int tags = 0;
		while (m.find())
		{
			tags++;
			MockHttpServletResponse resp = fetch(cmd, m, null);
			String body = resp.getContentAsString();
			// A URL serves css when its query starts with c=c. css gets text/css and anything else
			// application/javascript, both with charset utf-8.
			assertEquals((m.group(3).startsWith("c=c") ? "text/css" : "application/javascript") + ";charset=utf-8", resp.getContentType());
			assertFalse(body.contains("//") || body.contains("/*"), body);
			assertTrue(body.contains(m.group(3).startsWith("c=c") ? "#content {padding:10px 20px;}" : "site.ready=function"), body);
			assertEquals(304, fetch(cmd, m, resp.getHeader("Etag")).getStatus());
		}
		// Exactly two compress URLs, one link tag and one script tag, so the group merges all
		// files of a type into a single tag.
		assertEquals(2, tags, html);
		assertEquals(1, html.split("<link").length - 1, html);
		assertEquals(1, html.split("<script").length - 1, html);
	}
}
