/*
 * Writes the inner content of the head element from the "coreview.body" attribute (found in any
 * scope), between h:s and h:e marker comments, and stores the index of the closing head tag as the
 * page attribute "coreview.head.endpoint".
 */
package coreview.menu.taglibs.layout;

import fenlevex.log.Logger;

import coreview.menu.MenuContext;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class HeadTag extends BodyTagSupport implements MenuContext {

	private static final long serialVersionUID = -3064628243230886513L;
	private static final String LOG_ID = "<t:HeaderTag> ";

	public int doEndTag() throws JspException {
		try {
			Object val = pageContext.findAttribute("coreview.body");
			if (val != null) {
				JspWriter writer = pageContext.getOut();
				String content = val.toString();
				// The lowercase search starts at index 6, and only a position above zero counts,
				// so a tag within the first six characters is not taken here.
				int stx = content.indexOf("<head>", 6);
				if (stx > 0) {
					stx = stx + 6;
					int etx = content.indexOf("</head>", stx);
					// The stored endpoint is an index into the body text, not into the written
					// output.
					pageContext.setAttribute("coreview.head.endpoint", etx);
					writer.print("<!--h:s-->");
					writer.write(content, stx, etx - stx);
					writer.print("<!--h:e-->");

				} else {
					// Uppercase fallback, searched from the start; mixed-case tags match neither
					// branch.
					stx = content.indexOf("<HEAD>");
					if (stx > 0) {
						stx = stx + 6;
						int etx = content.indexOf("</HEAD>", stx);
						pageContext.setAttribute("coreview.head.endpoint", etx);
						writer.print("<!--h:s-->");
						writer.write(content, stx, etx - stx);
						writer.print("<!--h:e-->");
					}
				}
			}

		} catch (IOException ioe) {
			Logger.warn.println(LOG_ID + "doEndTag", ioe);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.warn.println(LOG_ID + "doEndTag", e);
		}
		// Returned even after an error, so the rest of the page is still processed.
		return EVAL_PAGE;
	}
}
