/*
 * Base tag for web elements, which it resolves through ElementManagerService, optionally by
 * device-specific name. printWebElement writes elements straight to the page. storeWebElement
 * appends each element's per-type content to a page-scoped map of buffers, which a group tag
 * writes later. In both paths, required elements are handled first, recursively. Each handled
 * element is marked with a request attribute so it is emitted only once per request. Values from
 * the properties attribute replace ${key} placeholders.
 */
package coreview.menu.taglibs.layout;

import fenlevex.util.CollectionFactory;
import fenlevex.util.StringUtil;

import coreview.layout.LayoutManager;
import coreview.layout.element.ElementInfo;
import coreview.layout.element.ElementManagerService;
import coreview.layout.element.WebElement;
import coreview.layout.element.compress.CompressContent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 *   - TAG 확장을 위한 기본 TAG
 */
public class ElementBaseTag extends BodyTagSupport {

	/**
	 * Key prefix for request attributes that mark an element as already emitted.
	 */
	static final String ELEMENT_ID = "webElmnt:";
	/**
	 * Key of the page attribute holding the type-to-buffer map, and prefix of the per-type
	 * compression ids.
	 */
	static final String ELEMENT_TYPE_PREFIX = "webElmntTypPre:";
	
	/**
	 * Stays null unless autoDevicePostfix is true; while null, getWebElement uses base names only.
	 */
	LayoutManager layoutManager = null;
	
	Map<String, String> propertiesMap = CollectionFactory.getDefaultMap();
	
	
	/**
	 * Parses "key:value" pairs separated by ';'. For example, "color:red; size:10" gives color→red
	 * and size→"10". Only the key is trimmed, and each non-blank item must contain a ':'.
	 */
	public void setProperties(String propertiesTxt) {
		String[] items = StringUtil.split(propertiesTxt, ";");
		for(String item : items){
			if(StringUtil.hasText(item)){
				String[] keyVal = StringUtil.split(item, ":");
				propertiesMap.put(keyVal[0].trim(), keyVal[1]);
			}
		}
	}
	
	public void setAutoDevicePostfix(boolean isEnable) {
		if(isEnable) {
			layoutManager = LayoutManager.getInstance();
		}
	}
	
	/**
	 * Replaces every ${key} with its property value; with color→red, "a ${color} b" becomes "a red
	 * b".
	 */
	String transform(String text) {
		Iterator<String> keys = propertiesMap.keySet().iterator();
		while(keys.hasNext()){
			String key = keys.next();
			String val = propertiesMap.get(key);
			text = StringUtil.replaceStr(text, "${" + key + "}", val);
		}
		return text;
	}
	
	public static String getElementTypeId(String type) {
		return ELEMENT_TYPE_PREFIX + type;
	}
	
	/**
	 * For type "css" this gives "webElmntTypPre:css : comp", the page attribute holding that
	 * type's CompressContent.
	 */
	public static String getElementTypeCompressId(String type) {
		return ELEMENT_TYPE_PREFIX + type + " : comp";
	}

	/**
	 * Creates the map and buffers on demand, so repeated calls return the same buffer and content
	 * accumulates until clearElementTypeStringBuffer runs.
	 */
	@SuppressWarnings("unchecked")
	static StringBuffer getElementTypeStringBuffer(PageContext ctx, String type) {
		StringBuffer buf;
		Map<String, StringBuffer> map = (Map<String, StringBuffer>)ctx.getAttribute(ELEMENT_TYPE_PREFIX);
		if(map==null) {
			map = new HashMap<String, StringBuffer>();
			ctx.setAttribute(ELEMENT_TYPE_PREFIX, map);
		}
		buf = map.get(type);
		if(buf==null) {
			buf = new StringBuffer();
			map.put(type, buf);
		}
		return buf;
	}
	
	static void clearElementTypeStringBuffer(PageContext ctx) {
		ctx.removeAttribute(ELEMENT_TYPE_PREFIX);
	}
	
	/**
	 * css and js content is also handed to a CompressContent, but only while the enclosing group
	 * tag has compression on.
	 */
	private void storeTypeElementContent(String type, String content){
		
		StringBuffer buf = getElementTypeStringBuffer(this.pageContext, type);
		buf.append(content);
		
		if(pageContext.getAttribute(ElementGroupTag.COMPRESS_ID)!=null 
				&& ("css".equals(type) || "js".equals(type))) {
			String compressId = getElementTypeCompressId(type);
			CompressContent compContent = (CompressContent)pageContext.getAttribute(compressId);
			if(compContent==null) {
				compContent = new CompressContent(type);
				pageContext.setAttribute(compressId, compContent);
			}
			compContent.setTagInfo(content);
		}
	}
		
