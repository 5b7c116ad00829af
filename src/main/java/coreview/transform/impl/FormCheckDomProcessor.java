/*
 * Records in the HTTP session which fields each bound form on a page may submit. For every form
 * that has a data-bldinfo attribute and a formId input with a value, process stores two session
 * attributes keyed by "form." plus that value: the bldinfo text and a set of field names. The
 * names are gathered from the data-bind attributes inside the form, and setFieldName parses each
 * such value into the set.
 */
package coreview.transform.impl;

import fenlevex.data.XmlDataSet;
import fenlevex.log.Logger;
import fenlevex.util.StringUtil;

import coreview.transform.AbstractHtmlDomProcessor;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FormCheckDomProcessor extends AbstractHtmlDomProcessor {
	private void setFieldName(String txt, Set<String> set) {
		if (!StringUtil.hasLength(txt)) {
			return;
		}
		// Closing parentheses are dropped first, so "a,b)" gives the names a and b.
		txt = StringUtil.replaceStr(txt, ")", "");
		// only the part before '^' holds the field list
		String[] parts = StringUtil.split(txt, "^");
		String[] names = StringUtil.split(parts[0], ",");
		for (String name : names) {
			// plain names are taken as is, "prefix.name" yields the name part
			String[] nameParts = StringUtil.split(name, ".");
			// Example: "user.id,name^x" keeps "user.id,name" and adds id and name. A single part
			// containing a quote, such as 'x', is skipped, and three or more dot parts, such as
			// a.b.c, add nothing.
			if (nameParts.length == 1 && name.indexOf("'") < 0) {
				set.add(name);
			} else if (nameParts.length == 2) {
				set.add(nameParts[1]);
			}
		}
	}

	@Override
	public boolean process(HttpServletRequest request, HttpServletResponse resp, XmlDataSet xds) {
		NodeList nodelist = xds.getSearchNodeList("//form");
		int count = nodelist.getLength();
		for (int index = 0; index < count; index++) {
			Node formNode = nodelist.item(index);

			String bldinfo = xds.getNodeValue(formNode, "@data-bldinfo");
			if (bldinfo == null) {
				continue;
			}
			Node formIdNode = xds.getSearchNode(formNode, ".//input[@name='formId']");

			if (formIdNode == null) {
				continue;
			}
			String formId = xds.getNodeValue(formIdNode, "@value");
			if (formId == null) {
				continue;
			}
			// For formId "order", the field set is stored under "form.order" and the bldinfo under
			// "form.order:bld".
			formId = "form." + formId;
			HttpSession session = request.getSession();
			session.setAttribute(formId + ":bld", bldinfo);
			@SuppressWarnings("unchecked")
			Set<String> set = (Set<String>) session.getAttribute(formId);
			if (set == null) {
				set = new HashSet<String>();
				session.setAttribute(formId, set);
			} else {
				set.clear();
			}

			NodeList bindList = xds.getSearchNodeList(formNode, ".//*[@data-bind]");
			for (int bindIndex = 0, bindCount = bindList.getLength(); bindIndex < bindCount; bindIndex++) {
				Node bindNode = bindList.item(bindIndex);
				String dataBind = xds.getNodeValue(bindNode, "@data-bind");
				setFieldName(dataBind, set);
			}

			Logger.debug.println("[DATA-BIND] [" + formId + ":bld] " + bldinfo);
			Logger.debug.println("[DATA-BIND] [" + formId + "] count:" + bindList.getLength());
			Logger.debug.println("[DATA-BIND] [" + formId + "] field:" + set.toString());
		}
		// Returns true even when no form matched, so the processors after this one still run.
		return true;
	}

}
