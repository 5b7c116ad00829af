/*
 * Includes, at the end of the tag, the JSP whose path is found under "templet" in any scope, so
 * that a shared template page can render its footer part.
 */
package coreview.menu.taglibs;

import coreview.menu.MenuContext;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class FooterTag extends BodyTagSupport implements MenuContext
{
	private static final long serialVersionUID = 5718923895526133247L;

	public FooterTag()
	{
	}

	public int doEndTag() throws JspException
	{
		try
		{
			String templetJsp = (String)pageContext.findAttribute("templet");
			if(templetJsp != null)
			{
				// These request flags tell the included template which part to emit; any failure
				// of the lookup or the include is swallowed and the page continues.
				pageContext.getRequest().setAttribute("coreview.templet.isHeader","false");
				pageContext.getRequest().setAttribute("coreview.templet.isFooterPart","true");
				pageContext.include(templetJsp);
			}
		}
		catch(Exception e)
		{
			// no-operation
		}
		return EVAL_PAGE;
	}
}
