/*
 * Groups nested element tags so their output is collected and then written in a chosen type order.
 * doStartTag sets a page attribute that makes nested ElementTags buffer their content instead of
 * printing it. At the end, elements named in the "cf:web-element" request attribute are added too.
 * Each type's buffer, or its compressed form, is then written, and all group state is cleared.
 */
package coreview.menu.taglibs.layout;

import fenlevex.Configuration;
import fenlevex.CoreApplication;
import fenlevex.util.StringUtil;

import coreview.layout.element.ElementManagerService;
import coreview.layout.element.WebElement;
import coreview.layout.element.compress.CompressContent;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

/**
 *   - Web-Elementing을 그룹으로 처리하기 위한 tag
 */
public class ElementGroupTag extends ElementBaseTag {

	private static final long serialVersionUID = -1991945813115967821L;

	final static String CHECK_ID = "ElementGroupTag";
	final static String COMPRESS_ID = "ElementCompress";

	/**
	 * Output order of types; doEndTag iterates it, so the attribute must be set.
	 */
	private String[] sequencialTypeNameArray;
	
	private boolean isCompress = false;
	private int compressLevel = 1;	
	
	public void setSequencialTypeNames(String sequencialTypeNames){
		this.sequencialTypeNameArray = StringUtil.split(sequencialTypeNames, ",", true);
	}
	
	/**
	 * Accepts a mode name directly. "config" reads the mode from the "/web-element/compress"
	 * configuration entry, and any other value leaves the current settings.
	 */
	public void setCompressMode(String mode) {
		if(!setCompressModeLevel(mode)) {
			if("config".equals(mode)){
				mode = Configuration.lookup("/web-element/compress").getString("mode");
				if(StringUtil.hasText(mode)) {
					setCompressModeLevel(mode);
				}
			}
		}
	}
	
	/**
	 * Maps gzipOnly, whitespace, simple and advanced to levels -1, 0, 1 and 2, and returns false
	 * for any other name.
	 */
	private boolean setCompressModeLevel(String mode) {
		if("gzipOnly".equals(mode)) {
			isCompress = true;
			compressLevel = -1;
		} else if("whitespace".equals(mode)){
			isCompress = true;
			compressLevel = 0;
		} else if("simple".equals(mode)){
			isCompress = true;
			compressLevel = 1;
		} else if("advanced".equals(mode)){
			isCompress = true;
			compressLevel = 2;
		} else {
			return false;
		}
		return true;
	}

	@Override
	public int doStartTag() throws JspException {
		// Nested ElementTags check this attribute to decide between storing and printing.
		this.pageContext.setAttribute(CHECK_ID, "Y");
		if(isCompress) {
			// storeTypeElementContent creates CompressContent objects only while this attribute is
			// present.
			this.pageContext.setAttribute(COMPRESS_ID, "Y");
		}
		return super.doStartTag();
	}
	
	@Override
	public int doEndTag() throws JspException{
		JspWriter writer = this.pageContext.getOut();
		
		try{
			preProcess();
			for(String typeName:sequencialTypeNameArray){
				String compId = ElementTag.getElementTypeCompressId(typeName);
				CompressContent compContent = (CompressContent)pageContext.getAttribute(compId);
				// Removed at once so the collected content is not picked up again by a later
				// group.
				pageContext.removeAttribute(compId);
				if(compContent!=null) {
					compContent.setCompressLevel(compressLevel);
					writer.print(compContent.getHtmlTag());
				} else {
					// Types with no compressed content fall back to the plain buffer, which is
					// created empty if none exists.
					StringBuffer buf = getElementTypeStringBuffer(pageContext, typeName);
					writer.print(buf.toString());
				}
			}
		}catch(IOException ioe){ioe.printStackTrace();}
		
		// Resets the flag and page attributes so a reused handler or later group starts
		// uncompressed, unless the mode is set again.
		this.isCompress = false;
		this.pageContext.removeAttribute(CHECK_ID);
		this.pageContext.removeAttribute(COMPRESS_ID);
		clearElementTypeStringBuffer(this.pageContext);
		
		return EVAL_PAGE;
	}
	
	private void preProcess() {
		String elements = (String)pageContext.getRequest().getAttribute("cf:web-element");
		if(!StringUtil.hasText(elements)) 
			return;
		// The device suffix is forced here, so listed elements are always resolved by device name
		// first.
		ElementManagerService svc = (ElementManagerService)CoreApplication.getInstance().getBean("coreview.ElementManagerService");
		String[] elementNameArray = StringUtil.split(elements, ",");
		for(String name : elementNameArray) {
			WebElement e = getWebElement(name, svc, true);
			storeWebElement(svc, e);
		}
	}
}
