/*
 * Writes the request body held in the "coreview.body" attribute when the tag closes. If no body is
 * set, it writes a placeholder message. With no fragment set, it writes the whole body. With a
 * fragment set, it writes only the text between that fragment's start and end comment markers. If
 * the start marker is missing, it can fall back to the content of an element named after the
 * fragment. IO and other exceptions are logged, and the page always continues.
 */
package coreview.menu.taglibs.layout;

import fenlevex.log.Logger;

import coreview.menu.MenuContext;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * <p><b>CONTENT</b></p>
 */

public class ContentTag extends BodyTagSupport implements MenuContext {
	private static final long serialVersionUID = -8383152954249530341L;
	private static final String LOG_ID = "<t:ContentTag> ";
	private static final String MSG = "This is coreVIEW's content tag message.<br/> CONTENT AREA ";
	
	/**
	 * Name used to build the markers; for "left" they are "<!-- left:start -->" and "<!-- left:end
	 * -->".
	 */
	private String fragment = null;
	/**
	 * Enables the element-name fallback in processAlternativeTag when the start marker is not
	 * found.
	 */
	private boolean alternativeTag = false;
	
	public void setFragment(String fragment) {
		this.fragment = fragment;
	}
	public void setAlternativeTag(boolean alternativeTag){
		this.alternativeTag = alternativeTag;
	}

	public int doEndTag() throws JspException {	
		try {
			// findAttribute searches page, request, session and application scopes in that order.
			Object val = pageContext.findAttribute("coreview.body");
			JspWriter writer = pageContext.getOut();
			if(val==null) {
				writer.print(ContentTag.MSG);
			} else {
				if(this.fragment==null) {
					writer.print(val);
				} else {
					String stxTag = "<!-- "+this.fragment+":start -->";
					String etxTag = "<!-- "+this.fragment+":end -->";
					// With a fragment set, the body is cast to String, so a non-String value
					// throws and is logged by the generic catch.
					String txt = (String)val;
					int sp = txt.indexOf(stxTag);
					// The marker must be found after index 0; a body that begins with it takes the
					// not-found branch.
					if(sp>0) {
						// The end marker is searched from the start marker onward, so an earlier
						// end marker is ignored.
						int ep = txt.indexOf(etxTag, sp);
						if(ep>0) {
							txt = txt.substring(sp+stxTag.length(), ep);
							writer.print(stxTag);
							writer.print(txt);
							writer.println(etxTag);
						} else {
							writer.println("<!-- "+this.fragment+":end  position -->");
						}
					} else {
						writer.println("<!-- "+this.fragment+":start position-->");
						processAlternativeTag(writer, txt, this.fragment);
					}
				}
			}
		} catch (IOException ioe) {
			Logger.warn.println(LOG_ID+"doEndTag", ioe);
		} catch(Exception e){		
			e.printStackTrace();
			Logger.warn.println(LOG_ID+"doEndTag", e);
		}
		return EVAL_PAGE;
	}
	
	private void processAlternativeTag(JspWriter writer, String txt, String fragment) throws IOException {
		if(alternativeTag){
			// Searches from index 1 for an opening tag named like the fragment, then skips past
			// its '>' and writes up to the last matching closing tag.
			int stx = txt.indexOf("<"+fragment, 1);
			if(stx>0){
				stx = txt.indexOf('>',stx);
				stx ++;
				int etx = txt.lastIndexOf("</"+fragment);
				writer.print("<!-- [" + fragment + "]:start -->");
				writer.write(txt,stx,etx-stx);
				writer.print("<!-- [" + fragment + "]:end -->");
			}
		}
	}
}