	/**
	 * The "we:" prefix and request scope let the emitted marks be seen by every tag in the same
	 * request.
	 */
	void setAttribute(String id, Object obj) {
		this.pageContext.getRequest().setAttribute("we:" + id, obj);
	}
	
	Object getAttribute(String id) {
		return this.pageContext.getRequest().getAttribute("we:" + id);
	}
	
	void printWebElement(JspWriter writer, ElementManagerService svc, WebElement e) {
		for(String requireName : e.getRequireElementNameArray()) {
			if (getAttribute(ELEMENT_ID+requireName)==null) {
				WebElement e2 = getWebElement(requireName, svc, false);
				printWebElement(writer, svc, e2);
			}
		}
		try {
			if (getAttribute(ELEMENT_ID+e.getName())==null) {
				String content = e.getContent();
				// Both placeholder steps run only when the content contains '{'.
				if (content.indexOf("{")>-1) {
					Pattern pattern = Pattern.compile("(\\{(.*?)\\})",Pattern.CASE_INSENSITIVE);
					Matcher m = pattern.matcher(content);
					ServletRequest sr = pageContext.getRequest();
					while(m.find()) {
						// Each {key} takes its value from the properties first, then from a
						// request attribute. For example, "x{theme}" with theme→dark becomes
						// "xdark".
						String keyNm = m.group(2);
						String dynamicName = propertiesMap.get(keyNm);
						if(dynamicName==null) {
							dynamicName =(String)sr.getAttribute(keyNm);
						}
						if(dynamicName==null) {
							// A missing value throws, and the catch below swallows it, so the
							// element is neither printed nor marked as emitted.
							throw new IOException("REQUEST에 ["+ m.group(2) +"]속성의 값이 설정되지 않았습니다.");
						}
						content = content.replace(m.group(1),dynamicName);
					}
					
					Map<String, ElementInfo> eiMap = e.getElementInfoMap();
					
					// A src or href value that is a key of the element's info map gets "?s=" plus
					// that entry's MD5 appended.
					pattern = Pattern.compile("((src|href)=\"(.*?)\")",Pattern.CASE_INSENSITIVE);
					m = pattern.matcher(content);
					while(m.find()) {
						ElementInfo ei = eiMap.get(m.group(3));
						if(ei!=null) {
							content = content.replace(m.group(3),m.group(3)+"?s="+ei.getMd5());
						}
					}
				}
				
				writer.print(transform(content));
				// The element is marked only after printing succeeds.
				setAttribute(ELEMENT_ID+e.getName(), e);
			}
		} catch(IOException ioe){
			ioe.printStackTrace();
		}
	}
	
	/**
	 * Works like printWebElement, but each type's content is passed through transform and appended
	 * to its buffer instead of being written.
	 */
	void storeWebElement(ElementManagerService svc, WebElement e) {
		
		if (getAttribute(ELEMENT_ID+e.getName())!=null) {
			return;
		}
		for(String requireName : e.getRequireElementNameArray()){
			if (getAttribute(ELEMENT_ID+requireName)==null) {
				WebElement e2 = getWebElement(requireName, svc, false);
				storeWebElement(svc, e2);
			}
		}
		
		Iterator<String> keys = e.getKeyIterator();
		while(keys.hasNext()) {
			String typeName = keys.next();
			String content = e.getTypeContent(typeName);
			content = transform(content);
			storeTypeElementContent(typeName, content);
		}
		setAttribute(ELEMENT_ID+e.getName(), e);
	}
	
	/**
	 * A leading "#" disables the device suffix. Otherwise, with a layout manager, "menu" on device
	 * "mobile" is first looked up as "menu.mobile" and falls back to "menu" if not found or
	 * unnamed. forceDevicePosfix uses the singleton even when autoDevicePostfix is off.
	 */
	WebElement getWebElement(String baseName, ElementManagerService svc, boolean forceDevicePosfix) {
		
		LayoutManager layoutManager = this.layoutManager;
		if(forceDevicePosfix) 
			layoutManager = LayoutManager.getInstance();
		
		if(baseName.indexOf("#")==0) {
			baseName = baseName.substring(1);
			layoutManager = null;
		}
		String fullName = baseName;
		if(layoutManager!=null) {
			String deviceName = layoutManager.getDeviceName((HttpServletRequest)pageContext.getRequest());
			fullName = baseName+"."+deviceName;
		}
		
		WebElement e = svc.getWebElement(fullName);
		if(e==null || !StringUtil.hasLength(e.getName())) {
			e = svc.getWebElement(baseName);
		}
		
		return e;
	}
}
