/*
 * Checks that FooterTag's doEndTag includes the template named by the templet request attribute.
 * It also checks that the tag leaves coreview.templet.isFooterPart set to true on the request.
 */
package coreview.menu.taglibs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;

class FooterTagTest
{
	@Test
	void includesTheFooterPartOfTheTemplate() throws Exception
	{
		MockHttpServletRequest req = new MockHttpServletRequest();
		req.setAttribute("templet", "/layout/main/tmpl.jsp");
		MockHttpServletResponse resp = new MockHttpServletResponse();
		FooterTag footer = new FooterTag();
		footer.setPageContext(new MockPageContext(new MockServletContext(), req, resp));

		footer.doEndTag();

		assertEquals("/layout/main/tmpl.jsp", resp.getIncludedUrl());
		assertEquals("true", req.getAttribute("coreview.templet.isFooterPart"));
	}
}
