/*
 * Conditional body tag for use inside a ListTag, the inverse of SelectedTag: the body is buffered
 * only when isSelected is false for the enclosing list's current item.
 */
package coreview.menu.taglibs;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class UnselectedTag extends BodyTagSupport
{
	private static final long serialVersionUID = 439306471089697796L;
	private boolean isProcess = false;

	public UnselectedTag()
	{
	}

	public int doStartTag() throws JspException
	{
		try
		{
			ListTag listTag = (ListTag)findAncestorWithClass(this, ListTag.class);
			// With no current item isSelected is false, so this body is then shown; with no
			// enclosing ListTag the call throws.
			if(!listTag.isSelected())
			{
				isProcess = true;
				return EVAL_BODY_BUFFERED;
			}
		}
		catch(Exception e)
		{
			throw new JspException("Error: IOException while writing to client ");
		}

		// Reset on every start so that a reused instance does not write out a stale body.
		isProcess = false;
		return SKIP_BODY;				
	}

	public int doEndTag() throws JspException
	{
		try
		{
			if(isProcess)
			{
				BodyContent bc = getBodyContent();
				bc.writeOut(bc.getEnclosingWriter());
			}

			return EVAL_PAGE;
		}
		catch(IOException ioe)
		{
			throw new JspException("Error: IOException while writing to client ");
		}
	}
}
