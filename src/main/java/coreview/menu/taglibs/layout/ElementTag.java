/*
 * Emits one named web element, skipping it if it was already emitted in this request. Outside a
 * group tag it prints the element and its requirements at once. Inside a group tag it stores them
 * for the group to write later.
 */
package coreview.menu.taglibs.layout;

import fenlevex.CoreApplication;
import fenlevex.log.Logger;
import fenlevex.util.StringUtil;

import coreview.layout.element.ElementManagerService;
import coreview.layout.element.WebElement;
import coreview.menu.MenuContext;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

/**
 * - Web-Elementing을 처리하기 위한 tag 
 */
public class ElementTag extends ElementBaseTag implements MenuContext {

	private static final long serialVersionUID = -4429771765373127738L;

	private String name;

	public void setName(String name){
		this.name = name;
	}

	public void setProperties(String propertiesTxt){
		String[] items = StringUtil.split(propertiesTxt, ";");
		for(String item : items){
			if(StringUtil.hasText(item)){
				String[] keyVal = StringUtil.split(item, ":");
				propertiesMap.put(keyVal[0].trim(), keyVal[1]);
			}
		}
	}
	
	@Override
	public int doEndTag() throws JspException {
		
		ElementManagerService svc = (ElementManagerService)CoreApplication.getInstance().getBean("coreview.ElementManagerService");

		WebElement e = getWebElement(name, svc, false);
		String keyName = e.getName();
		// The check uses the resolved element's name, which can carry a device suffix, rather than
		// the raw name attribute.
		if(getAttribute(ELEMENT_ID+keyName)!=null)
			return EVAL_PAGE;
		
		if(pageContext.getAttribute(ElementGroupTag.CHECK_ID)==null){
			JspWriter writer = this.pageContext.getOut();
			printWebElement(writer, svc, e);
		}else{
			try{
				storeWebElement(svc, e);
			}catch(NullPointerException npe) {
				Logger.err.println("<ElementTag> : NullPointerException "+ name );
				throw new NullPointerException(npe.getMessage());
			}
		}
			
		
		return EVAL_PAGE;
	}
	
}
